package ir.jalvara.chat

/** One line group of an answer's prose, as [answerLines] splits it. */
sealed interface AnswerLine {
    data class Para(val text: String) : AnswerLine
    data class Bullets(val items: List<String>) : AnswerLine
}
