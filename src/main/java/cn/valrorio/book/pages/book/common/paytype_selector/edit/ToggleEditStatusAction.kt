/*
 * Turns toggling the edit status into a suspend lambda with a CoroutineScope receiver, suitable
 * for launch. It forwards the logger and the shared book, type and canEdit holders to
 * toggleEditStatus, and does not pass the receiver scope on.
 */
package cn.valrorio.book.pages.book.common.paytype_selector.edit

import androidx.compose.runtime.MutableState
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope

private class ToggleEditStatusAction(
  private val logger: Logger,
  private val book: MutableState<PaytypeBookData>,
  private val type: MutableState<String>,
  private val canEdit: MutableState<String>,
) : suspend CoroutineScope.() -> Unit {
  override suspend fun invoke(scope: CoroutineScope) = toggleEditStatus(logger, book, type, canEdit)
}
