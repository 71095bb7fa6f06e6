/*
 * Callback that resumes the suspended permission request's coroutine with whatever granted flag it
 * receives.
 */
package cn.valrorio.common.services

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class BluetoothPermissionResumer(
    private val continuation: Continuation<Boolean>
) : (Boolean) -> Unit {
    override fun invoke(granted: Boolean) {
        continuation.resume(granted)
    }
}
