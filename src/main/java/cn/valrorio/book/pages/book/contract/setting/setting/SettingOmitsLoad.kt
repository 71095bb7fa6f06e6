/*
 * Suspends while forwarding the omits list state and book context to getSettings, with state
 * first.
 */
package cn.valrorio.book.pages.book.contract.setting.setting

import androidx.compose.runtime.MutableState

internal suspend fun loadOmits(
    currentBook: SettingBookContext,
    omits: MutableState<List<SettingOmitItem>>
) {
    getSettings(omits, currentBook)
}
