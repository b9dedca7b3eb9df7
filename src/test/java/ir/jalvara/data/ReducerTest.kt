/*
 * Checks how streamed step and done events fold into a Turn, and what done turns yield as request
 * history and as saved data.
 */
package ir.jalvara.data

import ir.jalvara.core.Done
import ir.jalvara.core.Part
import ir.jalvara.core.StepEvent
import ir.jalvara.core.StepStatus
import ir.jalvara.core.Turn
import ir.jalvara.core.TurnStatus
import org.junit.Assert.assertEquals
import org.junit.Test

/** How events build a turn, and what a turn hands on as history and to disk. */
class ReducerTest {
    /**
     * A streaming turn that each test extends or copies.
     */
    private val turn = Turn(1, "سؤال", "hamechi", TurnStatus.Streaming)

    @Test
    fun stepsUpdateInPlaceAndDoneClosesOpenSteps() {
        // p1 is reported twice, so its entry is replaced, not added: two steps remain, p1 in Error
        // and p2, still open when done arrives, closed as Done.
        val t = turn.withStep(StepEvent("p1", "الف", "سایت")).withStep(StepEvent("p2", "الف", "سایت"))
            .withStep(StepEvent("p1", "الف", "سایت", StepStatus.Error))
            .withDone(Done(parts = listOf(Part("p1", answer = "ج"))), 5)
        assertEquals(listOf(StepStatus.Error, StepStatus.Done), t.progress.map { it.status })
        assertEquals(TurnStatus.Done, t.status)
        // Done stamps time 5 on each part it carries, keyed by part id.
        assertEquals(mapOf("p1" to 5L), t.partAt)
    }

    @Test
    fun historyTakesDoneTurnsAndTrimsLongReplies() {
        val done = turn.copy(status = TurnStatus.Done, parts = listOf(Part("p1", answer = "x".repeat(5000))))
        // From a done turn, a streaming turn and a done turn without parts, two items come out,
        // and the 5000-character reply shrinks to 3403.
        val items = buildHistory(listOf(done, turn.copy(id = 2), done.copy(id = 3, parts = emptyList())))
        assertEquals(2, items.size)
        assertEquals(3403, items[1].content.length)
    }

    @Test
    fun onlyDoneTurnsAreSaved() {
        val done = turn.copy(status = TurnStatus.Done)
        // Streaming and stopped turns are dropped, and so is a done turn whose question exceeds
        // 300000 characters.
        assertEquals(listOf(done), turnsToSave(listOf(done, turn.copy(id = 2), turn.copy(id = 3, status = TurnStatus.Stopped))))
        assertEquals(emptyList<Turn>(), turnsToSave(listOf(done.copy(user = "x".repeat(300_001)))))
    }
}
