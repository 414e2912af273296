/*
 * Holds fixed Compose lambdas (two icons, two titles, two retry labels, three spacers and two hint
 * texts) as stored values, so the stats and history views can pass the same instances into
 * composable slots. None reads state or arguments, so their output never changes. The receiver
 * type of each lambda sets where it fits: plain slots, row-scoped content, or lazy list items.
 */
package app.selbefen.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Stateless composable content shared by the stats screen. */
internal object ComposableSingletonsStatsScreen {
    /**
     * Has no receiver, so it fits any slot typed () -> Unit; the content description gives screen
     * readers the label "Back".
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Back",
        )
    }
    internal val refreshIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Refresh,
            contentDescription = "Refresh",
        )
    }
    internal val statsTitle: @Composable () -> Unit = {
        Text(text = "Stats")
    }
    internal val historyTitle: @Composable () -> Unit = {
        Text(text = "History")
    }
    /**
     * The RowScope receiver means it can only be passed where row-scoped content is expected, such
     * as a button's content slot.
     */
    internal val tryAgainLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Try again")
    }
    /**
     * At 0.dp it still adds an item to the lazy list but takes up no height.
     */
    internal val emptySpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(
            modifier = Modifier.height(0.dp),
        )
    }
    /**
     * Shown in the theme's muted onSurfaceVariant colour, with 16dp above and below.
     */
    internal val partialRoundsNote: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "Every round you've played so far was partial. Turn off \"Only full rounds\" to see them.",
            modifier = Modifier.padding(vertical = 16.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
    internal val smallSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(
            modifier = Modifier.height(8.dp),
        )
    }
    /**
     * Renders the same text as tryAgainLabel, but is held as its own value.
     */
    internal val historyTryAgainLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Try again")
    }
    /**
     * Pads only the top, so the item below sets the gap that follows.
     */
    internal val tapRoundHint: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "Tap a round to see its results.",
            modifier = Modifier.padding(top = 12.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
    internal val mediumSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(
            modifier = Modifier.height(12.dp),
        )
    }
}
