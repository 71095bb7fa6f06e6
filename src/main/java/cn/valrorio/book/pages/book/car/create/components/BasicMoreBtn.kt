/*
 * Renders a full-width, 35dp clickable row whose text and icon switch between an expanded and a
 * collapsed look. It works in two modes: when the caller passes isShowMore, that value alone
 * decides the look, and a click only reports the new value through onShowMoreChange. When
 * isShowMore is null, a remembered local flag holds the state and is flipped on each click before
 * the callback runs.
 */
package cn.valrorio.book.pages.book.car.create.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.R
import cn.valrorio.common.components.Icon
import cn.valrorio.common.services.displayService

/**
 * 基本记录中用于 展开收起 切换 额外项记录 的按钮
 *
 * @param modifier
 * @param isShowMore 外部提供的 更多项是否展开的状态字段
 * @param onShowMoreChange 外部提供的 更多项状态改变 时的回调函数
 */
@Composable
fun BasicMoreBtn(modifier: Modifier = Modifier, isShowMore: Boolean? = null, onShowMoreChange: ((Boolean) -> Unit) = {}) {
  // 更多项是否显示
  val isShowMoreState = remember { mutableStateOf(isShowMore ?: false) } // 更多项是否显示
  // A non-null isShowMore always wins over the local flag. For example, with isShowMore = false, a
  // click calls the callback with true, but the row stays collapsed until the caller passes true
  // back.
  val isExpanded: Boolean = isShowMore ?: isShowMoreState.value
  Column(
    modifier = modifier.fillMaxWidth(),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start
  ) {
    // Keyed on the current values so the handler never negates a stale flag. Local state is
    // written only when isShowMore is null; the callback receives the new value in both modes.
    val onClick = remember(isExpanded, isShowMore, onShowMoreChange) { { val expanded = !isExpanded; if (isShowMore == null) isShowMoreState.value = expanded; onShowMoreChange(expanded) } }
    Row(
      modifier = Modifier
        .fillMaxWidth()
        .height(35.dp)
        .background(colorResource(R.color.color_FFFFFF))
        .clickable(
          interactionSource = remember { MutableInteractionSource() },
          indication = null,
          onClick = onClick
        )
      ,
      horizontalArrangement = Arrangement.Center,
      verticalAlignment = Alignment.CenterVertically
    ) {
      Text(
        text = if (isExpanded == true) "收起" else "展开记",
        color = colorResource(R.color.color_333333),
        fontSize = displayService.getFontSize(14f).sp
      )
      Icon(
        symbol = if(isExpanded == true) "\uEAB6" else "\uEAB5",
        iconSize = 12f,
        iconColor = colorResource(R.color.color_606060),
        modifier = Modifier.padding(start = 8.dp)
      )
    }
  }
}
