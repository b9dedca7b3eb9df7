/*
 * Checks how incoming shared text is cleaned, which link schemes may be opened, how share links
 * are encoded, and what plain text a shared answer becomes. Each case calls the helper directly
 * with edge inputs and exact expected strings.
 */
package ir.jalvara.chat

import ir.jalvara.app.sharedText
import ir.jalvara.core.CardItem
import ir.jalvara.core.CardsBlock
import ir.jalvara.core.Column
import ir.jalvara.core.Part
import ir.jalvara.core.Source
import ir.jalvara.core.TableBlock
import ir.jalvara.core.UnknownBlock
import ir.jalvara.core.safeUrl
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Text shared in and out, and which links may open. */
class ShareRulesTest {
    @Test
    fun sharedTextIsTrimmedClampedAndBlankIsNone() {
        // Whitespace is trimmed, blank or null gives null, and the text is capped at 2000
        // characters; the cut comes before the trim, so a plus 1999 spaces plus b, cut to 2000,
        // trims to a.
        assertEquals("سلام", sharedText("  سلام \n"))
        assertNull(sharedText("   "))
        assertNull(sharedText(null))
        assertEquals(2000, sharedText(" " + "a".repeat(2500))!!.length)
        assertEquals("a", sharedText("a" + " ".repeat(1999) + "b"))
    }

    @Test
    fun onlyHttpLinksOpen() {
        // The scheme check ignores case and outer spaces and returns the trimmed URL as given;
        // javascript, mailto and null are refused.
        assertEquals("HTTPS://x.example", safeUrl(" HTTPS://x.example "))
        assertNull(safeUrl("javascript:alert(1)"))
        assertNull(safeUrl("mailto:a@b.example"))
        assertNull(safeUrl(null))
    }

    @Test
    fun shareUrlEncodesLikeTheWeb() {
        // Encoding follows encodeURIComponent: space and plus are escaped while ! ' ( ) ~ stay
        // literal.
        assertEquals("a%20b!'()~%2B", encodeComponent("a b!'()~+"))
        // The letter is percent-encoded as UTF-8 bytes; mode hamechi adds no mode parameter, while
        // other modes put mode before q.
        assertEquals("$SHARE_BASE?q=%D8%B3", shareUrl("س", "hamechi"))
        assertEquals("$SHARE_BASE?mode=car&q=x", shareUrl("x", "car"))
    }

    @Test
    fun shareTextCarriesAnswerBlocksSourcesAndLink() {
        val table = TableBlock("جدول", listOf(Column("a", "A"), Column("b", "B")), (1..7).map { mapOf("a" to JsonPrimitive("r$it"), "b" to JsonPrimitive("v$it")) })
        // Seven rows give six lines with the title first and row one as r1: v1 on the next line,
        // so not every row is listed.
        assertEquals(6, blockSummary(table).lines().size)
        assertEquals("r1: v1", blockSummary(table).lines()[1])
        assertEquals("", blockSummary(UnknownBlock("x")))
        val part = Part(answer = " جواب ", blocks = listOf(CardsBlock("کارت", items = listOf(CardItem("گوشی")))), sources = listOf(Source("ترب"), Source("دیجی")))
        val text = shareText(part, "سؤال", 0, "hamechi")
        // The trimmed answer comes first, then each block's summary, then sources joined by the
        // Persian comma and a dot separator, and the share link last.
        assertTrue(text.startsWith("جواب\n\nکارت:\nگوشی\n\nمنبع: ترب، دیجی · "))
        assertTrue(text.endsWith("\n\n" + shareUrl("سؤال", "hamechi")))
    }
}
