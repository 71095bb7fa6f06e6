/*
 * Builds the patch clock request body from the page's state values at call time and posts it to
 * attendance/patch/clock, returning the response map.
 */
package cn.valrorio.book.pages.book.attendance.patch_clock

import androidx.compose.runtime.MutableState

import cn.valrorio.core.services.httpManager

/**
 * The subject is sent as 重打 only when the page subject is exactly 申请重打, and as 补卡 otherwise.
 * Images are comma-joined, so a list of a and b sends "a,b" and an empty list sends an empty
 * string.
 */
private suspend fun requestPatchClockResponse(userId: Long, bookId: Long, subjectState: MutableState<String>, recordsState: MutableState<PatchClockRecords>, patchTypeState: MutableState<String>, locationState: MutableState<PatchClockLocation?>, imgListState: MutableState<List<String>>, remarksState: MutableState<String>): Map<String, Any?> =
      httpManager.post(
          "attendance/patch/clock",
          mapOf(
              "subject" to if (subjectState.value == "申请重打") "重打" else "补卡",
              "date" to recordsState.value.date,
              "type" to patchTypeState.value,
              "userId" to userId,
              "bookId" to bookId,
              "location" to locationState.value.toRouteMap(),
              "img" to imgListState.value.joinToString(","),
              "remarks" to remarksState.value
          )
      )
