/*
 * Callback object that resumes a waiting modal coroutine with the chosen result, ignoring results
 * that arrive after it completed or was cancelled.
 */
package cn.valrorio.user.services

import cn.valrorio.common.utils.UniShowModalResult

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation

internal class ShowModalResultCallback(
    private val continuation: CancellableContinuation<UniShowModalResult>,
) : (UniShowModalResult) -> Unit {
    override fun invoke(result: UniShowModalResult) {
        if (continuation.isActive) {
            continuation.resume(result)
        }
    }
}
