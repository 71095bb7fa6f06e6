/*
 * Mirrors every field of PrizeSettingForm as nullable, so a value can be present or absent.
 */
package cn.valrorio.shop.pages.shop.prize.setting

/**
 * Every field defaults to null, so a patch built with no arguments carries no values.
 */
internal data class PrizeSettingFormPatch(
    val id: Long? = null,
    val num: String? = null,
    val prizeType: Int? = null,
    val prizeTimes: String? = null,
    val endTime: String? = null,
    val personType: Int? = null,
    val likeCount: String? = null,
    val phoneList: List<PrizeSettingPhoneItem>? = null,
    val remarks: String? = null
)
