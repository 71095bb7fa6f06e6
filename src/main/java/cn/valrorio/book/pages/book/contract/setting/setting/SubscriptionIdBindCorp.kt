/*
 * Turns an untyped payload into a map and passes it, with the book and corp states, to
 * bindBookCorp.
 */
package cn.valrorio.book.pages.book.contract.setting.setting

import androidx.compose.runtime.MutableState

internal suspend fun subscriptionIdBindCorp(
    payload: Any?,
    book: MutableState<SettingBookContext>,
    corpInfo: MutableState<SettingCorpAuthInfo>
) {
    // A payload that asContractSettingMap maps to null becomes an empty map, so bindBookCorp still
    // runs.
    val data = asContractSettingMap(payload) ?: emptyMap()
    bindBookCorp(book, corpInfo, data)
}
