/*
 * Carries two status strings whose defaults are fixed non-empty text rather than blank values.
 */
package cn.valrorio.shop.pages.shop.car.details.components.setting

data class SettingCitywideOrder(
    val status: String = "未申请",
    val applyStatus: String = "待处理"
)
