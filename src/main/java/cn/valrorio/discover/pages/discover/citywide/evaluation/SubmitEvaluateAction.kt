/*
 * Builds the evaluation request from the current form state and sends it to the citywide service,
 * returning the service's result unchanged. SubmitTask runs it on the IO dispatcher and turns that
 * result into toasts.
 */
package cn.valrorio.discover.pages.discover.citywide.evaluation

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import cn.valrorio.discover.pages.discover.citywide.common.cwLong
import cn.valrorio.discover.services.CitywideActionResult
import cn.valrorio.discover.services.citywideService

import kotlinx.coroutines.CoroutineScope

internal class SubmitEvaluateAction(
    private val userId: Long,
    private val order: Map<String, Any?>,
    private val resultDelegate: MutableState<String>,
    private val kaopuDelegate: MutableIntState,
    private val chengxinDelegate: MutableIntState,
    private val fuwuDelegate: MutableIntState,
    private val remarksDelegate: MutableState<String>,
    private val imagesDelegate: MutableState<List<String>>
) : suspend CoroutineScope.() -> CitywideActionResult {
    override suspend operator fun invoke(scope: CoroutineScope): CitywideActionResult {
        // State values are read once, when the call starts, so edits made after that do not reach
        // this request.
        val kaopu = kaopuDelegate.intValue
        val chengxin = chengxinDelegate.intValue
        val fuwu = fuwuDelegate.intValue
        // Remarks are trimmed of surrounding whitespace, and orderId is taken from the order map
        // through cwLong.
        val params = mapOf(
            "userId" to userId,
            "orderId" to order.cwLong("orderId"),
            "result" to resultDelegate.value,
            "kaopu" to kaopu,
            "chengxin" to chengxin,
            "fuwu" to fuwu,
            "remarks" to remarksDelegate.value.trim(),
            "imgList" to imagesDelegate.value
        )
        return citywideService.submitEvaluate(params)
    }

}
