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
  // The response is cast to a map, so a non-map reply also fails here.
  val result = runCatching {
    httpManager.post("bill/set/alarm", mapOf(
      "userId" to userId,
      "billId" to billState(bill).billId,
      "status" to alarmState(alarm).status,
      "timer" to alarmState(alarm).timer,
      "period" to alarmState(alarm).period,
      "members" to memberIds,
      "content" to alarmState(alarm).content,
      "imgList" to alarmState(alarm).imgList,
    )) as Map<String, Any?>
  }
  // Errors are logged and swallowed; callers receive null for any failed or non-map response.
  result.exceptionOrNull()?.let { logger.error("[BookCarAlarm] save failed", it.message ?: "") }
  return result.getOrNull()
}
