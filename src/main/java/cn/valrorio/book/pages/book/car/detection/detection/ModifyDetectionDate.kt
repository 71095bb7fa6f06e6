/*
 * Sends a new detection date for the bill held in state, and returns the response map; the date
 * string goes into the body as given, with the user, book and bill ids.
 */
package cn.valrorio.book.pages.book.car.detection.detection

import androidx.compose.runtime.MutableState
import cn.valrorio.book.pages.book.car.detection.detectionApi
import cn.valrorio.core.services.httpManager
import cn.valrorio.book.pages.book.car.detection.currentUserId

suspend fun modifyDetectionDate(
  isZhongyunchuang: Boolean,
  date: String,
  state: MutableState<DetectionPageState>
): Map<String, Any> {
  return httpManager.post(
    detectionApi(isZhongyunchuang, "bill/modify/detectionDate", "zhongyunchuang/modify/detectionDate"),
    mapOf(
      "userId" to currentUserId(),
      "bookId" to state.value.book.bookId,
      "billId" to state.value.billId,
      "date" to date,
    ),
  )
}
