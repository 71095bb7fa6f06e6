/*
 * Shows a white banner that reports a desktop login session and hides it with a height animation.
 * The shown flag in the state object starts from the pcStatus argument or, if that is null, from
 * storage. It is then updated by later non-null arguments and by "pcOnlineStatus" events. Tapping
 * the banner asks for confirmation. It then logs the session out on a background coroutine, saves
 * false, fires the event so other listeners update, and hides the banner straight away.
 */
package cn.valrorio.book.pages.home.components

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.R
import cn.valrorio.common.components.Icon
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.socketService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * PCOnlineStatus
 *
 * 电脑端登录状态横幅
 *
 */

@Composable
fun rememberPCOnLineStatusState(): PCOnLineStatusState {
  // The state is remembered, so its initialized flag and current status survive recomposition and
  // the storage read runs once per remembered instance.
  return remember { PCOnLineStatusState() }
}

@Composable
fun PCOnLineStatus(
  pcStatus: Boolean? = null,
  state: PCOnLineStatusState = rememberPCOnLineStatusState(),
  modifier: Modifier = Modifier
) {
  displayService.fontScaleLevel.collectAsState()
  val scope = rememberCoroutineScope()

  // Keyed on pcStatus. The first run seeds the status (argument first, storage second). Later runs
  // apply only non-null arguments, so passing null afterwards keeps whatever events or taps have
  // set.
  LaunchedEffect(pcStatus) {
    if (!state.initialized) {
      state.initialized = true
      state.currentPcStatus = pcStatus ?: readPcOnlineStatus()
      return@LaunchedEffect
    }
    if (pcStatus != null) {
      state.currentPcStatus = pcStatus
    }
  }

  DisposableEffect(Unit) {
    // The listener lives as long as this composable is in the composition. Unrecognised payloads
    // leave the current status unchanged because it is passed as the fallback.
    val subscriptionId = EventUtil.on("pcOnlineStatus") { value ->
      state.currentPcStatus = value.asBoolean(state.currentPcStatus)
    }
    onDispose {
      EventUtil.off("pcOnlineStatus", subscriptionId)
    }
  }

  // Expanding to 30dp takes 300ms; collapsing to 0dp takes 200ms.
  val animatedHeight by animateDpAsState(
    targetValue = if (state.currentPcStatus) 30.dp else 0.dp,
    animationSpec = tween(if (state.currentPcStatus) 300 else 200),
    label = "PCOnLineStatusHeight"
  )

  // After the status turns false, the row keeps rendering while the height shrinks and leaves the
  // composition only once it reaches 0dp.
  if (!state.currentPcStatus && animatedHeight <= 0.dp) return

  Row(
    modifier = modifier
      .fillMaxWidth()
      .height(animatedHeight.coerceIn(0.dp, 30.dp))
      .clipToBounds()
      .background(colorResource(R.color.color_FFFFFF))
      .clickable {
        Uni.showModal(
          title = "提示",
          content = "确定退出电脑端登录吗？",
          confirmText = "确定",
          cancelText = "取消"
        ) { res ->
          if (!res.confirm) return@showModal
          // Logout, persistence and the event run off the main thread. Nothing here waits for them
          // or checks their outcome before the toast is shown.
          scope.launch(Dispatchers.IO) {
            socketService.logoutPcSession(userService.getUser().userId)
            StorageUtil.getInstance().put("pcOnlineStatus", false)
            EventUtil.fire("pcOnlineStatus", false)
          }
          // Hiding locally right away starts the collapse animation without waiting for the event
          // round trip.
          state.currentPcStatus = false
          Uni.showSuccessToast("退出成功")
        }
      },
    horizontalArrangement = Arrangement.Start,
    verticalAlignment = Alignment.CenterVertically
  ) {
    Row(
      modifier = Modifier.weight(1f),
      horizontalArrangement = Arrangement.Start,
      verticalAlignment = Alignment.CenterVertically
    ) {
      Image(
        painter = painterResource(R.drawable.pc),
        contentDescription = null,
        modifier = Modifier
          .padding(start = 15.dp, end = 12.5.dp)
          .size(19.dp)
      )
      Text(
        text = "电脑端车商记已登录",
        color = colorResource(R.color.color_272727),
        fontSize = displayService.getFontSize(14f).sp
      )
    }
    Icon(
      symbol = "\ueac3",
      iconSize = 11f,
      iconColor = colorResource(R.color.color_272727),
      modifier = Modifier
        .padding(end = 10.dp)
        .width(11.dp)
    )
  }
}

private fun readPcOnlineStatus(): Boolean {
  // The stored value may not be a Boolean, so it is normalised, with false for anything
  // unrecognised.
  return StorageUtil.getInstance().getSync("pcOnlineStatus", false).asBoolean(false)
}

/**
 * Numbers are truncated first, so 2.7 gives true and 0.5 gives false. Strings are trimmed and
 * lower-cased, so " TRUE " gives true, while "yes" or null returns the default.
 */
private fun Any?.asBoolean(default: Boolean = false): Boolean {
  return when (this) {
    is Boolean -> this
    is Number -> this.toInt() != 0
    is String -> when (this.trim().lowercase()) {
      "true", "1" -> true
      "false", "0" -> false
      else -> default
    }
    else -> default
  }
}
