/*
 * Unsubscribes one listener, identified by its stored id, from the report-generate event when a
 * Compose effect is disposed.
 */
package cn.valrorio.book.pages.book.car.detection.detection_report

import androidx.compose.runtime.DisposableEffectResult
import cn.valrorio.common.utils.EventUtil

class ReportGenerateIdDisposable(private val reportGenerateId: String) : DisposableEffectResult {
    override fun dispose() {
        EventUtil.off("report-generate", reportGenerateId)
    }
}
