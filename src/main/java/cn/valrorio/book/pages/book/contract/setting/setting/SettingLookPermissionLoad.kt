/*
 * Suspends while handing the looker list state and book context to getLookPermission, with state
 * first.
 */
package cn.valrorio.book.pages.book.contract.setting.setting

import androidx.compose.runtime.MutableState

suspend fun loadLookPermission(
    currentBook: SettingBookContext,
    looker: MutableState<List<String>>
) {
    getLookPermission(looker, currentBook)
}
