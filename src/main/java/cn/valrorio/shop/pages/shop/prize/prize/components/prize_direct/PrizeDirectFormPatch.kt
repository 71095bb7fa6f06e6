/*
 * Partial update for the prize direct form: every field defaults to null, so a patch can carry
 * only the fields it sets.
 */
package cn.valrorio.shop.pages.shop.prize.prize.components.prize_direct

internal data class PrizeDirectFormPatch(
    val id: Long? = null,
    val num: String? = null,
    val prizeType: Int? = null,
    val prizeTimes: String? = null,
    val personType: Int? = null,
    val phoneList: List<PrizeDirectPhoneItem>? = null,
    val endTime: String? = null,
    val settingList: List<PrizeDirectSettingItem>? = null,
    val remarks: String? = null
)
