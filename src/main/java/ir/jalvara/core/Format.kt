/*
 * Turns numbers, timestamps and JSON values into Persian display text by mapping ASCII digits to
 * Persian ones, grouping integer digits in threes, and converting Gregorian epoch days to Jalali
 * dates. fa is the shared number core: fmtNumber, fmtToman, plural and fmtPercent call it with
 * different fraction limits, while fmtCompact and fmtBig scale large values into named units. JSON
 * input passes through isEmpty and numOf, then fmtValue dispatches on Fmt to the number, date or
 * text path, and fmtParts and fmtBig reuse it for their full text. Dates render in Tehran time
 * except in fmtTime, which uses the system zone.
 */
package ir.jalvara.core

import java.math.BigDecimal
import java.math.RoundingMode
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.ZonedDateTime
import kotlin.math.abs
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.double
import kotlinx.serialization.json.doubleOrNull

// Persian rendering of numbers and dates: ۰-۹ digits, ٬ digit grouping,
// ٫ decimal separator, Jalali calendar in Tehran time.

private const val DECIMAL = '\u066b'
/**
 * Indexed by digit value, so FA[c - '0'] gives the replacement for an ASCII digit.
 */
private const val FA = "\u06f0\u06f1\u06f2\u06f3\u06f4\u06f5\u06f6\u06f7\u06f8\u06f9"
private const val GROUP = '\u066c'
/**
 * U+200E is the Unicode left-to-right mark, placed ahead of the U+2212 minus sign.
 */
private const val MINUS = "\u200e\u2212"
private const val NBSP = "\u00a0"
private const val UNIT_TOMAN = "\u062a\u0648\u0645\u0627\u0646"
private const val UNIT_USD = "\u062f\u0644\u0627\u0631"
private val TEHRAN: ZoneId = ZoneId.of("Asia/Tehran")
/**
 * jalaliText indexes this by Jalali month minus one, so it needs twelve entries in calendar order.
 */
private val MONTHS = listOf(
    "\u0641\u0631\u0648\u0631\u062f\u06cc\u0646",
    "\u0627\u0631\u062f\u06cc\u0628\u0647\u0634\u062a",
    "\u062e\u0631\u062f\u0627\u062f",
    "\u062a\u06cc\u0631",
    "\u0645\u0631\u062f\u0627\u062f",
    "\u0634\u0647\u0631\u06cc\u0648\u0631",
    "\u0645\u0647\u0631",
    "\u0622\u0628\u0627\u0646",
    "\u0622\u0630\u0631",
    "\u062f\u06cc",
    "\u0628\u0647\u0645\u0646",
    "\u0627\u0633\u0641\u0646\u062f"
)
/**
 * Entry k names the unit 1000^(k+1); fmtCompact uses index u, or u+1 when rounding carries over.
 */
private val COMPACT_UNITS = listOf(
    "\u0647\u0632\u0627\u0631",
    "\u0645\u06cc\u0644\u06cc\u0648\u0646",
    "\u0645\u06cc\u0644\u06cc\u0627\u0631\u062f",
    "\u062a\u0631\u06cc\u0644\u06cc\u0648\u0646"
)
/**
 * Only a prefix test; parseIso does the full match.
 */
private val ISO_DATE = Regex("""^\d{4}-\d{2}-\d{2}""")
// Thousands separators and every kind of whitespace, removed before parsing.
private val STRIP = Regex("[,\u066c\\s\u00a0\u1680\u2000-\u200a\u2028\u2029\u202f\u205f\u3000\ufeff]")

fun faDigits(s: String): String {
    val sb = StringBuilder(s.length)
    for (c in s) if (c in '0'..'9') sb.append(FA[c - '0']) else sb.append(c)
    return sb.toString()
}

/**
 * Converts only standalone digit runs: in "v2" and "a/7" nothing changes, and in "3.5" only the 3
 * is converted, because a dot may follow a run but not precede one.
 */
private val PROSE_DIGITS = Regex("""(?<![A-Za-z0-9._/:#-])[0-9]+(?![A-Za-z0-9_])""")
fun faProse(s: String): String = s.replace(PROSE_DIGITS) { faDigits(it.value) }

// Rounds half-up to at most maxFrac fraction digits and strips trailing zeros.
private fun rounded(value: Double, maxFrac: Int): BigDecimal =
    BigDecimal.valueOf(value).setScale(maxFrac, RoundingMode.HALF_UP).stripTrailingZeros()

/**
 * A separator goes before index i when the digits left form a multiple of three; for "1234567"
 * that is before indexes 1 and 4.
 */
private fun groupDigits(intPart: String): String = buildString {
    for ((i, c) in intPart.withIndex()) {
        if (i > 0 && (intPart.length - i) % 3 == 0) append(GROUP)
        append(c)
    }
}

