package app.selbefen.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * ComposableSingletonsShared: a class to cache Composable lambdas at the file level.
 * Cached composable instances that can be reused across recompositions.
 */
object ComposableSingletonsShared {
    /**
     * Each lambda captures no state, so one shared instance serves every recomposition. The
     * RowScope receivers fit button content slots.
     */
    object LobbyScreenKt {
        /**
         * The icon has no visible text, so contentDescription is its only label for screen
         * readers.
         */
        internal val `lambda$533309271`: @Composable () -> Unit = {
            Icon(
                Icons.Filled.Settings,
                contentDescription = "Settings",
            )
        }
        internal val `lambda$1990589753`: @Composable RowScope.() -> Unit = {
            Text("Play offline instead")
        }
        /**
         * Gives an 8dp vertical gap as a lazy list item.
         */
        internal val `lambda$1106182379`: @Composable LazyItemScope.() -> Unit = {
            Spacer(modifier = Modifier.height(8.dp))
        }
        internal val `lambda$1707198144`: @Composable RowScope.() -> Unit = {
            Text("Full leaderboard")
        }
        internal val `lambda$1018009241`: @Composable RowScope.() -> Unit = {
            Text("See your stats")
        }
        internal val `lambda$-174331198`: @Composable RowScope.() -> Unit = {
            Text("Game history")
        }
        internal val `lambda$-1795064443`: @Composable RowScope.() -> Unit = {
            Text("Play offline")
        }
    }
    object NameAndSettingsKt {
        internal val `lambda$-1251606955`: @Composable () -> Unit = {
            Text("Your name")
        }
        internal val `lambda$386262162`: @Composable RowScope.() -> Unit = {
            Text("No internet? Play offline")
        }
        internal val `lambda$-317857539`: @Composable () -> Unit = {
            Text("Settings")
        }
        /**
         * The AutoMirrored arrow flips in right-to-left layouts, so "Back" keeps pointing toward
         * the leading edge.
         */
        internal val `lambda$1428320669`: @Composable () -> Unit = {
            Icon(
                Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = "Back",
            )
        }
        internal val `lambda$-1342493772`: @Composable RowScope.() -> Unit = {
            Text("Change name")
        }
        internal val `lambda$853877923`: @Composable () -> Unit = {
            Text("Server address")
        }
        internal val `lambda$-1373043205`: @Composable RowScope.() -> Unit = {
            Text("Save server")
        }
        internal val `lambda$921103585`: @Composable RowScope.() -> Unit = {
            Text(
                "Use the standard server (${ "https://s1.selbefen.example/selbefen".substringAfter("://") })"
            )
        }
    }
}
