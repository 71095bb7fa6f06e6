/*
 * Posts the current alarm settings for the bill with the chosen member ids. It returns the
 * response map, or null after logging any failure.
 */
package cn.valrorio.book.pages.book.car.alarm

import androidx.compose.runtime.MutableState
import cn.valrorio.core.services.httpManager

@Suppress("UNCHECKED_CAST")
internal suspend fun saveAlarmResult(
  userId: Long,
  memberIds: List<Long>,
  bill: MutableState<AlarmBillInfo>,
  alarm: MutableState<AlarmData>,
): Map<String, Any?>? {
  // A response that is not a Map fails the cast and is handled the same way as a request error.
  val result = runCatching {
    httpManager.post("bill/set/alarm", mapOf(
      "userId" to userId,
      "billId" to bill.value.billId,
      "status" to alarm.value.status,
      "timer" to alarm.value.timer,
      "period" to alarm.value.period,
      "members" to memberIds,
      "content" to alarm.value.content,
      "imgList" to alarm.value.imgList,
    )) as Map<String, Any?>
  }
  result.exceptionOrNull()?.let { logger.error("[BookCarAlarm] save failed", it.message ?: "") }
  return result.getOrNull()
}
