/*
 * Wraps onCorpAuthTap in a no-argument lambda for the corp auth row, capturing the caller's
 * coroutine scope along with the book and navigation State holders.
 */
package cn.valrorio.book.pages.book.contract.setting.setting

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope

internal fun corpAuthTapAction(
    scope: CoroutineScope,
    book: MutableState<SettingBookContext>,
    latestOnNavigate: State<(String, Map<String, Any?>?) -> Unit>
): () -> Unit {
    return { onCorpAuthTap(scope, book, latestOnNavigate) }
}
