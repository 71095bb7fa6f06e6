/*
 * Compose effect result that, when its effect leaves composition or restarts on a key change,
 * hands the stored callback map to clearAllCallbacks.
 */
package cn.valrorio.book.pages.book.contract.setting.approval

import androidx.compose.runtime.DisposableEffectResult

internal class ApprovalCallbacksDisposable(
    private val callbackRecords: MutableMap<String, ApprovalCallbackRecord>
) : DisposableEffectResult {
    override fun dispose() {
        clearAllCallbacks(callbackRecords)
    }
}
