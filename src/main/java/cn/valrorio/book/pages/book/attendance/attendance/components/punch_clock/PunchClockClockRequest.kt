/*
 * Sends one clock-in to the attendance/clock endpoint with the user, book and location, leaving
 * image and remarks empty.
 */
package cn.valrorio.book.pages.book.attendance.attendance.components.punch_clock

import androidx.compose.runtime.MutableState
import cn.valrorio.core.services.httpManager

/**
 * Reads location.value once, when the request body is built.
 */
internal suspend fun punchClockClockRequest(
    userId: Long,
    bookId: Long,
    location: MutableState<PunchClockLocation>,
): Map<String, Any?> = httpManager.post("attendance/clock", mapOf<String,Any>(
    "userId" to userId,
    "bookId" to bookId,
    "location" to location.value.toRouteMap(),
    "img" to "",
    "remarks" to "",
))
