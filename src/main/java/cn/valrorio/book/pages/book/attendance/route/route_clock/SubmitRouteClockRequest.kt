/*
 * Posts a route clock-in for one user and book, sending the current location, images and remarks,
 * and returns the response map.
 */
package cn.valrorio.book.pages.book.attendance.route.route_clock

import androidx.compose.runtime.MutableState

import cn.valrorio.core.services.httpManager

internal class SubmitRouteClockRequest(
    private val userId: Long,
    private val bookId: Long,
    private val locationDelegate: MutableState<RouteClockLocation>,
    private val imgListDelegate: MutableState<List<String>>,
    private val remarksDelegate: MutableState<String>,
) {
    suspend operator fun invoke(): Map<String, Any?> {
        // The states are read when the request is built, and the images are joined with commas, so
        // [a.jpg, b.jpg] is sent as "a.jpg,b.jpg".
        return httpManager.post(
            "attendance/routeClock",
            mapOf(
                "userId" to userId,
                "bookId" to bookId,
                "location" to locationDelegate.value.toRouteMap(),
                "img" to imgListDelegate.value.joinToString(","),
                "remarks" to remarksDelegate.value,
            ),
        )
    }
}
