/*
 * Undoes a detection screen's setup when its effect leaves composition. Each of seven event
 * listeners is removed by the id it was registered under, the Bluetooth scan stops, and a cleanup
 * task is started.
 */
package cn.valrorio.book.pages.book.car.detection.detection

import androidx.compose.runtime.DisposableEffectResult
import cn.valrorio.common.services.bluetoothService
import cn.valrorio.common.utils.EventUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class DetectionDisposeEffect(
  private val detectionInitId: String,
  private val detectionStatusId: String,
  private val detectionIndexId: String,
  private val detectionPersonId: String,
  private val modifyImgId: String,
  private val bluetoothValueId: String,
  private val detectionShowId: String,
  private val scope: CoroutineScope
) : DisposableEffectResult {
  override fun dispose() {
    EventUtil.off("detection.init", detectionInitId)
    EventUtil.off("detection.status", detectionStatusId)
    EventUtil.off("detection.index", detectionIndexId)
    EventUtil.off("detection.person", detectionPersonId)
    EventUtil.off("detection.modifyImg", modifyImgId)
    EventUtil.off("bluetoothValue", bluetoothValueId)
    EventUtil.off("detection.show", detectionShowId)
    bluetoothService.stopScan()
    // detectionCleanupTask is suspending, so it is launched in the given scope instead of called
    // directly, and dispose returns before it finishes.
    scope.launch {
      detectionCleanupTask()
    }
  }
}
