/*
 * Holds the form's values as read-only properties with defaults, so a call with no arguments gives
 * a complete starting form and any edit makes a new instance through copy().
 */
package cn.valrorio.shop.pages.shop.prize.prize.components.prize_direct

data class PrizeDirectForm(
    val id: Long = 0,
    val num: String = "",
    val prizeType: Int = 1,
    val prizeTimes: String = "1",
    val personType: Int = 1,
    val phoneList: List<PrizeDirectPhoneItem> = listOf(),
    val endTime: String = "",
    val settingList: List<PrizeDirectSettingItem> = defaultPrizeDirectSettingList(),
    val remarks: String = "",
)
