/*
 * Captures one detail item's navigation inputs in a suspend lambda with a CoroutineScope receiver,
 * so a caller can launch it later. Invoking it passes every captured value on to
 * onDetailClickNavigateTo.
 */
package cn.valrorio.msg.pages.msg.message

import cn.valrorio.msg.pages.msg.message.item.MessageDetailData

import kotlinx.coroutines.CoroutineScope

internal class DetailNavigation(
    private val item: MessageDetailData,
    private val applyRoute: Pair<String, Map<String, Any>>?,
    private val transitionRequestId: Long,
    private val onBeforeNavigate: () -> Unit,
    private val onNavigate: (String, Map<String, Any>?) -> Unit,
    private val onNavigationCancelled: () -> Unit
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The argument order differs from the constructor's: transitionRequestId goes fourth and
        // applyRoute last, so keep these positions matched to onDetailClickNavigateTo's
        // parameters.
        onDetailClickNavigateTo(item, onBeforeNavigate, onNavigate, transitionRequestId, onNavigationCancelled, applyRoute)
    }
}
