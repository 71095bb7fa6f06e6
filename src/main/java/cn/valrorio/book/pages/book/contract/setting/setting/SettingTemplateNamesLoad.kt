/*
 * Suspends while forwarding the template names state and book context to getTemplateNames, with
 * state first.
 */
package cn.valrorio.book.pages.book.contract.setting.setting

import androidx.compose.runtime.MutableState

suspend fun loadTemplateNames(
    currentBook: SettingBookContext,
    names: MutableState<SettingTemplateNames>
) {
    getTemplateNames(names, currentBook)
}
