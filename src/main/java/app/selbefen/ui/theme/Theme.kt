/*
 * Builds a fixed dark Material 3 colour scheme and a composable wrapper that applies it to
 * whatever content it hosts.
 */
package app.selbefen.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Background and surface both use Ink, and error reuses GameColors.bad, so Material components
 * match game colours. Unlisted slots keep darkColorScheme defaults.
 */
private val Scheme: ColorScheme = darkColorScheme(
    primary = Color(0xFFF2A541),
    onPrimary = Color(0xFF1A1205),
    primaryContainer = Color(0xFF4A3412),
    onPrimaryContainer = Color(0xFFFFDDB0),
    secondary = Color(0xFF5CC8B0),
    onSecondary = Color(0xFF00251D),
    background = GameColors.Ink,
    onBackground = Color(0xFFECEAF2),
    surface = GameColors.Ink,
    onSurface = Color(0xFFECEAF2),
    surfaceVariant = Color(0xFF262A38),
    onSurfaceVariant = Color(0xFFB9B7C6),
    error = GameColors.bad,
    outline = Color(0xFF4A4E60),
    surfaceContainer = Color(0xFF1B1E29),
    surfaceContainerHigh = Color(0xFF232634),
)

/**
 * There is no light or dynamic-colour branch, so every caller gets the same private Scheme
 * whatever the system theme setting.
 */
@Composable
fun SelbeFenTheme(content: @Composable () -> Unit) {
    // Only colorScheme is passed, so typography and shapes fall back to MaterialTheme's own
    // defaults.
    MaterialTheme(
        colorScheme = Scheme,
        content = content,
    )
}
