/*
 * Unsubscribes the detection-report update listener when its Compose effect is disposed, using the
 * subscription id captured at creation.
 */
package cn.valrorio.discover.pages.discover.wholesale.wholesale_info

import androidx.compose.runtime.DisposableEffectResult
import cn.valrorio.common.utils.EventUtil

internal class DetectionSubscriptionDisposer(private val detectionSubscriptionId: String?) :
    DisposableEffectResult {
    override fun dispose() {
        EventUtil.off("car-create.updateDetectionReport", detectionSubscriptionId)
    }
}
