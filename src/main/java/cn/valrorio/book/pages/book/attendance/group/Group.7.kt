package cn.valrorio.book.pages.book.attendance.group

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import cn.valrorio.book.R
import cn.valrorio.common.models.Book
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun handleToggleOut(
  scope: CoroutineScope,
  group: MutableState<Book?>,
  aBook: MutableState<AttendanceGroupData?>,
  groupSetting: MutableState<GroupSettingData>,
  logger: Logger
) {
  if (!canModify(group, aBook)) return
  val next = !groupSetting.value.outSetting.status
  // The setting is flipped locally before the request, and modifySetting receives the
  // already-updated state. The message text follows the new value.
  groupSetting.value = groupSetting.value.copy(outSetting = groupSetting.value.outSetting.copy(status = next))
  scope.launch {
    modifySetting(logger, group, aBook, groupSetting, if (next) "已开启" else "已关闭")
  }
}

private fun handleToggleOutPhoto(
  scope: CoroutineScope,
  group: MutableState<Book?>,
  aBook: MutableState<AttendanceGroupData?>,
  groupSetting: MutableState<GroupSettingData>,
  logger: Logger
) {
  if (!canModify(group, aBook)) return
  val next = !groupSetting.value.outSetting.ifTakephoto
  // Same local flip as the out toggle, but only ifTakephoto changes.
  groupSetting.value = groupSetting.value.copy(outSetting = groupSetting.value.outSetting.copy(ifTakephoto = next))
  scope.launch {
    modifySetting(logger, group, aBook, groupSetting, if (next) "已开启" else "已关闭")
  }
}

private fun handleToggleRemarks(
  scope: CoroutineScope,
  group: MutableState<Book?>,
  aBook: MutableState<AttendanceGroupData?>,
  groupSetting: MutableState<GroupSettingData>,
  logger: Logger
) {
  if (!canModify(group, aBook)) return
  val next = !groupSetting.value.outSetting.ifRemarks
  groupSetting.value = groupSetting.value.copy(outSetting = groupSetting.value.outSetting.copy(ifRemarks = next))
  scope.launch {
    modifySetting(logger, group, aBook, groupSetting, if (next) "已开启" else "已关闭")
  }
}

private fun handleDelete(
  group: MutableState<Book?>,
  aBook: MutableState<AttendanceGroupData?>,
  scope: CoroutineScope,
  logger: Logger,
  onBack: State<() -> Unit>
) {
  if (!canModify(group, aBook)) return
  Uni.showModal(
    title = "提示",
    content = "确定删除该考勤组吗？",
    showCancel = true,
    cancelText = "取消",
    confirmText = "删除",
    onConfirm = {
      if (it.confirm) {
        // canModify was checked before the dialog opened and is not checked again after
        // confirmation.
        scope.launch {
          try {
            BookAPI.deleteAttendance(group.value!!.id)
            // The page is left only after the delete call returns. On failure the error is just
            // logged and the page stays open.
            onBack.value.invoke()
          } catch (e: Exception) {
            logger.e("network", "[attendance]deleteAttendance:${e.stackTraceToString()}")
          }
        }
      }
    }
  )
}

// Clears the pending message once the route transition started by this page has finished.
private fun DisposableEffectScope.subscribeRouteTransition(
  routeTransitionRequestId: MutableLongState,
  message: MutableState<String>,
  pageKey: String,
  scrollState: ScrollState,
  onDisposed: (String, ScrollState) -> Unit
): DisposableEffectResult {
  val subscription = EventUtil.on("main.routeTransition.finished") { payload ->
    val payloadData = payload as? Map<*, *>
    val requestId = payloadData?.get("__routeTransitionRequestId").asLong()
    // Zero means no transition is pending, so only a nonzero id matching this page's own request
    // clears the message. Resetting to zero makes a repeated finished event do nothing.
    if (requestId != 0L && requestId == routeTransitionRequestId.longValue) {
      message.value = ""
      routeTransitionRequestId.longValue = 0L
    }
  }
  // On dispose the listener is removed before this page's key and scroll state are passed to
  // onDisposed.
  return onDispose {
    EventUtil.off(subscription)
    onDisposed(pageKey, scrollState)
  }
}

private fun DisposableEffectScope.subscribeRefresh(
  scope: CoroutineScope,
  refreshSetting: suspend () -> Unit,
  refreshLocation: suspend () -> Unit
): DisposableEffectResult {
  val settingSubscription = EventUtil.on("attendance-refresh-setting") {
    // Each event starts its own coroutine, so events arriving close together can run refreshes at
    // the same time.
    scope.launch { refreshSetting() }
  }
  val locationSubscription = EventUtil.on("refresh-location") {
    scope.launch { refreshLocation() }
  }
  // Both listeners are removed together, so neither refresh runs after the effect leaves
  // composition.
  return onDispose {
    EventUtil.off(settingSubscription)
    EventUtil.off(locationSubscription)
  }
}

@Composable
private fun GroupSpacer(height: Int) {
  Spacer(
    modifier = Modifier
      .fillMaxWidth()
      .height(height.dp)
      .background(colorResource(R.color.color_F0F0F0))
  )
}