/**
 * The sign comes from the original value before rounding; only the integer part is grouped. With
 * maxFrac 2, 1234.567 becomes "1234.57" and then 1٬234٫57 before digit mapping.
 */
private fun fa(n: Double, maxFrac: Int): String {
    if (n.isNaN()) return "ناعدد"
    val sign = if (n.isNeg()) MINUS else ""
    if (n.isInfinite()) return sign + "∞"
    val plain = rounded(abs(n), maxFrac).toPlainString()
    val dot = plain.indexOf('.')
    val body = if (dot < 0) groupDigits(plain)
    else groupDigits(plain.substring(0, dot)) + DECIMAL + plain.substring(dot + 1)
    return sign + faDigits(body)
}

fun fmtNumber(n: Double): String = fa(n, 2)

/**
 * u is -1 below 1000, where one decimal is kept and no unit is added, and 0 to 3 for thousands
 * upward; the value is divided by 1000^(u+1) and rounded to one decimal.
 */
fun fmtCompact(n: Double): String {
    if (n.isNaN() || n.isInfinite()) return fa(n, 1)
    val sign = if (n.isNeg()) MINUS else ""
    val a = BigDecimal.valueOf(abs(n))
    val u = when {
        n >= 1e12 || n <= -1e12 -> 3
        abs(n) >= 1e9 -> 2
        abs(n) >= 1e6 -> 1
        abs(n) >= 1e3 -> 0
        else -> -1
    }
    var v = if (u < 0) a.setScale(1, RoundingMode.HALF_UP).stripTrailingZeros()
    else a.movePointLeft((u + 1) * 3).setScale(1, RoundingMode.HALF_UP).stripTrailingZeros()
    // When rounding reaches 1000 the next unit is used: 999,960 gives 1000.0 thousand, so it is
    // rescaled to 1 with COMPACT_UNITS[1], and 999.96 becomes 1 with COMPACT_UNITS[0]. At u = 3
    // there is no next unit, so 5e15 shows 5000 with the last unit.
    if (v >= BigDecimal(1000) && u < 3) {
        v = a.movePointLeft((u + 2) * 3).setScale(1, RoundingMode.HALF_UP).stripTrailingZeros()
        return sign + faDigits(v.toPlainString()).replace('.', DECIMAL) + NBSP + COMPACT_UNITS[u + 1]
    }
    val body = faDigits(v.toPlainString()).replace('.', DECIMAL)
    return sign + if (u < 0) body else body + NBSP + COMPACT_UNITS[u]
}

fun fmtToman(n: Double): String = fa(n, 0) + " " + UNIT_TOMAN
/**
 * n is already a percentage. Unsigned output marks only negatives; signed output adds "+" to
 * positives, and zero gets no sign.
 */
fun fmtPercent(n: Double, signed: Boolean = false): String {
    val v = fmtNumber(abs(n)) + "٪"
    return when {
        !signed -> if (n < 0) "\u2212" + v else v
        n > 0 -> "+$v"
        n < 0 -> "\u2212" + v
        else -> v
    }
}

// ── Gregorian epoch day → Jalali (year, month, day) ─────────────────────────

private fun toJalaliStart(l: Long): Long = 365 * (l - 1) +
    Math.floorDiv(8 * l + 21, 33L)

/**
 * Shifts the epoch day, estimates the year linearly, then the loops correct it until
 * toJalaliStart(jy) <= l < toJalaliStart(jy+1). Day of year 0 to 185 falls in six 31-day months:
 * doy 185 gives month 6 day 31, and doy 186 gives month 7 day 1.
 */
private fun toJalali(unixDay: Long): Triple<Long, Int, Int> {
    val l = unixDay + 492_268
    var jy = 1 + Math.floorDiv(33 * l + 3, 12053L)
    while (toJalaliStart(jy + 1) <= l) jy++
    while (toJalaliStart(jy) > l) jy--
    val doy = (l - toJalaliStart(jy)).toInt()
    return if (doy < 186) Triple(jy, doy / 31 + 1, doy % 31 + 1)
    else Triple(jy, (doy - 186) / 30 + 7, (doy - 186) % 30 + 1)
}

private fun Int.pad2(): String = toString().padStart(2, '0')

/**
 * The epoch day is taken from the zoned date, so the Jalali day changes at local midnight. The
 * hour is not padded but the minute is, as in 9:05.
 */
private fun jalaliText(ms: Long, withTime: Boolean, zone: ZoneId): String {
    val z = ZonedDateTime.ofInstant(Instant.ofEpochMilli(ms), zone)
    val (jy, jm, jd) = toJalali(z.toLocalDate().toEpochDay())
    val base = "$jd ${MONTHS[jm - 1]} $jy"
    return faDigits(if (withTime) "$base، ${z.hour}:${z.minute.pad2()}" else base)
}

