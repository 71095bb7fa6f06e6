/*
 * Cancels the held biometric prompt when invoked, whatever the cause; a null reference does
 * nothing.
 */
package cn.valrorio.common.services

import androidx.biometric.BiometricPrompt

import kotlin.jvm.internal.Ref

private class PromptCancelHandler(
  private val prompt: Ref.ObjectRef<BiometricPrompt?>
) : (Throwable?) -> Unit {
  override fun invoke(cause: Throwable?) {
    prompt.element?.cancelAuthentication()
  }
}
