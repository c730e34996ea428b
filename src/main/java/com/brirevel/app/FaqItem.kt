package com.brirevel.app

/** One FAQ entry of the support sheet; answerLines splits the answer into its lines. */
data class FaqItem(
    val id: String,
    val category: String,
    val question: String,
    val answer: String,
) {
    val answerLines: List<String>
        get() = answer.lines()
}
