/*
 * Launches MainActivity as a fresh install through createAndroidComposeRule. It checks that the
 * application has built its container and that the name screen, found by its "Start playing"
 * button, appears within ten seconds.
 */
package app.selbefen

import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Job 1: a new install starts on the name screen. */
@RunWith(AndroidJUnit4::class)
class StartTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun newInstallShowsTheNameScreen() {
        assertNotNull((rule.activity.application as SelbeFenApp).container)
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Start playing").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Start playing").assertExists()
    }
}
