/*
 * Suspends while passing the personal auth info state and book context to getPersonalAuthInfo,
 * with state placed first.
 */
package cn.valrorio.book.pages.book.contract.setting.setting

import androidx.compose.runtime.MutableState

internal suspend fun loadPersonalAuthInfo(
    currentBook: SettingBookContext,
    personalAuthInfo: MutableState<SettingPersonalAuthInfo>
) {
    getPersonalAuthInfo(personalAuthInfo, currentBook)
}
