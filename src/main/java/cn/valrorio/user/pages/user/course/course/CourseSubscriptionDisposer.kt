/*
 * Unregisters the course-modify and route-transition-finished event handlers when a Compose
 * disposable effect leaves composition.
 */
package cn.valrorio.user.pages.user.course.course

import androidx.compose.runtime.DisposableEffectResult
import cn.valrorio.common.utils.EventUtil

class CourseSubscriptionDisposer(
    private val courseModifySubscription: String,
    private val routeTransitionSubscription: String
) : DisposableEffectResult {
    /**
     * Each stored id is passed with its own event name, so the two must not be swapped.
     */
    override fun dispose() {
        EventUtil.off("course-modify", courseModifySubscription)
        EventUtil.off("main.routeTransition.finished", routeTransitionSubscription)
    }
}
