/*
 * Converts the request with toMap, posts it to the askoff apply endpoint and returns the untyped
 * response map.
 */
package cn.valrorio.book.pages.book.attendance.askoff.askoff.components.askoff

import cn.valrorio.core.services.httpManager

internal suspend fun postAskoffApply(request: AttendanceApplyAskoffRequest): Map<String, Any?> {
    return httpManager.post("attendance/apply/askoff", request.toMap())
}
