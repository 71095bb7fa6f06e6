/*
 * Sender identity with user id, name and phone, defaulting to zero or empty strings.
 */
package cn.valrorio.discover.pages.discover.market.market.components.clue

data class ClueSenderUi(
    val userId: Long = 0L,
    val name: String = "",
    val phone: String = "",
)
