/*
 * Wraps openEvaluation in a no-argument callback that captures the order, navigation, handler flag
 * and both delegates, so the call runs only when the callback is invoked.
 */
package cn.valrorio.discover.pages.discover.citywide.order

import androidx.compose.runtime.MutableState

internal fun openEvaluationAction(
    orderModel: Map<String, Any?>,
    onNavigate: (String, Map<String, Any?>) -> Unit,
    isHandler: Boolean,
    orderDelegate: MutableState<Map<String, Any?>?>,
    carDelegate: MutableState<Map<String, Any?>?>,
): () -> Unit = { openEvaluation(orderModel, onNavigate, isHandler, orderDelegate, carDelegate) }
