/*
 * Holds one card's display data as a kotlinx-serialization data class, where every field except
 * the title and chip list is nullable and defaults to null.
 */
package ir.jalvara.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The oldPrice property maps to the old_price key, while other keys match their property names.
 * Keys missing from the input take the defaults, so an empty object decodes to a blank title with
 * no chips.
 */
@Serializable
data class CardItem(
    val title: String = "",
    val subtitle: String? = null,
    val price: Double? = null,
    @SerialName("old_price")
    val oldPrice: Double? = null,
    val image: String? = null,
    val url: String? = null,
    val rating: Double? = null,
    val badge: String? = null,
    val meta: String? = null,
    val store: String? = null,
    val depart: String? = null,
    val arrive: String? = null,
    val duration: String? = null,
    val `when`: String? = null,
    val chips: List<Chip> = emptyList(),
)
