/*
 * Renders the promotion ranking screen: a nav bar, a header row with a period picker and column
 * titles, a scrolling list of ranking rows, and a single-select dialog layered on top. Page data
 * lives in a remembered RanklistPageState; the launched effect passes the navigation params to
 * initPage, and the header titles are derived from state.type by titleImage2 and titleImage3.
 * Tapping the picker cell opens SelectSingle through its controller with the current type and
 * RANK_TYPE_LIST. Confirming a choice launches selectTypeAndLoad in the page's coroutine scope.
 * Tapping a row navigates to the details route with that row's userId and nickname. The asText and
 * asLong extensions turn loosely typed values into text or Long with fallbacks.
 */
package cn.valrorio.shop.pages.shop.popularize.statistics.ranklist

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.SelectSingle
import cn.valrorio.common.components.SelectSingleController
import cn.valrorio.common.components.SelectSingleOpenParams
import cn.valrorio.common.components.Icon
import cn.valrorio.common.components.customKeyboardPan
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.utils.Uni
import cn.valrorio.shop.R as CR
import cn.valrorio.shop.services.PopularizeRanklistItem

import kotlinx.coroutines.launch

/** 统计详情页路由，点击榜单行时跳转。 */
private const val STATISTICS_DETAILS_ROUTE = "pages/shop/popularize/statistics/statistics/statistics"

/**
 * Every parameter has a default, so the page can be composed with no arguments; the default
 * navigation and back callbacks do nothing.
 */
@Composable
fun ShopPopularizeStatisticsRanklistPage(
  params: Map<String, Any> = emptyMap(),
  onBack: () -> Unit = {},
  onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> },
) {
  // The state object is created once per composition and survives recomposition. Because remember
  // is used rather than rememberSaveable, it is rebuilt after the page leaves composition or after
  // a configuration change.
  val state = remember { RanklistPageState() }
  // Coroutines launched from this scope are cancelled when the page leaves composition, so a
  // pending selectTypeAndLoad is dropped if the user navigates away.
  val scope = rememberCoroutineScope()
  // One controller instance is shared by the header's onTypeClick, which opens the dialog, and by
  // SelectSingle below, which renders it.
  val selectController = remember { SelectSingleController() }
  // Keys are compared by equality, so initPage runs again only when params changes in content; a
  // new map with the same entries does not restart it. A running call is cancelled before the
  // effect restarts.
  LaunchedEffect(params) {
    state.initPage(params)
  }
  DisposableEffect(Unit) { onDispose {} }
  // The Box stacks the page Column and SelectSingle, so the dialog draws over the list instead of
  // taking layout space.
  Box(
    modifier = Modifier
      .customKeyboardPan()
      .fillMaxSize()
      .background(colorResource(CR.color.color_FFFFFF)),
  ) {
    Column(
      modifier = Modifier.fillMaxSize().background(colorResource(CR.color.color_FFFFFF)),
      horizontalAlignment = Alignment.CenterHorizontally,
    ) {
      // The back action hides any loading indicator first and only then calls onBack.
      NavBar(
        title = "推广排行榜",
        titleColor = colorResource(CR.color.color_FFFFFF),
        navBackgroundColor = colorResource(CR.color.color_333333),
        backIconColor = colorResource(CR.color.color_FFFFFF),
        onBackClick = { Uni.hideLoading(); onBack() },
      )
      // 表头：排名类型选择 + 各列标题
      RanklistHeader(
        type = state.type,
        titleImage2 = titleImage2(state),
        titleImage3 = titleImage3(state),
        onTypeClick = {
          selectController.open(
            SelectSingleOpenParams(
              value = state.type,
              tip = "选择排名",
              options = RANK_TYPE_LIST,
            ),
          )
        },
      )
      // Both branches take weight(1f), so the list area fills the height left under the nav bar
      // and header whether or not rows are shown.
      if (state.canShowRanklist()) {
        // verticalScroll on a plain Column composes every row at once, with no lazy recycling, so
        // cost grows with the length of state.list.
        Column(
          modifier = Modifier
            .fillMaxWidth()
            .weight(1f)
            .verticalScroll(rememberScrollState())
            .background(colorResource(CR.color.color_FFFFFF)),
          horizontalAlignment = Alignment.CenterHorizontally,
        ) {
          // index is the position in the list, not item.rank; it only decides the accent colour in
          // RanklistRow, while the label shows item.rank.
          state.list.forEachIndexed { index, item ->
            RanklistRow(item = item, index = index, onClick = {
              onNavigate(
                STATISTICS_DETAILS_ROUTE,
                mapOf("userId" to item.userId, "nickname" to item.nickname),
              )
            })
          }
        }
      } else {
        // 榜单不可显示时保留占位区域，不渲染行
        Box(
          modifier = Modifier
            .fillMaxWidth()
            .weight(1f)
            .background(colorResource(CR.color.color_FFFFFF)),
        )
      }
    }
    // 选择结果为空标签时退回使用 value，并写回页面的榜单类型
    SelectSingle(
      controller = selectController,
      onConfirm = { result ->
        val picked = result.label.ifBlank { result.value }
        scope.launch { selectTypeAndLoad(state, picked) }
      },
    )
  }
}

