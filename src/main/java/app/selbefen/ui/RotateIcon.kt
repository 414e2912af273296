/*
 * Defines RotateRightIcon as a 24 by 24 dp vector whose viewport matches that size, so one path
 * unit is one dp at default size.
 */
package app.selbefen.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.unit.dp

/**
 * The path string is in SVG path syntax and is parsed by addPathNodes, filled solid black, and
 * built once as a shared top-level value.
 */
val RotateRightIcon: ImageVector = ImageVector.Builder(
    name = "RotateRight",
    defaultWidth = 24.dp, defaultHeight = 24.dp,
    viewportWidth = 24f, viewportHeight = 24f,
).addPath(
    pathData = addPathNodes(
        "M15.55 5.55L11 1v3.07C7.06 4.56 4 7.92 4 12s3.05 7.44 7 7.93v-" +
            "2.02c-2.84-.48-5-2.94-5-5.91s2.16-5.43 5-5.91V10l4.55-4.45zM19.9" +
            "3 11c-.17-1.39-.72-2.73-1.62-3.89l-1.42 1.42c.54.75.88 1.6 1.02" +
            " 2.47h2.02zM13 17.9v2.02c1.39-.17 2.74-.71 3.9-1.61l-1.44-1.44c" +
            "-.75.54-1.59.89-2.46 1.03zm3.89-2.42l1.42 1.41c.9-1.16 1.45-2.5" +
            " 1.62-3.89h-2.02c-.14.87-.48 1.72-1.02 2.48z",
    ),
    fill = SolidColor(Color.Black),
).build()
