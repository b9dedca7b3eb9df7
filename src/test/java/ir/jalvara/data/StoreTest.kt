/*
 * Checks the file-backed conversation store in a temporary directory: newest-first listing,
 * tolerance of corrupt files, the fifty-entry cap and id checks, plus the recent-questions list.
 */
package ir.jalvara.data

import ir.jalvara.core.Conversation
import ir.jalvara.core.Turn
import ir.jalvara.core.TurnStatus
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test

/** The conversation store's rules, and the recents list. */
class StoreTest {
    /**
     * JUnit makes a new instance per test, so each test gets its own empty directory.
     */
    private val dir: File = Files.createTempDirectory("store").toFile()
    private val store = ConversationStore(dir)
    /**
     * Each conversation holds one done turn whose question is q plus the id, which the list shows
     * as title.
     */
    private fun conv(id: String, at: Long) = Conversation(id, at, listOf(Turn(1, "q$id", "hamechi", TurnStatus.Done)))

    @Test
    fun listsNewestFirstAndSkipsUnreadableFiles() {
        store.save(conv("a1", 1_000))
        store.save(conv("b2", 3_000))
        // A file that is not valid JSON is left out of the list and loads as null.
        File(dir, "c3.json").writeText("{ not json")
        assertEquals(listOf("b2", "a1"), store.list().map { it.id })
        assertEquals("qa1", store.list().last().title)
        assertNull(store.load("c3"))
    }

    @Test
    fun keepsOnlyTheFiftyNewest() {
        // Ids run in hex from 1 to 33 with rising times, so the oldest, id 1, must be evicted.
        repeat(51) { store.save(conv("%x".format(it + 1), 10_000L + it)) }
        val ids = store.list().map { it.id }
        assertEquals(50, ids.size)
        assertFalse("1" in ids)
    }

    @Test(expected = IllegalArgumentException::class)
    fun refusesAnIdThatIsNoHex() {
        // Passes only if IllegalArgumentException escapes; the asserts before the save expect load
        // and delete to refuse without throwing.
        assertNull(store.load("../x"))
        assertFalse(store.delete("*"))
        store.save(conv("../evil", 1))
    }

    @Test
    fun recentsAreFiveNewestFirstWithoutRepeats() {
        var r = listOf<String>()
        // Newest goes first, a repeat moves to the front and five are kept: after f, a has fallen
        // off, and the second c moves ahead of f.
        for (q in listOf("a", "b", "c", "d", "e", "f", "c")) r = addRecent(r, q)
        assertEquals(listOf("c", "f", "e", "d", "b"), r)
        // Malformed or missing stored text gives an empty list, and six stored entries are cut to
        // five.
        assertEquals(emptyList<String>(), parseRecents("{bad"))
        assertEquals(emptyList<String>(), parseRecents(null))
        assertEquals(5, parseRecents("""["1","2","3","4","5","6"]""").size)
    }
}
