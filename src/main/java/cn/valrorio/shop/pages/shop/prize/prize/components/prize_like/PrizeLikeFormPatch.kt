/*
 * Mirrors each PrizeLikeForm field as a nullable value defaulting to null, so one patch instance
 * can carry any subset of the form's fields.
 */
package cn.valrorio.shop.pages.shop.prize.prize.components.prize_like

data class PrizeLikeFormPatch(
    val id: Long? = null,
    val num: String? = null,
    val prizeType: Int? = null,
    val prizeTimes: String? = null,
    val personType: Int? = null,
    val likeCount: String? = null,
    val phoneList: List<PrizeLikePhoneItem>? = null,
    val endTime: String? = null,
    val settingList: List<PrizeLikeSettingItem>? = null,
    val remarks: String? = null,
)
