/*
 * Holds the setting page's chosen account, payer and pay date, with "其他" as the default account
 * name and 0 as the default account id.
 */
package cn.valrorio.book.pages.book.uncleared.setting

internal data class UnclearedSettingPageCache(
    val account: String = "其他",
    val accountId: Long = 0L,
    val payer: SettingContactChoice = SettingContactChoice(),
    val payDate: String = "",
    val accountSelectedFromRoute: Boolean = false
)
