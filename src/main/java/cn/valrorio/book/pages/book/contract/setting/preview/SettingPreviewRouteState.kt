/*
 * Pairs a default contract id with a contract template; both default to empty values.
 */
package cn.valrorio.book.pages.book.contract.setting.preview

internal data class SettingPreviewRouteState(
    val defaultContractId: Long = 0L,
    val contract: SettingPreviewContractTemplate = SettingPreviewContractTemplate(),
)
