/*
 * Form values for a like activity. Text inputs are stored as strings, and prizeType defaults to 3.
 */
package cn.valrorio.shop.pages.shop.prize.prize.components.like_activity

internal data class LikeActivityForm(
    val id: Long = 0L,
    val num: String = "",
    val prizeType: Int = 3,
    val likeCount: String = "1",
    val endTime: String = "",
    val remarks: String = ""
)
