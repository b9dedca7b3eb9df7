/*
 * Block implementation serialized under the name "list", holding a title and ListItem entries that
 * both default to empty.
 */
package ir.jalvara.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("list")
data class ListBlock(override val title: String = "", val items: List<ListItem> = emptyList()) : Block
