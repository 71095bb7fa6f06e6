/*
 * Suspends while bluetoothService.disconnectCurrent() runs, and keeps no state of its own.
 */
package cn.valrorio.book.pages.book.car.detection.detection

import cn.valrorio.common.services.bluetoothService

private class DisconnectCurrentAction {
    suspend fun run() {
        bluetoothService.disconnectCurrent()
    }
}
