/*
 * Holds fixed composable lambdas as shared values, so a results list can reuse the same instances
 * for its players heading, empty-round message, spacers and a show-all label.
 */
package app.selbefen.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsResultsView {
  val playersTitle: @Composable LazyItemScope.() -> Unit = @Composable {
    SectionTitle("Players")
  }

  /**
   * Uses the theme's onSurfaceVariant color, so the empty-round message reads as secondary text.
   */
  val nobodyPlayedText: @Composable LazyItemScope.() -> Unit = @Composable {
    Text(
      text = "Nobody played this round.",
      color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
  }

  val smallSpacer: @Composable LazyItemScope.() -> Unit = @Composable {
    Spacer(modifier = Modifier.height(8.dp))
  }

  /**
   * Takes RowScope rather than LazyItemScope, so it fits a row-scoped content slot instead of a
   * list item.
   */
  val showAllLabel: @Composable RowScope.() -> Unit = @Composable {
    Text("Show all")
  }

  /**
   * Three times the 8 dp of smallSpacer.
   */
  val largeSpacer: @Composable LazyItemScope.() -> Unit = @Composable {
    Spacer(modifier = Modifier.height(24.dp))
  }
}