/**
 * Time, seconds, fraction and zone are optional; the zone may be "Z", "+hh:mm" or "+hhmm".
 */
private val ISO_FULL =
    Regex("""^(\d{4})-(\d{2})-(\d{2})(?:[T ](\d{2}):(\d{2})(?::(\d{2})(?:\.(\d+))?)?(Z|[+-]\d{2}:?\d{2})?)?${'$'}""")

private fun parseIso(s: String): Long? {
    val m = ISO_FULL.matchEntire(s) ?: return null
    val (y, mo, d) = m.groupValues.let { Triple(it[1].toInt(), it[2].toInt(), it[3].toInt()) }
    if (mo !in 1..12 || d !in 1..31) return null
    val date = LocalDate.of(y, mo, 1).plusDays(d - 1L)
    // A date-only string is read as UTC midnight, while a time without a zone is read in Tehran
    // time.
    if (m.groupValues[4].isEmpty()) return date.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()
    val h = m.groupValues[4].toInt(); val mi = m.groupValues[5].toInt()
    val se = m.groupValues[6].ifEmpty { "0" }.toInt(); val frac = m.groupValues[7]
    if (h > 23 || mi > 59 || se > 59) return null
    // "+0330" is rewritten to "+03:30" before ZoneOffset.of.
    val zid = when (val tz = m.groupValues[8]) {
        "" -> TEHRAN
        "Z" -> ZoneOffset.UTC
        else -> ZoneOffset.of(if (tz.length == 5) tz.substring(0, 3) + ":" + tz.substring(3) else tz)
    }
    // Fraction digits are padded or cut to milliseconds: ".5" gives 500 and ".123456" gives 123.
    val msFrac = frac.padEnd(3, '0').take(3).toInt()
    return date.atTime(h, mi, se).atZone(zid).toInstant().toEpochMilli() + msFrac
}

// Plain decimal text for ordinary magnitudes, Double.toString otherwise.
private fun jsNum(d: Double): String {
    if (d != 0.0) {
        val a = abs(d)
        // The negated comparisons also send NaN and infinities to toString; 1e-7 gives "1.0E-7",
        // while 2.50 gives "2.5".
        if (!(1e-6 <= a) || !(a <= 1e21)) return d.toString()
    }
    val s = BigDecimal.valueOf(d).stripTrailingZeros().toPlainString()
    return if (s == "-0") "0" else s
}

fun fmtDate(n: Double, withTime: Boolean = false): String {
    // Values below 1e11 are read as epoch seconds, so 1.7e9 becomes 1.7e12 ms; larger values are
    // already milliseconds.
    val ms = if (n < 1e11) n * 1000 else n
    // NaN or out-of-range input falls back to its plain digits.
    if (n.isNaN() || abs(ms) > 8.64e15) return faDigits(jsNum(n))
    return jalaliText(ms.toLong(), withTime, TEHRAN)
}

fun fmtDate(s: String, withTime: Boolean = false): String {
    // Strings without a leading date shape, or that fail the full parse, only get their digits
    // converted.
    if (!ISO_DATE.containsMatchIn(s)) return faDigits(s)
    return parseIso(s)?.let { jalaliText(it, withTime, TEHRAN) } ?: faDigits(s)
}

/**
 * JSON numbers take the epoch path and strings the ISO path; other primitives such as true only
 * get digit mapping, and a Kotlin null, object or array gives "".
 */
fun fmtDate(v: JsonElement?, withTime: Boolean = false): String = when (v) {
    is JsonNull -> ""
    is JsonPrimitive -> when {
        v.isString -> fmtDate(v.content, withTime)
        v.doubleOrNull != null -> fmtDate(v.double, withTime)
        else -> faDigits(v.content)
    }
    else -> ""
}

// ── Render-side entry points ────────────────────────────────────────────────

private fun JsonElement?.isEmpty(): Boolean =
    this == null || this is JsonNull || (this is JsonPrimitive && isString && content.isEmpty())

// Only plain decimal/exponent number shapes are accepted; everything else → null.
private val JS_NUMBER = Regex("""[+-]?(\d+\.?\d*|\.\d+)([eE][+-]?\d+)?""")
/**
 * Strings lose separators and whitespace first, so "1,234 " gives 1234.0 and a blank string gives
 * 0.0, while "12abc" and "1e400" (infinite) give null.
 */