/** 榜单类型选项 */
internal val RANK_TYPE_LIST: List<String> = listOf("今日", "本周", "本月")

/** 顶部表头行：排名类型选择 + 微信成员 + 两个随类型切换的标题 */
@Composable
private fun RanklistHeader(
  type: String,
  titleImage2: String,
  titleImage3: String,
  onTypeClick: () -> Unit,
) {
  // The header spans 94.67% of the width and holds four equally weighted cells plus a fixed
  // trailing spacer.
  Row(
    modifier = Modifier
      .fillMaxWidth(fraction = 0.9467f)
      .height(50.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // The label joins the current type with the suffix, so a type of "本周" reads "本周排名".
    HeaderPickerCell(label = type + "排名", onClick = onTypeClick, modifier = Modifier.weight(1f))
    HeaderTextCell(text = "微信成员", modifier = Modifier.weight(1f))
    HeaderTextCell(text = titleImage2, modifier = Modifier.weight(1f))
    HeaderTextCell(text = titleImage3, modifier = Modifier.weight(1f))
    // 为行尾图标列留出的占位
    Box(modifier = Modifier.padding(start = 10.dp, end = 10.dp).size(14.dp, 12.dp))
  }
  // The divider uses the same 0.9467 fraction so it lines up with the header row above it.
  HorizontalDivider(
    modifier = Modifier.fillMaxWidth(fraction = 0.9467f),
    thickness = 0.5.dp,
    color = colorResource(CR.color.color_DCDCDC),
  )
}

/**
 * With indication = null there is no ripple; the press feedback comes only from the background
 * switching to the pressed colour.
 */
@Composable
private fun HeaderPickerCell(label: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
  val interactionSource = remember { MutableInteractionSource() }
  // isPressed is state read during composition, so each press or release recomposes this cell and
  // changes bg.
  val isPressed by interactionSource.collectIsPressedAsState()
  val bg = colorResource(if (isPressed) CR.color.color_pressed else CR.color.color_FFFFFF)
  Row(
    modifier = modifier
      .fillMaxWidth()
      .height(50.dp)
      .background(bg)
      .clickable(interactionSource = interactionSource, indication = null, onClick = onClick),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // The inner Row centres the label and arrow as a group inside the full cell.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
      Row(verticalAlignment = Alignment.CenterVertically) {
        // The 12f size goes through getFontSize before it becomes sp; maxLines = 1 with ellipsis
        // keeps a long type label on one line.
        Text(
          text = label,
          color = colorResource(CR.color.color_272727),
          fontSize = getDisplayService().getFontSize(12f).sp,
          fontWeight = FontWeight.Bold,
          overflow = TextOverflow.Ellipsis,
          maxLines = 1,
        )
        // 下拉箭头
        Image(
          painter = painterResource(CR.drawable.book_down),
          contentDescription = null,
          modifier = Modifier.padding(start = 3.dp).size(8.dp, 10.dp),
          colorFilter = ColorFilter.tint(colorResource(CR.color.color_272727)),
        )
      }
    }
  }
}

/**
 * Plain header cell; it has no click or pressed state.
 */
@Composable
private fun HeaderTextCell(text: String, modifier: Modifier = Modifier) {
  Box(
    modifier = modifier.fillMaxWidth().height(50.dp),
    contentAlignment = Alignment.Center,
  ) {
    // maxLines = 2 lets the two-line titles from titleImage2 and titleImage3, split at their
    // newline, show in full; longer text ends in an ellipsis.
    Text(
      text = text,
      color = colorResource(CR.color.color_272727),
      fontSize = getDisplayService().getFontSize(12f).sp,
      textAlign = TextAlign.Center,
      lineHeight = getDisplayService().getFontSize(14f).sp,
      overflow = TextOverflow.Ellipsis,
      maxLines = 2,
    )
  }
}

