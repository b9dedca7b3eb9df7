/*
 * Checks that mode strings map to known topics or fall back to NO_MODE, and which screen and dock
 * draft follow from the chat state.
 */
package ir.jalvara.core

import ir.jalvara.app.Screen
import ir.jalvara.app.dockDraft
import ir.jalvara.app.screenFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** Topic modes and the screen rules. */
class RulesTest {
    @Test
    fun modesAreKnownTopicsOrNone() {
        // Unknown and null modes collapse to NO_MODE; car shares the no-mode tone while bokhorim
        // has its own.
        assertEquals("car", asMode("car"))
        assertEquals(NO_MODE, asMode("nope"))
        assertEquals(NO_MODE, asMode(null))
        assertEquals("غذا", topicByMode("bokhorim")!!.name)
        assertNull(topicByMode(NO_MODE))
        assertEquals(modeTone(NO_MODE), modeTone("car"))
        assertNotEquals(modeTone(NO_MODE), modeTone("bokhorim"))
    }

    @Test
    fun screenAndDockDraft() {
        // History wins whenever both flags are set; with neither, the home screen shows.
        assertEquals(Screen.History, screenFor(chatting = true, history = true))
        assertEquals(Screen.Chat, screenFor(chatting = true, history = false))
        assertEquals(Screen.Home, screenFor(chatting = false, history = false))
        val kept = Draft(9, "kept")
        val done = Turn(1, "a", NO_MODE, TurnStatus.Done)
        // A done last turn keeps the existing draft; a stopped or failed last turn replaces it
        // with its own id and text; no turns and no draft give null.
        assertEquals(kept, dockDraft(listOf(done), kept))
        assertEquals(Draft(2, "b"), dockDraft(listOf(done, Turn(2, "b", NO_MODE, TurnStatus.Stopped)), kept))
        assertEquals(Draft(3, "c"), dockDraft(listOf(Turn(3, "c", NO_MODE, TurnStatus.Error)), null))
        assertNull(dockDraft(emptyList(), null))
    }
}
