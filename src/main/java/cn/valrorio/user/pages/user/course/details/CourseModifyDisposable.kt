/*
 * Removes the "course-modify" event listener registered under the given id when the owning Compose
 * DisposableEffect leaves composition.
 */
package cn.valrorio.user.pages.user.course.details

import androidx.compose.runtime.DisposableEffectResult
import cn.valrorio.common.utils.EventUtil

class CourseModifyDisposable(private val id: String) : DisposableEffectResult {
    override fun dispose() {
        EventUtil.off("course-modify", id)
    }
}
