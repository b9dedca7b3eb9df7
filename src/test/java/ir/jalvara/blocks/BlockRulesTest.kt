/*
 * Checks the pure rules behind the block views: how tables sort and cycle their sort, how a label
 * prefix shared by every row is cut, how chart axes are scaled and labels thinned, how
 * unrecognized block types decode, and how a card list splits into shown cards and a rest table.
 * Each test builds small rows or blocks in place and compares the helper's result with hand-worked
 * values, so no view or device is involved.
 */
package ir.jalvara.blocks

import ir.jalvara.core.CardItem
import ir.jalvara.core.CardsBlock
import ir.jalvara.core.ChartBlock
import ir.jalvara.core.ChartKind
import ir.jalvara.core.Fmt
import ir.jalvara.core.ListBlock
import ir.jalvara.core.Part
import ir.jalvara.core.UnknownBlock
import ir.jalvara.core.hJson
import ir.jalvara.core.Series
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Test

/** Table sorting and prefixes, chart scale and labels, and the cards' rest table. */
class BlockRulesTest {
    /**
     * Wraps one value as a single-cell row under key k: null becomes JSON null, numbers stay
     * numeric primitives and anything else becomes its string, so tests can mix numeric, text,
     * empty and missing cells.
     */
    private fun row(v: Any?) = mapOf("k" to when (v) {
        null -> JsonNull
        is Number -> JsonPrimitive(v)
        else -> JsonPrimitive(v.toString())
    })

    @Test
    fun tableSortsNumbersByValueTextByCollationAndEmptyLast() {
        // Three numbers, a null and an empty string; the numbers must come first in both
        // directions and order by value, so 100 sorts after 10 and 9 rather than between them as
        // text would.
        val rows = listOf(row(10), row(null), row(9), row(""), row(100))
        assertEquals(listOf(9, 10, 100), sortedRows(rows, Sort("k", Dir.Asc)).take(3).map { it["k"].toString().toInt() })
        assertEquals(listOf(100, 10, 9), sortedRows(rows, Sort("k", Dir.Desc)).take(3).map { it["k"].toString().toInt() })
        // In descending order the null and empty cells still end up last; they are compared as a
        // set because their order between themselves is not pinned.
        assertEquals(setOf(row(null), row("")), sortedRows(rows, Sort("k", Dir.Desc)).takeLast(2).toSet())
        // Text sorts by collation, not code point: code point order would put uppercase C before a
        // and b.
        assertEquals(listOf("a", "b", "C"), sortedRows(listOf(row("b"), row("C"), row("a")), Sort("k", Dir.Asc)).map { (it["k"] as JsonPrimitive).content })
        // Repeated taps on one column cycle ascending, descending, then no sort; a tap on another
        // column restarts at ascending.
        assertEquals(Sort("k", Dir.Asc), nextSort(null, "k"))
        assertEquals(Sort("k", Dir.Desc), nextSort(Sort("k", Dir.Asc), "k"))
        assertEquals(null, nextSort(Sort("k", Dir.Desc), "k"))
        assertEquals(Sort("j", Dir.Asc), nextSort(Sort("k", Dir.Desc), "j"))
    }

    @Test
    fun sharedPrefixCutsAtASpace() {
        // Province Alpha and Province Beta share Province plus its space, 9 characters, so 9 can
        // be cut.
        assertEquals(9, sharedPrefix(listOf(row("Province Alpha"), row("Province Beta")), "k"))
        // A lone row, a non-text cell, a prefix that would leave a label empty, or a common start
        // not ending in a space all give 0.
        assertEquals(0, sharedPrefix(listOf(row("Province Alpha")), "k"))
        assertEquals(0, sharedPrefix(listOf(row("Province Alpha"), row(5)), "k"))
        assertEquals(0, sharedPrefix(listOf(row("Province "), row("Province Beta")), "k"))
        assertEquals(0, sharedPrefix(listOf(row("Province Alpha"), row("ProvinceX Beta")), "k"))
    }

    @Test
    fun chartScaleAndLabels() {
        // Data from 0 to 37 gets steps of 10 and is rounded up to 40; a flat range at 50 still
        // gets a span, with its low end at 45.
        assertEquals(listOf(0.0, 10.0, 20.0, 30.0, 40.0), niceScale(0.0, 37.0).ticks)
        assertEquals(45.0, niceScale(50.0, 50.0).lo, 0.0)
        val bar = ChartBlock(kind = ChartKind.Bar, x = listOf(JsonPrimitive(1)), series = listOf(Series(values = listOf(20.0, 35.0))))
        // Bars start at zero even when the smallest value is 20.
        assertEquals(0.0, chartScale(bar).lo, 0.0)
        val line = bar.copy(kind = ChartKind.Line, series = listOf(Series(values = listOf(10.0, null, 60.0))))
        // The null is skipped, and values 10 to 60 give ticks from 0 to 80 in steps of 20.
        assertEquals(listOf(0.0, 20.0, 40.0, 60.0, 80.0), chartScale(line).ticks)
        // Indices of consecutive non-null values are grouped, so the null splits 0 from 2 and 3.
        assertEquals(listOf(listOf(0), listOf(2, 3)), runsOf(listOf(1.0, null, 2.0, 3.0)))
        // Ten labels of 100 over 400 leave room for four, so every third index is kept: 0, 3, 6,
        // 9.
        assertEquals(listOf(0, 3, 6, 9), labelIndices(10, 400f, 100f))
        // With the flag true an eleven-letter label over width 60 becomes eight letters and an
        // ellipsis; with it false the text stays whole.
        assertEquals("abcdefgh…", shortLabel("abcdefghijk", true, 60f))
        assertEquals("abcdefghijk", shortLabel("abcdefghijk", false, 60f))
        // A geometry with zero points still answers nearest with index 0.
        assertEquals(0, Geom(ChartKind.Line, 0, niceScale(0.0, 1.0), 320f, 30f).nearest(100f))
    }

    @Test
    fun unknownBlockKindsDecodeToNothingDrawn() {
        // The poll type is unknown to the decoder and becomes an UnknownBlock keeping its title,
        // while the list block after it still decodes.
        val part = hJson.decodeFromString<Part>("""{"blocks":[{"type":"poll","title":"x"},{"type":"list","title":"y"}]}""")
        assertEquals(listOf(UnknownBlock("x"), ListBlock("y")), part.blocks)
    }

    @Test
    fun cardsBeyondTheThirdBecomeATable() {
        // Five cards, only the fifth priced, each with its own link.
        val items = (1..5).map { CardItem(title = "c$it", price = if (it == 5) 1000.0 else null, url = "https://x.example/$it") }
        val block = CardsBlock("گوشی", items = items)
        // Only the first three stay cards; the rest become a table with title and a
        // Toman-formatted price column, and each row keeps its link under _url.
        assertEquals(listOf("c1", "c2", "c3"), topItems(block).map { it.title })
        val table = restTable(block, items.drop(3))
        assertEquals(listOf("title", "price"), table.columns.map { it.key })
        assertEquals(Fmt.Toman, table.columns[1].format)
        assertEquals(listOf("c4", "c5"), table.rows.map { (it["title"] as JsonPrimitive).content })
        assertEquals(JsonPrimitive("https://x.example/4"), table.rows[0]["_url"])
    }
}
