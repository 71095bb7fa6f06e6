package cn.valrorio.discover.pages.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.services.getSystemService
import cn.valrorio.common.services.getUserService
import cn.valrorio.core.services.getConfigService
import cn.valrorio.discover.services.getCitywideService
import cn.valrorio.discover.services.NewCarData
import cn.valrorio.discover.services.getWholesaleService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun runDiscoverCellAction(action: () -> Unit) {
  action()
}

@Composable
private fun BadgeText(count: Int, modifier: Modifier = Modifier) {
  // Counts above 99 show as "99+".
  val text = if (count > 99) "99+" else count.toString()
  // <10 圆形，≥10 胶囊形。
  Box(
    modifier =
      modifier
        .height(19.dp)
        .then(if (count < 10) Modifier.width(19.dp) else Modifier.padding(horizontal = 3.dp))
        .clip(RoundedCornerShape(9.5.dp))
        .background(Color.Red)
        .padding(horizontal = if (count < 10) 0.dp else 3.dp),
    contentAlignment = Alignment.Center,
  ) {
    Text(
      text,
      color = Color.White,
      fontSize = getDisplayService().getFontSize(11f).sp,
      fontWeight = FontWeight.Bold,
      lineHeight = 11.sp,
    )
  }
}

private fun DiscoverPageState.reloadDiscover(scope: CoroutineScope) {
  // 刷新期间忽略重复触发。
  if (loading) return
  // The flag is set before launching, so a second call made before the coroutine runs is still
  // ignored. The finally block clears it even if config or network calls throw; otherwise reloads
  // would stay blocked.
  loading = true
  scope.launch {
    try {
      getConfigService().initConfig()
    config = readDiscoverConfig()
    lastCar = loadLastCar()
      refreshDiscoverData()
    } finally {
      loading = false
    }
  }
}

private suspend fun DiscoverPageState.refreshDiscoverData() {
  val userId = getUserService().getRuntimeUserId()
  // Without a runtime user id above zero, the data refresh and both log reports are skipped.
  if (userId <= 0L) return
  val wholesale = getWholesaleService().getNewCar(userId)
  val citywide = getCitywideService().getNewCar(userId)
  pendingCount = getCitywideService().getPendingOrdersCount(userId)
  pendingCount2 = getWholesaleService().getPendingOrdersCount(userId)
  // The "2" fields hold wholesale data and the plain fields hold citywide data. A null result
  // becomes an empty NewCarData.
  newCar2 = wholesale ?: NewCarData()
  newCar = citywide ?: NewCarData()
  // 上报访问日志，记录首次加载发现页
  if (pageId == 0) {
    // The visit is recorded only while pageId is 0. Later refreshes only send the behavior log.
    pageId = getSystemService().visitPage(51)
  }
  getSystemService().reportBehaviorLog("查看", "发现")
}
