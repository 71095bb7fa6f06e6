/*
 * Ends the course.types event subscription held under the given id when a Compose disposable
 * effect is disposed.
 */
package cn.valrorio.user.pages.user.course.add

import androidx.compose.runtime.DisposableEffectResult
import cn.valrorio.common.utils.EventUtil

private class SubscriptionDisposer(
    private val subscriptionId: String
) : DisposableEffectResult {
    override fun dispose() {
        EventUtil.off("course.types", subscriptionId)
    }
}
