/*
 * Supplies fixed texts and icons for the lobby and the name and settings screens as composable
 * lambdas, grouped into two nested objects by screen. Lambdas typed with a RowScope receiver can
 * only be passed to slots whose content lambda runs in a RowScope. The one with a LazyItemScope
 * receiver fits lazy list item content. No mutable state is shared, and no call order is required.
 */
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
     * Kotlin initializes a nested object's vals once, on first access to that object, so every
     * reader gets the same lambda instances.
     */
    object LobbyScreen {
        internal val settingsIcon: @Composable () -> Unit = {
            Icon(
                Icons.Filled.Settings,
                contentDescription = "Settings",
            )
        }
        internal val playOfflineInsteadLabel: @Composable RowScope.() -> Unit = {
            Text("Play offline instead")
        }
        /**
         * Adds a fixed 8 dp vertical gap between lazy list entries.
         */
        internal val smallSpacer: @Composable LazyItemScope.() -> Unit = {
            Spacer(modifier = Modifier.height(8.dp))
        }
        internal val fullLeaderboardLabel: @Composable RowScope.() -> Unit = {
            Text("Full leaderboard")
        }
        internal val seeStatsLabel: @Composable RowScope.() -> Unit = {
            Text("See your stats")
        }
        internal val gameHistoryLabel: @Composable RowScope.() -> Unit = {
            Text("Game history")
        }
        internal val playOfflineLabel: @Composable RowScope.() -> Unit = {
            Text("Play offline")
        }
    }
    object NameAndSettings {
        internal val yourNameLabel: @Composable () -> Unit = {
            Text("Your name")
        }
        internal val noInternetLabel: @Composable RowScope.() -> Unit = {
            Text("No internet? Play offline")
        }
        internal val settingsTitle: @Composable () -> Unit = {
            Text("Settings")
        }
        /**
         * The AutoMirrored variant flips the arrow horizontally in right-to-left layouts.
         */
        internal val backIcon: @Composable () -> Unit = {
            Icon(
                Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = "Back",
            )
        }
        internal val changeNameLabel: @Composable RowScope.() -> Unit = {
            Text("Change name")
        }
        internal val serverAddressLabel: @Composable () -> Unit = {
            Text("Server address")
        }
        internal val saveServerLabel: @Composable RowScope.() -> Unit = {
            Text("Save server")
        }
        internal val standardServerLabel: @Composable RowScope.() -> Unit = {
            Text(
                "Use the standard server (${ "https://s1.selbefen.example/selbefen".substringAfter("://") })"
            )
        }
    }
}
