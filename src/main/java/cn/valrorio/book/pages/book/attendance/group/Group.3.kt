package cn.valrorio.book.pages.book.attendance.group

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.withFrameNanos
import cn.valrorio.book.pages.book.attendance.AttendanceTabState
import cn.valrorio.common.models.Book
import cn.valrorio.common.services.bookManagerService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// No-op defaults for the page's callbacks.
private fun unitAction() = Unit

private fun ignoreEntry(route: String, params: Map<String, Any?>) = Unit

private fun bookOf(state: MutableState<Book>): Book = state.value

private fun groupOf(state: MutableState<AttendanceGroupData>): AttendanceGroupData = state.value

private fun managerItemsOf(state: MutableState<List<AttendanceManagerItem>>): List<AttendanceManagerItem> = state.value

private fun memberItemsOf(state: MutableState<List<AttendanceMemberItem>>): List<AttendanceMemberItem> = state.value

private fun settingOf(state: MutableState<GroupSettingData>): GroupSettingData = state.value

private fun textOf(state: MutableState<String>): String = state.value

private fun requestIdOf(state: MutableLongState): Long = state.longValue

private fun navigateFromRow(
  cacheKey: String,
  scrollState: ScrollState,
  scope: CoroutineScope,
  requestIdState: MutableLongState,
  pendingRoute: MutableState<String>,
  latestOnNavigate: State<(String, Map<String, Any?>) -> Unit>,
  route: String,
  routeParams: Map<String, Any?>
) {
  // A navigation is already in progress.
  if (requestIdOf(requestIdState) != 0L) return
  // Store the current scroll offset under cacheKey before leaving so it can be restored on return.
  AttendanceGroupScrollCache.update(cacheKey, scrollState.value)
  val requestId = System.nanoTime()
  setText(pendingRoute, route)
  // A nonzero id blocks further row taps until the state is reset to 0.
  setRequestId(requestIdState, requestId)
  scope.launch {
    // Let two frames pass before navigating.
    withFrameNanos { }
    withFrameNanos { }
    // Skip if a newer request replaced this one.
    if (requestIdOf(requestIdState) != requestId) return@launch
    // The request id is passed along so the destination can match this transition.
    navigateAction(latestOnNavigate)(route, routeParams + ("__routeTransitionRequestId" to requestId))
  }
}

private fun syncAppState(book: MutableState<Book>) {
  setBook(book, bookManagerService.book.copy())
}

private fun isRoot(book: MutableState<Book>): Boolean = bookOf(book).bookRole == "管理员"

private fun canModify(
  book: MutableState<Book>,
  group: MutableState<AttendanceGroupData>
): Boolean {
  // Admins of the book or managers of this group may edit; anyone else gets a toast and false.
  if (isRoot(book) || groupOf(group).manager) return true
  Uni.showToast("仅当前考勤组管理员可修改")
  return false
}

private fun validParams(
  book: MutableState<Book>,
  group: MutableState<AttendanceGroupData>
): Boolean {
  return userService.user.userId > 0L && bookOf(book).bookId > 0L && groupOf(group).groupId > 0L
}

private fun emitRefreshSetting() {
  EventUtil.fire("attendance-refresh-setting", mapOf("source" to "attendance_group"))
}

private fun emitRefreshLocation() {
  EventUtil.fire("refresh-location", mapOf("source" to "attendance_group"))
}

private fun backToAttendanceSetting(
  book: MutableState<Book>,
  onBack: State<() -> Unit>
) {
  // Fall back to the service's current book when this page's book id is not positive.
  val bookId = bookOf(book).bookId.takeIf { it > 0L } ?: bookManagerService.book.bookId
  AttendanceTabState.write(bookId, 3)
  EventUtil.fire("attendance-tab", mapOf("index" to 3, "value" to 3))
  backAction(onBack)()
}

private fun weekText(setting: MutableState<GroupSettingData>): String {
  val days = settingOf(setting).group.workTime.week
  // For days ["A", "B"] this yields "每周A、B"; no days yields an empty string.
  return if (days.isEmpty()) "" else "每周" + days.joinToString("、")
}

private fun addressListText(setting: MutableState<GroupSettingData>): String {
  val addressList = settingOf(setting).group.addressList
  // An empty address list and a single untitled address both read "未设置".
  val first = addressList.firstOrNull() ?: return "未设置"
  val name = first.location.title
  return when {
    addressList.size == 1 && name.isNotBlank() -> name
    addressList.size == 1 -> "未设置"
    else -> name + "等" + addressList.size + "个地点"
  }
}

private suspend fun getSetting(
  book: MutableState<Book>,
  group: MutableState<AttendanceGroupData>,
  setting: MutableState<GroupSettingData>,
  logger: Logger
) {
  // Skip the request when the user, book or group id is not positive.
  if (!validParams(book, group)) return
  try {
    val res = withContext(Dispatchers.IO) {
      httpManager.post(
        "attendance/get/setting",
        mapOf(
          "userId" to userService.user.userId,
          "bookId" to bookOf(book).bookId,
          "groupId" to groupOf(group).groupId
        )
      )
    }
    if (responseCode(res) == 200) {
      val next = toGroupSettingData(unwrapData(res["data"]), groupOf(group).groupId)
      setSetting(setting, next)
      // Only fill a blank local group name and never overwrite an existing one.
      if (groupOf(group).name.isBlank() && next.group.name.isNotBlank()) {
        setGroup(group, groupOf(group).copy(name = next.group.name))
      }
    }
  } catch (t: Throwable) {
    // On failure the previous setting stays in place.
    logger.error("[AttendanceGroup] attendance/get/setting error", t.message ?: "")
  }
}
