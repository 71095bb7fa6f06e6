/*
 * Cancels a pending permission wait by clearing the service's stored continuation, then resuming
 * the suspended caller with false.
 */
package cn.valrorio.common.services

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class BluetoothPermissionCancelHandler(
    private val bluetoothService: BluetoothService,
    private val continuation: Continuation<Boolean>
) : () -> Unit {
    override fun invoke() {
        bluetoothService.permissionContinuation = null
        continuation.resume(false)
    }
}
