/*
 * Looks up the turn at an index and returns the supplied key function's result for it.
 */
package ir.jalvara.chat

import ir.jalvara.core.Turn

class ChatScreenItemsKey(
    private val key: Function1<Any?, Any?>,
    private val items: List<Turn>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key.invoke(items[index])
}
