/*
 * Packages the evaluation submit inputs into a no-argument function object, so a caller can hold
 * one callable instead of sixteen values. When invoked, it passes every captured value to submit
 * under the same parameter name. The form fields are passed as MutableState holders rather than
 * their values, so submit can read whatever they hold at the moment of the call.
 */
package cn.valrorio.discover.pages.discover.wholesale.evaluation

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

private class EvaluationSubmitAction(
    private val handler: Boolean,
    private val result: MutableState<String>,
    private val solutionType: MutableState<String>,
    private val terminationReason: MutableState<String>,
    private val kaopu: MutableIntState,
    private val chengxin: MutableIntState,
    private val fuwu: MutableIntState,
    private val remarks: MutableState<String>,
    private val scope: CoroutineScope,
    private val original: Map<String, Any?>,
    private val onBack: () -> Unit,
    private val order: Map<String, Any?>,
    private val userId: Long,
    private val reasonImages: MutableState<List<String>>,
    private val images: MutableState<List<String>>,
    private val cryptonym: MutableState<Boolean>
) : () -> Unit {
    /**
     * Takes no arguments, so submit gets exactly the values captured at construction.
     */
    override fun invoke() {
        submit(
            handler = handler,
            result = result,
            solutionType = solutionType,
            terminationReason = terminationReason,
            kaopu = kaopu,
            chengxin = chengxin,
            fuwu = fuwu,
            remarks = remarks,
            scope = scope,
            original = original,
            onBack = onBack,
            order = order,
            userId = userId,
            reasonImages = reasonImages,
            images = images,
            cryptonym = cryptonym,
        )
    }
}
