/*
 * Wraps a course-type list as an event callback that passes each received value to
 * applyCourseTypes.
 */
package cn.valrorio.user.pages.user.course.add

import androidx.compose.runtime.snapshots.SnapshotStateList

private class SubscriptionIdCallback(
    private val types: SnapshotStateList<String>
) : (Any?) -> Unit {
    override fun invoke(value: Any?) {
        applyCourseTypes(types, value)
    }
}
