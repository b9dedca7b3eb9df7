package ir.jalvara.core

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.modules.SerializersModule

/** Shared JSON config — unknown blocks degrade to [UnknownBlock], never crash. */
val HJson = Json {
    ignoreUnknownKeys = true
    coerceInputValues = true
    explicitNulls = false
    serializersModule = SerializersModule {
        polymorphicDefaultDeserializer(Block::class) { UnknownBlock.serializer() }
    }
}

/**
 * Quoted numbers like "5" give null; only bare numeric literals count.
 */
val JsonElement.num: Double? get() = (this as? JsonPrimitive)?.takeIf { !it.isString }?.doubleOrNull
/**
 * Numbers and booleans also yield their text; JSON null yields null.
 */
val JsonElement.str: String? get() = (this as? JsonPrimitive)?.takeUnless { it is JsonNull }?.content
