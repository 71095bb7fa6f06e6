/*
 * Posts an out-clock record to the attendance/clock endpoint, reading the location, image list and
 * remarks states at call time.
 */
package cn.valrorio.book.pages.book.attendance.out_clock

import androidx.compose.runtime.MutableState

import cn.valrorio.core.services.httpManager

/**
 * Images are sent as one comma-joined string, so a list of a.jpg and b.jpg becomes a.jpg,b.jpg.
 */
suspend fun submitOutClock(
    userId: Long,
    bookId: Long,
    location: MutableState<OutClockLocation>,
    imgList: MutableState<List<String>>,
    remarks: MutableState<String>
) = httpManager.post(
    "attendance/clock",
    mapOf(
        "userId" to userId,
        "bookId" to bookId,
        "location" to location.value.toRouteMap(),
        "img" to imgList.value.joinToString(","),
        "remarks" to remarks.value
    )
)
