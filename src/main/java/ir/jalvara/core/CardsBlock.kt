/*
 * Block variant listing cards of one kind, tagged "cards" when encoded as a polymorphic Block.
 */
package ir.jalvara.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@SerialName("cards")
@Serializable
data class CardsBlock(
    override val title: String = "",
    val kind: CardKind = CardKind.Generic,
    val items: List<CardItem> = emptyList(),
) : Block
