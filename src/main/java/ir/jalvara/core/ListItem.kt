/*
 * Serializable entry whose title defaults to empty, while subtitle, url and time are optional and
 * default to null.
 */
package ir.jalvara.core

import kotlinx.serialization.Serializable

@Serializable
data class ListItem(val title: String = "", val subtitle: String? = null, val url: String? = null, val time: String? = null)
