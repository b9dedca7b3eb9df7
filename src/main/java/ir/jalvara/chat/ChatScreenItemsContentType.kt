/*
 * Looks up the turn at an index and returns the supplied content-type function's result for it.
 */
package ir.jalvara.chat

import ir.jalvara.core.Turn

class ChatScreenItemsContentType(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Turn>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
