/*
 * Immutable prize-like form values; numeric inputs like prizeTimes and likeCount stay strings, and
 * settingList starts from defaultPrizeLikeSettingList().
 */
package cn.valrorio.shop.pages.shop.prize.prize.components.prize_like

data class PrizeLikeForm(
    val id: Long = 0L,
    val num: String = "",
    val prizeType: Int = 2,
    val prizeTimes: String = "1",
    val personType: Int = 1,
    val likeCount: String = "1",
    val phoneList: List<PrizeLikePhoneItem> = emptyList(),
    val endTime: String = "",
    val settingList: List<PrizeLikeSettingItem> = defaultPrizeLikeSettingList(),
    val remarks: String = "",
)
