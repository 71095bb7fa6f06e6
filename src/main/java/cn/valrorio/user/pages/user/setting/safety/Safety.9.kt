package cn.valrorio.user.pages.user.setting.safety

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import cn.valrorio.common.components.DividerLine
import cn.valrorio.user.R

// 设置行：左侧标题、右侧开关，可选底部分割线，整行可点击
@Composable
private fun SafetySwitchRow(
    title: String,                  // 左侧标题
    checked: Boolean,               // 右侧 switch 的选中状态
    height: Dp = 54.dp,             // 每一行的高度
    showDivider: Boolean = true,    // 是否在底部绘制一条分割线
    onClick: () -> Unit,            // 整行点击回调
) {
    // Background is on the Column, so the divider area is white too.
    Column(
        // 用 Column 把 Row 与底部的分割线竖向排列
        modifier = Modifier.fillMaxWidth().background(colorResource(R.color.color_FFFFFF)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // clickable comes before padding, so taps and the ripple cover the full width, including
        // the 15dp insets; height is set first, so it is the whole row's height.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(height)
                // 整行可点击区域
                .clickable { onClick() }
                .padding(horizontal = 15.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            SafetyRowTitle(title, modifier = Modifier.weight(1f))  // 占满剩余空间，把开关推到右端
            SafetySwitch(checked = checked)                        // 右侧开关
        }
        // The divider sits outside the clickable Row: tapping it does nothing, and it adds to the
        // total height.
        if (showDivider) DividerLine(15.dp, 15.dp)
    }
}
