/*
 * Mirrors LikeActivityForm with every field nullable, so a patch can carry only some of the
 * values.
 */
package cn.valrorio.shop.pages.shop.prize.prize.components.like_activity

internal data class LikeActivityFormPatch(
    val id: Long? = null,
    val num: String? = null,
    val prizeType: Int? = null,
    val likeCount: String? = null,
    val endTime: String? = null,
    val remarks: String? = null
)
