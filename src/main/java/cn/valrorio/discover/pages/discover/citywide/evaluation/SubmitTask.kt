/*
 * Runs the evaluation submit on the IO dispatcher behind a loading dialog. It then reports the
 * outcome on the calling context with a toast and, on success, calls the back callback.
 */
package cn.valrorio.discover.pages.discover.citywide.evaluation

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import cn.valrorio.common.utils.Uni

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class SubmitTask(
    private val onBack: () -> Unit,
    private val userId: Long,
    private val order: Map<String, Any?>,
    private val resultDelegate: MutableState<String>,
    private val kaopuDelegate: MutableIntState,
    private val chengxinDelegate: MutableIntState,
    private val fuwuDelegate: MutableIntState,
    private val remarksDelegate: MutableState<String>,
    private val imagesDelegate: MutableState<List<String>>
) : suspend CoroutineScope.() -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        Uni.showLoading("请稍候...")
        // SubmitEvaluateAction receives the delegates rather than their values, so it reads the
        // ratings, remarks and images only when it runs.
        val result = withContext(Dispatchers.IO, SubmitEvaluateAction(userId, order, resultDelegate, kaopuDelegate, chengxinDelegate, fuwuDelegate, remarksDelegate, imagesDelegate))
        Uni.hideLoading()
        if (result.success) {
            Uni.showSuccessToast("已完成操作")
            // onBack is called only after a successful result; on failure the service's message is
            // shown instead.
            onBack()
        } else Uni.showFailToast(result.message)
    }

}
