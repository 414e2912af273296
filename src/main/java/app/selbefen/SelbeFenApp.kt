package app.selbefen

import android.app.Application
import app.selbefen.data.AppContainer

/** Application singleton: owns the [AppContainer] shared by the whole UI tree. */
class SelbeFenApp : Application() {
    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        // Assigned before any activity is created, so activities never see it uninitialized.
        container = AppContainer(this)
    }
}
