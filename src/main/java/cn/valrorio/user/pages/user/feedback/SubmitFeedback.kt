/*
 * Posts the current user's feedback text and images to the feedback/apply endpoint and returns the
 * parsed response as a map.
 */
package cn.valrorio.user.pages.user.feedback

import androidx.compose.runtime.snapshots.SnapshotStateList
import cn.valrorio.common.services.userService
import cn.valrorio.core.services.httpManager
import cn.valrorio.user.pages.user.jsonArrayString

/**
 * imgList is copied to a plain list and then serialized into a single JSON array string field.
 */
internal suspend fun submitFeedback(feedbackContent: String, imgList: SnapshotStateList<String>): Map<String, Any> = httpManager.post(
    "feedback/apply?",
    mapOf(
        "userId" to userService.user.userId,
        "content" to feedbackContent,
        "imgList" to jsonArrayString(imgList.toList())
    )
)
