/*
 * Splits a cards block into leading items kept as visual cards and a table for the rest. topItems
 * takes up to TOP items from the front. restTable builds a TableBlock from whatever remainder list
 * the caller passes, titled after the block, with a column only for fields that some remaining
 * item fills.
 */
package ir.jalvara.blocks

import ir.jalvara.core.CardItem
import ir.jalvara.core.CardKind
import ir.jalvara.core.CardsBlock
import ir.jalvara.core.Column
import ir.jalvara.core.Fmt
import ir.jalvara.core.faProse
import ir.jalvara.core.TableBlock

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive

/** Compact card kinds. */
val COMPACT = setOf(CardKind.Place, CardKind.Job)

/** Kinds that project to a table. */
val ROW_KINDS = setOf(
    CardKind.Product, CardKind.Food, CardKind.Book, CardKind.Car, CardKind.Ad,
    CardKind.Generic,
)

/** The top N items stay visual. */
const val TOP = 3

/** Items that remain as visual cards (the first [TOP]). */
fun topItems(block: CardsBlock): List<CardItem> = block.items.take(TOP)

/** Projects the remaining items to a spreadsheet-like table. */
fun restTable(block: CardsBlock, rest: List<CardItem>): TableBlock {
    // True if any remaining item has a non-empty value, so a field holding only empty strings gets
    // no column.
    fun has(f: (CardItem) -> String?) = rest.any { !f(it).isNullOrEmpty() }
    // Null becomes JsonNull so every row keeps the same keys, including the column-less "_url".
    fun s(v: String?): JsonPrimitive = if (v == null) JsonNull else JsonPrimitive(v)
    val cols = mutableListOf(Column("title", "عنوان", Fmt.Text))
    if (has { it.meta }) cols += Column("meta", "جزئیات", Fmt.Text)
    if (has { it.store }) cols += Column("store", "فروشنده", Fmt.Text)
    if (has { it.depart }) cols += Column("depart", "حرکت", Fmt.Text)
    if (has { it.`when` }) cols += Column("when", "زمان", Fmt.Text)
    // Price is tested only for null, not emptiness.
    if (rest.any { it.price != null }) cols += Column("price", "قیمت", Fmt.Toman)
    return TableBlock(
        "بقیه\u200cی گزینه\u200cهای ${block.title}", cols,
        rest.map { c -> mapOf(
            "title" to JsonPrimitive(c.title),
            "meta" to s(c.meta?.let { faProse(it) }),
            "store" to s(c.store),
            "depart" to s(c.depart),
            "when" to s(c.`when`),
            "price" to (c.price?.let { JsonPrimitive(it) } ?: JsonNull),
            "_url" to s(c.url),
        ) },
    )
}
