/*
 * Holds one message's text, sender and reply target; every field defaults to zero or empty.
 */
package cn.valrorio.discover.pages.discover.market.market.components.clue

data class ClueMessageUi(
    val id: Long = 0L,
    val content: String = "",
    val sender: ClueSenderUi = ClueSenderUi(),
    val replyTo: ClueSenderUi = ClueSenderUi(),
)
