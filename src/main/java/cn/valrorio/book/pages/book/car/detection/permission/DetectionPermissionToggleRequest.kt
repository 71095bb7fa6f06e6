/*
 * Sends one permission request for a user and a book through the shared HTTP manager and returns
 * the response map.
 */
package cn.valrorio.book.pages.book.car.detection.permission

import cn.valrorio.core.services.httpManager

private class DetectionPermissionToggleRequest(
    private val targetId: Long,
    private val currentBookId: Long,
) {
    suspend fun send(): Map<String, Any> {
        // targetId goes into the body as userId.
        return httpManager.post(
            "accountBook/set/detectSort/permission",
            mapOf("userId" to targetId, "bookId" to currentBookId)
        )
    }
}