private fun JsonElement?.numOf(): Double? {
    val p = this as? JsonPrimitive ?: return null
    if (!p.isString) return p.doubleOrNull?.takeIf { it.isFinite() }
    val s = STRIP.replace(p.content, "")
    return when {
        s.isEmpty() -> 0.0
        s.matches(JS_NUMBER) -> s.toDoubleOrNull()?.takeIf { it.isFinite() }
        else -> null
    }
}

/**
 * Text keeps strings verbatim and shows numbers through jsNum; Date delegates to fmtDate; other
 * formats need numOf, and an unparseable string is shown as is.
 */
fun fmtValue(v: JsonElement?, fmt: Fmt): String {
    if (v.isEmpty()) return "—"
    val p = v as? JsonPrimitive ?: return "—"
    if (fmt == Fmt.Text) {
        if (p.isString) return p.content
        val text = when {
            p.doubleOrNull != null -> jsNum(p.double)
            else -> p.content
        }
        return faDigits(text)
    }
    if (fmt == Fmt.Date) return fmtDate(p, false)
    val n = v.numOf()
    // A non-numeric, non-string primitive such as true gives a dash.
    return if (n == null) (if (p.isString) p.content else "—")
    else when (fmt) {
        Fmt.Toman -> fmtToman(n)
        Fmt.Usd -> "${fmtNumber(n)} $UNIT_USD"
        Fmt.Percent -> fmtPercent(n)
        else -> fmtNumber(n)
    }
}

/**
 * Percent labels keep two decimals; other labels use compact units.
 */
fun fmtAxis(n: Double, fmt: Fmt): String =
    if (fmt == Fmt.Percent) fmtPercent(n) else fmtCompact(n)

fun fmtX(x: JsonElement?): String {
    val p = x as? JsonPrimitive ?: return ""
    if (p is JsonNull) return ""
    if (!p.isString) {
        val n = p.doubleOrNull ?: return faDigits(p.content)
        // Numbers above 1e9 are treated as timestamps, so 1.7e9 becomes a date while 5e8 stays a
        // number.
        return if (n > 1e9) fmtDate(n) else fmtNumber(n)
    }
    val s = p.content
    return if (s.contains(ISO_DATE)) fmtDate(s) else faDigits(s)
}

// ── Big-number card parts ───────────────────────────────────────────────────

fun plural(n: Int): String = fa(n.toDouble(), 0)

/**
 * Money amounts are split into a whole-unit number and a unit name; any other value, or a money
 * value numOf can't read, keeps fmtValue's text with no unit.
 */
fun fmtParts(v: JsonElement?, fmt: Fmt): FmtParts {
    if (v.isEmpty()) return FmtParts("—")
    if (fmt == Fmt.Toman || fmt == Fmt.Usd) {
        val n = v.numOf()
        if (n != null) return FmtParts(
            fa(n, 0),
            if (fmt == Fmt.Toman) UNIT_TOMAN else UNIT_USD
        )
    }
    return FmtParts(fmtValue(v, fmt))
}

/**
 * Only Toman and Usd amounts of at least a million are shortened: 2,345,000 becomes fa(2.345, 1),
 * which is 2.3 with the million word, and full keeps the complete text.
 */
fun fmtBig(v: JsonElement?, fmt: Fmt): FmtBig {
    if (v.isEmpty()) return FmtBig("—", null, "—")
    val full = fmtValue(v, fmt)
    val parts = fmtParts(v, fmt)
    val base = FmtBig(parts.text, parts.unit, full)
    if (fmt != Fmt.Toman && fmt != Fmt.Usd) return base
    val n = v.numOf() ?: return base
    val unit = if (fmt == Fmt.Toman) UNIT_TOMAN else UNIT_USD
    val a = abs(n)
    // A value that one-decimal rounding would carry to 1000 of a unit takes the next unit, so
    // 999,960,000 is 1 billion, not 1000 million.
    return when {
        a >= 999.95e9 -> FmtBig("${fa(n / 1e12, 1)} تریلیون", unit, full)
        a >= 999.95e6 -> FmtBig("${fa(n / 1e9, 1)} میلیارد", unit, full)
        a >= 1e6 -> FmtBig("${fa(n / 1e6, 1)} میلیون", unit, full)
        else -> base
    }
}

/**
 * Unlike jalaliText, this uses the system zone and pads the hour.
 */
fun fmtTime(ms: Long): String {
    val z = ZonedDateTime.ofInstant(Instant.ofEpochMilli(ms), ZoneId.systemDefault())
    return faDigits("${z.hour.pad2()}:${z.minute.pad2()}")
}

fun fmtStamp(ms: Long): String = jalaliText(ms, true, TEHRAN)

/**
 * 1.0 / -0.0 is negative infinity, which separates -0.0 from 0.0; NaN counts as not negative.
 */
private fun Double.isNeg(): Boolean = this < 0 || (this == 0.0 && 1.0 / this < 0)
