package cn.valrorio.finance.pages.bookset.manage.setting.setting

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.Icon
import cn.valrorio.common.components.PressPosition
import cn.valrorio.common.components.pressEffectClickable
import cn.valrorio.common.services.displayService
import cn.valrorio.finance.R

/**
 * Stateless: `selected` only picks the drawable and there is no click handler, so the caller owns
 * the state and the tap handling.
 */
@Composable
private fun ToggleOption(
    text: String,
    selected: Boolean
) {
    Row(
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Icon
        Image(
            painter = painterResource(if (selected) R.drawable.toggle_check else R.drawable.toggle_bg),
            contentDescription = null,
            modifier = Modifier.size(17.5.dp)
        )

        // Display text 显示文字
        Text(
            text = text,
            modifier = Modifier.padding(start = 7.5.dp),
            color = colorResource(R.color.color_000000),
            fontSize = displayService.getFontSize(15f).sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}

/**
 * @param title String
 * @param value String
 * @param topMargin Dp
 * @param onClick Function0<Unit>
 */
@Composable
private fun LinkSettingRow(
    title: String,
    value: String,
    topMargin: Dp,
    onClick: () -> Unit,
) {

    // Passes 0 explicitly, the same value as PressableRow's default.
    PressableRow(
        topMargin = topMargin,
        minimumPressDurationMillis = 0,
        onClick = onClick
    ){

        // Title 标题
        SettingTitle(
            title,
        )

        // Value 值
        Row (
            modifier = Modifier.padding(end = 12.5.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {

            // Text 文字
            Text(
                text = value,
                modifier = Modifier.padding(end = 7.5.dp),
                color = colorResource(R.color.color_A9A9A9),
                fontSize = displayService.getFontSize(14f).sp,
                overflow = TextOverflow.Ellipsis,
                textAlign = TextAlign.End,
                maxLines = 1
            )

            // Trailing icon 图标
            Icon(
                text = "\ueac3",
                fontSize = 14f,
                color = colorResource(R.color.color_000000)
            )
        }

    }
}

// 可复用的容器，统一高度、间距、背景、分割线等
@Composable
private fun PressableRow(
    topMargin: Dp,   //上边距
    minimumPressDurationMillis: Long = 0,  //最低按住时长毫秒数 按下后增加效果 单位是毫秒
    onClick: () -> Unit,
    content: @Composable RowScope.() -> Unit
) {
    // Modifier order matters: the top padding sits outside the background and click area, so the
    // gap shows the parent's colour and ignores taps. The height then fixes the white row at 52dp,
    // making the total topMargin + 52dp. The last start padding insets only the content, while
    // background and press effect still reach the left edge.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = topMargin)
            .height(52.dp)
            .background(colorResource(R.color.color_FFFFFF))
            .pressEffectClickable(
                PressPosition.FullRow,
                minimumPressDurationMillis = minimumPressDurationMillis,
                onClick = onClick
            )
            .settingDivider(color = colorResource(R.color.color_F0F0F0))
            .padding(start = 15.dp),  // 左边距

        horizontalArrangement = Arrangement.SpaceBetween, //两端对齐
        verticalAlignment = Alignment.CenterVertically //垂直居中
    ) {
        // Children run in RowScope, so SpaceBetween puts the title at the start and the value
        // group at the end.
        content()
    }
}
