package ir.jalvara.core

/** Title, body and button label of an error notice. */
class ErrText(val title: String, val body: String, val button: String)
