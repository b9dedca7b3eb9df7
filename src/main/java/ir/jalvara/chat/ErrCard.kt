/*
 * Value holding an icon, title, body text, a nullable button label and two boolean flags.
 */
package ir.jalvara.chat

data class ErrCard(
    val icon: String,
    val title: String,
    val body: String,
    val button: String?,
    val dismissOnly: Boolean,
    val calm: Boolean,
)
