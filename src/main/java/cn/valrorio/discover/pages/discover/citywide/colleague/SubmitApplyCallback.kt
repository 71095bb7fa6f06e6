/*
 * Bundles everything submitApply needs so that a caller can hold a plain () -> Unit and trigger
 * the submission later.
 */
package cn.valrorio.discover.pages.discover.citywide.colleague

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class SubmitApplyCallback(
    private val editable: Boolean,
    private val scope: CoroutineScope,
    private val userId: Long,
    private val carState: MutableState<Map<String, Any?>>,
    private val getShopsState: MutableState<Boolean>,
    private val remarksState: MutableState<String>,
    private val onBack: () -> Unit,
) : () -> Unit {
    /**
     * Passes the state holders themselves, not snapshots of their values.
     */
    override fun invoke() {
        submitApply(editable, scope, userId, carState, getShopsState, remarksState, onBack)
    }
}
