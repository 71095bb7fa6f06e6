/*
 * Holds one name and phone pair for PrizeSettingForm.phoneList, and both default to empty strings.
 */
package cn.valrorio.shop.pages.shop.prize.setting

internal data class PrizeSettingPhoneItem(
    val name: String = "",
    val phone: String = ""
)
