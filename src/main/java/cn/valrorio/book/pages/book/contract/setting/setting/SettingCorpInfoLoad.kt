/*
 * Suspends while forwarding the corp info state and book context to getCorpInfo, always with false
 * as the third argument.
 */
package cn.valrorio.book.pages.book.contract.setting.setting

import androidx.compose.runtime.MutableState

internal suspend fun loadCorpInfo(
    currentBook: SettingBookContext,
    corpInfo: MutableState<SettingCorpAuthInfo>
) {
    getCorpInfo(corpInfo, currentBook, false)
}
