/*
 * Publisher profile with user id, nickname, portrait URL and phone, defaulting to zero or empty.
 */
package cn.valrorio.discover.pages.discover.market.market.components.clue

data class CluePublisherUi(
    val userId: Long = 0L,
    val nickname: String = "",
    val portraitUrl: String = "",
    val phone: String = "",
)
