/*
 * Compose effect cleanup that unregisters the detection-report.person listener for the given id
 * when the effect leaves composition or restarts.
 */
package cn.valrorio.book.pages.book.car.detection.detection_report.report.report

import androidx.compose.runtime.DisposableEffectResult
import cn.valrorio.common.utils.EventUtil

internal class PersonEventDisposable(
    private val personEventId: String,
) : DisposableEffectResult {
    override fun dispose() {
        EventUtil.off("detection-report.person", personEventId)
    }
}
