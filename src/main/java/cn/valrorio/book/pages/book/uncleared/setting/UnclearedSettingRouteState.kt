/*
 * Immutable route state for a settings screen; every field has a default, so a no-argument
 * instance is a valid start.
 */
package cn.valrorio.book.pages.book.uncleared.setting

/**
 * The amount is kept as text starting at "0", and dates as unparsed strings.
 */
data class UnclearedSettingRouteState(
    val valid: Boolean = true,
    val type: Int = 0,
    val total: Int = 0,
    val amountText: String = "0",
    val status: String = "",
    val item: String = "",
    val person: SettingContactChoice = SettingContactChoice(),
    val startDate: String = "",
    val endDate: String = "",
    val callbackId: String = "",
    val payer: SettingContactChoice = SettingContactChoice(),
    val payDate: String = "",
)
