/*
 * Produces the permission row's tap handler, which defers to onPermissionTap with the book and
 * navigation State holders.
 */
package cn.valrorio.book.pages.book.contract.setting.setting

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal fun permissionTapAction(
    book: MutableState<SettingBookContext>,
    latestOnNavigate: State<(String, Map<String, Any?>?) -> Unit>
): () -> Unit {
    return { onPermissionTap(book, latestOnNavigate) }
}
