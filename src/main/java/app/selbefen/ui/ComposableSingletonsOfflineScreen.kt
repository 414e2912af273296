/*
 * Supplies fixed English labels and a back-arrow icon as ready-made composable lambdas for another
 * composable to pass into content slots. Lambdas with a RowScope receiver fit slots that lay their
 * content out in a Row, which is the content type Material3 buttons take. Lambdas without a
 * receiver fit plain slots. Nothing here holds or reads state, so callers may use these lambdas in
 * any order.
 */
package app.selbefen.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

// Shared composable lambdas for OfflineScreen; none of them captures
// state, so a single instance of each is kept.
internal object ComposableSingletonsOfflineScreen {
    /**
     * This label and standardText have no RowScope receiver, so they cannot go into the Row-based
     * slots that take the labels below.
     */
    val superWordText: @Composable () -> Unit =
        {
            Text(
                text = "Super word",
            )
        }

    val standardText: @Composable () -> Unit =
        {
            Text(
                text = "Standard",
            )
        }

    /**
     * Only this label and resumeText set 18.sp bold; the other labels keep the Text defaults from
     * the surrounding theme.
     */
    val startGameText: @Composable RowScope.() -> Unit =
        {
            Text(
                text = "Start game",
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
            )
        }

    val resumeText: @Composable RowScope.() -> Unit =
        {
            Text(
                text = "Resume",
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
            )
        }

    val pauseText: @Composable RowScope.() -> Unit =
        {
            Text(
                text = "Pause",
            )
        }

    val optionsText: @Composable RowScope.() -> Unit =
        {
            Text(
                text = "Options",
            )
        }

    val playAgainText: @Composable RowScope.() -> Unit =
        {
            Text(
                text = "Play again",
            )
        }

    val doneText: @Composable RowScope.() -> Unit =
        {
            Text(
                text = "Done",
            )
        }

    val endGameText: @Composable RowScope.() -> Unit =
        {
            Text(
                text = "End game and see results",
            )
        }

    val quitText: @Composable RowScope.() -> Unit =
        {
            Text(
                text = "Quit without results",
            )
        }

    /**
     * The auto-mirrored arrow flips in right-to-left layouts, and "Back" is the label that screen
     * readers announce.
     */
    val backIcon: @Composable () -> Unit =
        {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = "Back",
            )
        }
}
