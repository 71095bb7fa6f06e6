/*
 * Wraps onPersonalAuthTap in a no-argument lambda for the personal auth row, capturing the
 * personal auth, book and navigation State holders by reference.
 */
package cn.valrorio.book.pages.book.contract.setting.setting

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal fun personalAuthTapAction(
    personalAuthInfo: MutableState<SettingPersonalAuthInfo>,
    book: MutableState<SettingBookContext>,
    latestOnNavigate: State<(String, Map<String, Any?>?) -> Unit>
): () -> Unit {
    return { onPersonalAuthTap(personalAuthInfo, book, latestOnNavigate) }
}
