package ir.jalvara.blocks

import ir.jalvara.core.getNum
import ir.jalvara.core.getStr
import java.text.Collator
import java.util.Locale
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive

// Pure table logic (no Compose) — cell comparison, sort direction cycle,
// shared-prefix (column) folding detection.

const val FOLD = 10

private val collator: Collator by lazy { Collator.getInstance(Locale.forLanguageTag("fa")) }

fun isEmptyCell(c: JsonElement?): Boolean =
    c == null || c is JsonNull || (c is JsonPrimitive && c.isString && c.content.isEmpty())

fun compareCells(a: JsonElement?, b: JsonElement?, dir: Dir): Int {
    val ea = isEmptyCell(a); val eb = isEmptyCell(b)
    // Returns before the direction flip, so empty cells stay last in both directions.
    if (ea || eb) return if (ea == eb) 0 else if (ea) 1 else -1   // خالی همیشه آخر
    val na = getNum(a); val nb = getNum(b)
    // Numeric order only when both cells yield numbers; a mix falls back to collation.
    val c = if (na != null && nb != null) na.compareTo(nb)
            else collator.compare(getStr(a) ?: "", getStr(b) ?: "")
    return if (dir == Dir.Asc) c else -c
}

fun sortedRows(rows: List<Map<String, JsonElement>>, sort: Sort?): List<Map<String, JsonElement>> =
    if (sort == null) rows else rows.sortedWith { a, b -> compareCells(a[sort.key], b[sort.key], sort.dir) }

/** سه‌مرحله‌ای: صعودی → نزولی → بدون مرتب‌سازی (چرخهٔ ستونِ جدول). */
fun nextSort(s: Sort?, key: String): Sort? = when {
    s == null || s.key != key -> Sort(key, Dir.Asc)
    s.dir == Dir.Asc -> Sort(key, Dir.Desc)
    else -> null
}

/**
 * طول پیشوند مشترکِ یک ستونِ تمام‌رشته‌ای، بریده تا مرز فاصله (به‌همراه خود فاصله).
 * حداقل ۲ ردیف، پیشوند ≥ ۸ و هر سلول بلندتر از آن؛ وگرنه ۰.
 */
fun sharedPrefix(rows: List<Map<String, JsonElement>>, key: String): Int {
    val vals = rows.map { it[key] }
    if (vals.size < 2 || vals.any { it !is JsonPrimitive || !it.isString }) return 0
    val strs = vals.map { getStr(it) ?: "" }
    var p = strs[0].length
    for (s in strs) { var i = 0; val lim = minOf(p, s.length); while (i < lim && s[i] == strs[0][i]) i++; p = i }
    // Back up to the last space inside the shared part (before p), or -1. E.g. "Province Alpha"
    // and "Province Beta" match 9 chars; p becomes 8, result 9.
    p = strs[0].lastIndexOf(' ', p - 1)
    // p + 1 keeps the space in the prefix; each cell must have text after it.
    return if (p >= 8 && strs.all { it.length > p + 1 }) p + 1 else 0
}
