/*
 * Posts a request to clear the detection info of the bill held in state, and returns the response
 * map; detectionApi receives the flag and both endpoint paths to build the URL.
 */
package cn.valrorio.book.pages.book.car.detection.detection

import androidx.compose.runtime.MutableState
import cn.valrorio.book.pages.book.car.detection.detectionApi
import cn.valrorio.core.services.httpManager
import cn.valrorio.book.pages.book.car.detection.currentUserId

suspend fun clearDetectionInfo(
  isZhongyunchuang: Boolean,
  state: MutableState<DetectionPageState>
): Map<String, Any> {
  return httpManager.post(
    detectionApi(isZhongyunchuang, "bill/clears/detectionInfo", "zhongyunchuang/clears/detectionInfo"),
    mapOf(
      "userId" to currentUserId(),
      "bookId" to state.value.book.bookId,
      "billId" to state.value.billId,
    ),
  )
}
