/*
 * Card categories for a cards block, each encoded under a lowercase serial name.
 */
package ir.jalvara.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class CardKind {
    /**
     * Encoded data carries these strings, not the constant names, so changing one stops older data
     * from decoding.
     */
    @SerialName("product") Product, @SerialName("stay") Stay,
    @SerialName("ticket") Ticket, @SerialName("food") Food,
    @SerialName("doctor") Doctor, @SerialName("book") Book,
    @SerialName("car") Car, @SerialName("ad") Ad,
    @SerialName("place") Place, @SerialName("job") Job,
    @SerialName("generic") Generic
}
