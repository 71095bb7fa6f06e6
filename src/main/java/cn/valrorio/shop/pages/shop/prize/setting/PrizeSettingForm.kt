/*
 * Holds an immutable snapshot of the prize setting form, with typed-in numbers kept as strings.
 */
package cn.valrorio.shop.pages.shop.prize.setting

/**
 * The defaults give a blank form: id 0, prizeTimes "1", personType -1 and no phones.
 */
internal data class PrizeSettingForm(
    val id: Long = 0L,
    val num: String = "",
    val prizeType: Int = 1,
    val prizeTimes: String = "1",
    val endTime: String = "",
    val personType: Int = -1,
    val likeCount: String = "",
    val phoneList: List<PrizeSettingPhoneItem> = emptyList(),
    val remarks: String = ""
)
