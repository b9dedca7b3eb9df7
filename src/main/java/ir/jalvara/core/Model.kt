/*
 * Shared lenient JSON decoding, plus helpers that read a number or text from a loose element and
 * return null on mismatch.
 */
package ir.jalvara.core

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.modules.SerializersModule

/** Shared JSON config — unknown blocks degrade to [UnknownBlock], never crash. */
val hJson = Json {
    ignoreUnknownKeys = true
    coerceInputValues = true
    explicitNulls = false
    serializersModule = SerializersModule {
        // Block type names with no registered serializer decode as UnknownBlock rather than
        // throwing.
        polymorphicDefaultDeserializer(Block::class) { UnknownBlock.serializer() }
    }
}

/**
 * Quoted digits like "3" give null; only bare numeric literals count.
 */
fun getNum(e: JsonElement?): Double? = (e as? JsonPrimitive)?.takeIf { !it.isString }?.doubleOrNull
fun getStr(e: JsonElement?): String? = (e as? JsonPrimitive)?.takeUnless { it is JsonNull }?.content
