/*
 * Adapts a custom action into a no-argument callback, forwarding the captured scope, book id, auth
 * state, selected department, logger and navigation holder to onCustom.
 */
package cn.valrorio.book.pages.book.common.department

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import cn.valrorio.core.utils.Logger

import kotlinx.coroutines.CoroutineScope

private class OnCustomAction(
    private val scope: CoroutineScope,
    private val bookId: MutableState<Long>,
    private val bookAuth: MutableState<DepartmentBookAuth?>,
    private val selectedDepartment: MutableState<String?>,
    private val logger: Logger,
    private val latestOnNavigate: State<(String, Map<String, Any?>?) -> Unit>,
) : () -> Unit {
    override fun invoke() {
        onCustom(
            scope = scope,
            bookId = bookId,
            bookAuth = bookAuth,
            selectedDepartment = selectedDepartment,
            logger = logger,
            latestOnNavigate = latestOnNavigate,
        )
    }
}