/** 单条榜单行；前三名的名次文字使用强调色 */
@Composable
private fun RanklistRow(item: PopularizeRanklistItem, index: Int, onClick: () -> Unit) {
  // Each row remembers its own interaction source, so only the pressed row changes colour.
  val interactionSource = remember { MutableInteractionSource() }
  val isPressed by interactionSource.collectIsPressedAsState()
  val bg = colorResource(if (isPressed) CR.color.color_pressed else CR.color.color_FFFFFF)
  // The modifier order matters: background and clickable come before the padding, so the pressed
  // colour and the tap area cover the padded edges too.
  Row(
    modifier = Modifier
      .fillMaxWidth()
      .height(45.dp)
      .background(bg)
      .clickable(interactionSource = interactionSource, indication = null, onClick = onClick)
      .padding(start = 10.dp, end = 10.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // For example, rank 5 renders "第5名". Rows at index 0, 1 and 2 use the accent colour and all
    // later rows the normal text colour.
    Text(
      text = "第" + item.rank + "名",
      color = colorResource(if (index < 3) CR.color.color_A90000 else CR.color.color_272727),
      fontSize = getDisplayService().getFontSize(14f).sp,
      textAlign = TextAlign.Center,
      modifier = Modifier.weight(1f),
      overflow = TextOverflow.Ellipsis,
      maxLines = 1,
    )
    Text(
      text = item.nickname,
      color = colorResource(CR.color.color_272727),
      fontSize = getDisplayService().getFontSize(14f).sp,
      textAlign = TextAlign.Center,
      modifier = Modifier.weight(1f),
      overflow = TextOverflow.Ellipsis,
      maxLines = 1,
    )
    // The count is followed by the "次" suffix, so 12 renders "12次".
    Text(
      text = "${item.myPersonTime}次",
      color = colorResource(CR.color.color_272727),
      fontSize = getDisplayService().getFontSize(14f).sp,
      textAlign = TextAlign.Center,
      modifier = Modifier.weight(1f),
      overflow = TextOverflow.Ellipsis,
      maxLines = 1,
    )
    // item.per is shown exactly as received, with no formatting applied here.
    Text(
      text = item.per,
      color = colorResource(CR.color.color_272727),
      fontSize = getDisplayService().getFontSize(14f).sp,
      textAlign = TextAlign.Center,
      modifier = Modifier.weight(1f),
      overflow = TextOverflow.Ellipsis,
      maxLines = 1,
    )
    // The trailing icon's 15dp start padding is separate from the fixed spacer reserved at the end
    // of the header row.
    Icon(symbol = "\uEAC3", iconSize = 14f, iconColor = colorResource(CR.color.color_000000), modifier = Modifier.padding(start = 15.dp))
  }
  // The row divider spans the full width, unlike the header divider, which is limited to 94.67%.
  HorizontalDivider(thickness = 0.5.dp, color = colorResource(CR.color.color_DCDCDC))
}

/** 表头浏览量列标题，随榜单类型切换。 */
private fun titleImage2(state: RanklistPageState): String =
  when (state.type) {
    "本周" -> "本周微店\n总浏览量"
    "本月" -> "本月微店\n总浏览量"
    else -> "今日微店\n总浏览量"
  }

/** 表头占比列标题，随榜单类型切换。 */
private fun titleImage3(state: RanklistPageState): String =
  when (state.type) {
    "本周" -> "本周推广\n总量占比"
    "本月" -> "本月推广\n总量占比"
    else -> "今日推广\n总量占比"
  }

/** 字符串原样返回，数字与布尔转为文本，其余为空串。 */
internal fun Any?.asText(): String = when (this) {
  is String -> this
  is Number, is Boolean -> toString()
  else -> ""
}

/** 数字、数字字符串（含小数）与布尔转为 Long，无法转换时返回 defaultValue。 */
internal fun Any?.asLong(defaultValue: Long = 0L): Long = when (this) {
  is Number -> toLong()
  is String -> toLongOrNull() ?: toDoubleOrNull()?.toLong() ?: defaultValue
  is Boolean -> if (this) 1L else 0L
  else -> defaultValue
}
