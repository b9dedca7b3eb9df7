package ir.jalvara.app

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/**
 * The README's start command (not one of the tests): starts MainActivity, asks the question in
 * -Dask, waits until the answer has streamed in and prints the text the screen shows.
 */
@RunWith(AndroidJUnit4::class)
class AppRunner {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun run() {
        rule.onNode(hasSetTextAction()).performTextInput(System.getProperty("ask") ?: "سلام")
        rule.onNode(hasSetTextAction()).performImeAction()
        rule.waitUntil(60_000) {
            rule.onAllNodes(hasContentDescription("توقف")).fetchSemanticsNodes().isEmpty()
        }
        println(screenText(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode()).joinToString("\n"))
    }
}

/** The text a screen shows, top to bottom, one line a node. */
fun screenText(node: SemanticsNode): List<String> =
    node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
        node.children.flatMap { screenText(it) }
