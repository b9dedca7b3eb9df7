/*
 * Singleton function that ignores its argument and always returns null.
 */
package ir.jalvara.chat

object ChatScreenItemsNullKey : Function1<Any?, Void?> {
    override fun invoke(it: Any?): Void? = null
}
