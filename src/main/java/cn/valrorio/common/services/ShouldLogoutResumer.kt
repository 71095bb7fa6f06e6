/*
 * Resumes a waiting coroutine with the modal's confirm flag.
 */
package cn.valrorio.common.services

import cn.valrorio.common.utils.UniShowModalResult

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation

private class ShouldLogoutResumer(
  private val continuation: CancellableContinuation<Boolean>
) : (UniShowModalResult) -> Unit {
  override fun invoke(result: UniShowModalResult) {
    // An inactive continuation, whether already cancelled or resumed, is left untouched.
    if (continuation.isActive) continuation.resume(result.confirm)
  }
}
