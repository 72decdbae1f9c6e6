package co.v23.ambientframe.net

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull

// Tiny null-tolerant JsonElement navigation helpers.
fun JsonElement?.get(key: String): JsonElement? = (this as? JsonObject)?.get(key)
/**
 * Out-of-range indexes give null instead of throwing.
 */
fun JsonElement?.get(index: Int): JsonElement? = (this as? JsonArray)?.getOrNull(index)
val JsonElement?.str: String? get() = (this as? JsonPrimitive)?.contentOrNull
val JsonElement?.dbl: Double? get() = (this as? JsonPrimitive)?.doubleOrNull
val JsonElement?.int: Int? get() = (this as? JsonPrimitive)?.intOrNull
/**
 * A missing or non-array value yields an empty list, so callers can loop without null checks.
 */
val JsonElement?.arr: List<JsonElement> get() = (this as? JsonArray) ?: emptyList()
