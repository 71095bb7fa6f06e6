/*
 * Bundles the evaluation form's states, scope and back callback into a no-argument function that
 * forwards all of them to submit.
 */
package cn.valrorio.discover.pages.discover.citywide.evaluation

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

internal class SubmitEvaluationRef(
    private val handler: Boolean,
    private val chengxinDelegate: MutableIntState,
    private val fuwuDelegate: MutableIntState,
    private val kaopuDelegate: MutableIntState,
    private val scope: CoroutineScope,
    private val onBack: () -> Unit,
    private val userId: Long,
    private val order: Map<String, Any?>,
    private val resultDelegate: MutableState<String>,
    private val remarksDelegate: MutableState<String>,
    private val imagesDelegate: MutableState<List<String>>
) : () -> Unit {
    override operator fun invoke() {
        // Arguments are positional, and the three rating delegates share one type, so swapping
        // chengxin, fuwu or kaopu here would still compile but mix up the ratings.
        submit(handler, chengxinDelegate, fuwuDelegate, kaopuDelegate, scope, onBack, userId, order, resultDelegate, remarksDelegate, imagesDelegate)
    }

}
