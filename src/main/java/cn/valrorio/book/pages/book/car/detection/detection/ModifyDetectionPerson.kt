/*
 * Sets the person for the bill's detection, and returns the response map. The body holds the user,
 * book and bill ids, the person's userId as pid, and the person's name; the portrait is not sent.
 */
package cn.valrorio.book.pages.book.car.detection.detection

import androidx.compose.runtime.MutableState
import cn.valrorio.book.pages.book.car.detection.detectionApi
import cn.valrorio.core.services.httpManager
import cn.valrorio.book.pages.book.car.detection.currentUserId

suspend fun modifyDetectionPerson(
  isZhongyunchuang: Boolean,
  person: DetectionPerson,
  state: MutableState<DetectionPageState>
): Map<String, Any> {
  return httpManager.post(
    detectionApi(isZhongyunchuang, "bill/modify/detectionPerson", "zhongyunchuang/modify/detectionPerson"),
    mapOf(
      "userId" to currentUserId(),
      "bookId" to state.value.book.bookId,
      "billId" to state.value.billId,
      "pid" to person.userId,
      "name" to person.name,
    ),
  )
}
