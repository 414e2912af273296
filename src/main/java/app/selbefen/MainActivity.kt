/*
 * Starts the activity's UI: it turns on edge-to-edge drawing, takes the AppContainer built by the
 * Application and passes it into the Compose root inside the app theme.
 */
package app.selbefen

import android.graphics.Color
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import app.selbefen.ui.SelbeFenRoot
import app.selbefen.ui.theme.SelbeFenTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Draw edge-to-edge with dark-style system bars and a transparent scrim.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
        )
        // The cast only works when the running Application is SelbeFenApp, and it reads the
        // container that SelbeFenApp.onCreate has already set.
        val container = (application as SelbeFenApp).container

        setContent {
            SelbeFenTheme {
                SelbeFenRoot(container)
            }
        }
    }
}
