/*
 * Wraps onContractTap in a no-argument lambda for the contract row, carrying the omit list, book
 * state and navigation State holder by reference.
 */
package cn.valrorio.book.pages.book.contract.setting.setting

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal fun contractTapAction(
    omits: MutableState<List<SettingOmitItem>>,
    book: MutableState<SettingBookContext>,
    latestOnNavigate: State<(String, Map<String, Any?>?) -> Unit>
): () -> Unit {
    return { onContractTap(omits, book, latestOnNavigate) }
}
