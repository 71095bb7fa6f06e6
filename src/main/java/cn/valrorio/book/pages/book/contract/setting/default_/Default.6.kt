package cn.valrorio.book.pages.book.contract.setting.default_

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.services.getDisplayService

@Composable
private fun DefaultTopOptionRow(
    title: String,
    modifier: Modifier = Modifier, // - 修饰符，默认为空。
    showPoint: Boolean = false, // - 是否显示红点，默认为隐藏。
    rightText: String = "", // - 右侧文本，默认为空。
    showDivider: Boolean = true, // - 是否显示分割线，默认为显示。
    onTap: () -> Unit = {} // - 点击回调函数，默认为空。
){
    /* ———————————————— 视图代码 ———————————————— */

    Column(
        modifier = modifier.fillMaxWidth()
    ){
        // clickable comes before padding, so the whole 50dp row, including the 15dp side insets,
        // responds to taps.
        Row(
            modifier = Modifier
                .fillMaxWidth() // 宽度：占满
                .height(height = 50.dp) // 高度：50
                .background(color = colorResource(id = R.color.color_FFFFFF)) // 背景：#FFFFFF
                .clickable(onClick = { onTap() }) // 点击事件
                .padding(horizontal = 15.dp), // 外边距
            horizontalArrangement = Arrangement.SpaceBetween, // 主轴两端对齐
            verticalAlignment = Alignment.CenterVertically // 副轴居中对齐
        ){
            // weight(1f) gives the title only the width left after the right-hand group, so a long
            // title is cut with an ellipsis instead of pushing the dot, text and arrow off screen.
            Text(
                text = title,
                modifier = Modifier.weight(1f),
                color = colorResource(id = R.color.color_000000),
                fontSize = getDisplayService().getFontSize(baseSize = 14f).sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            Row(
                modifier = Modifier.padding(start = 8.dp), // 外边距
                horizontalArrangement = Arrangement.Start, // 主轴居左对齐
                verticalAlignment = Alignment.CenterVertically // 副轴居中对齐
            ) {
                if (showPoint) {
                    Box(
                        modifier = Modifier
                            .padding(end = 5.dp) // 外边距
                            .size(size = 7.5.dp)
                            .background(color = colorResource(id = R.color.color_FF0000), shape = CircleShape)
                    )
                }
                // isBlank hides the text for whitespace-only strings as well as for the empty
                // default.
                if (!rightText.isBlank()) {
                    Text(
                        text = rightText,
                        modifier = Modifier.padding(end = 5.dp), // 外边距
                        color = colorResource(id = R.color.color_A9A9A9),
                        fontSize = getDisplayService().getFontSize(baseSize = 12f).sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                }
                // The arrow is shown whatever the other flags are.
                DefaultArrow()
            }
        }
        // The divider adds 2dp, so the whole item is 52dp tall with it and 50dp without.
        if (showDivider) {
            Box(
                modifier = Modifier
                    .fillMaxWidth() // 宽度：占满
                    .height(height = 2.dp) // 高度：2
                    .background(color = colorResource(id = R.color.color_FFFFFF)),
                contentAlignment = Alignment.Center // 中心对齐
            ) {
                // Padding sits after height and before background, so the grey line is inset 15dp
                // on each side and the white outer strip shows in those gaps.
                Box(
                    modifier = Modifier
                        .fillMaxWidth() // 宽度：占满
                        .height(height = 0.5.dp) // 高度：0.5
                        .padding(horizontal = 15.dp) // 外边距
                        .background(color = colorResource(id = R.color.color_DCDCDC))
                )
            }
        }
    }
}
