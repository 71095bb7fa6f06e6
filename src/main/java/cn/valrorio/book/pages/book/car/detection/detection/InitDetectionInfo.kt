/*
 * Fetches the detection info for the bill held in state, and returns the response map; it posts
 * the user, book and bill ids with getAll set to true.
 */
package cn.valrorio.book.pages.book.car.detection.detection

import androidx.compose.runtime.MutableState
import cn.valrorio.book.pages.book.car.detection.detectionApi
import cn.valrorio.core.services.httpManager
import cn.valrorio.book.pages.book.car.detection.currentUserId

suspend fun initDetectionInfo(
  isZhongyunchuang: Boolean,
  state: MutableState<DetectionPageState>
): Map<String, Any> {
  return httpManager.post(
    detectionApi(isZhongyunchuang, "bill/get/detectionInfo", "zhongyunchuang/get/detectionInfo"),
    mapOf(
      "userId" to currentUserId(),
      "bookId" to state.value.book.bookId,
      "billId" to state.value.billId,
      "getAll" to true,
    ),
  )
}
