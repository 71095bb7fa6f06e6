package cn.valrorio.book.pages.book.car.battery_report_old

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.services.displayService

/**
 * This only displays the link. Pasting and storing it are left to the caller through onPaste.
 */
@Composable
private fun BatteryReportLinkEditor(
    link: String,
    onPaste: () -> Unit,
    modifier: Modifier = Modifier
) {
    // A single-item LazyColumn, so the long hint and warning can scroll on small screens.
    LazyColumn(
        modifier = modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF))
    ) {
        item {
            // Modifier order matters here. The outer padding sits outside the tap area, the clip
            // keeps the ripple inside the rounded corners, and the inner padding lies inside the
            // clickable, so the whole grey box triggers onPaste.
            Box(
                modifier = Modifier
                    .fillMaxWidth(0.88f)
                    .padding(start = 22.5.dp, top = 25.dp)
                    .clip(RoundedCornerShape(5.dp))
                    .background(colorResource(R.color.color_F0F0F0))
                    .clickable(onClick = onPaste)
                    .padding(horizontal = 20.dp, vertical = 20.dp)
                    .heightIn(min = 190.dp),
                contentAlignment = Alignment.Center
            ) {
                // A blank or whitespace-only link shows the grey instructions at a larger size
                // with no line cap. A real link is capped at six lines with an ellipsis, so a long
                // URL never grows the box beyond that.
                Text(
                    text = link.ifBlank {
                        "把此车在其他软件里查到的电池报告，复制链接后粘贴到此处即可随时查看（但是有部分软件的电池报告链接有时效性，一定时间后会过期且打不开链接，此时请到对方软件重新复制链接或索要永久性链接）"
                    },
                    modifier = Modifier.fillMaxWidth(0.8f),
                    color = colorResource(if (link.isBlank()) R.color.color_A9A9A9 else R.color.color_000000),
                    fontSize = displayService.getFontSize(if (link.isBlank()) 19f else 18f).sp,
                    lineHeight = displayService.getFontSize(if (link.isBlank()) 27.5f else 26f).sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = if (link.isBlank()) Int.MAX_VALUE else 6
                )
            }
            Text(
                text = "温馨提示：由于微信、抖音、快手等平台和部分浏览器可能限制打开或不兼容链接形式打开，可能会造成您的链接仅能在车商记APP上查看；如果您需要客户全网无忧查看，强烈建议您上传图片或PDF文件。",
                modifier = Modifier
                    .fillMaxWidth(0.88f)
                    .padding(start = 22.5.dp, top = 20.dp),
                color = colorResource(R.color.color_C40000),
                fontSize = displayService.getFontSize(13f).sp,
                lineHeight = displayService.getFontSize(17f).sp
            )
        }
    }
}

@Composable
private fun BatteryReportBottomBar(
    showSingleSaveButton: Boolean,
    onCancel: () -> Unit,
    onSave: () -> Unit
) {
    // The 74dp minimum is applied before navigationBarsPadding, so it includes the navigation bar
    // inset.
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF))
            .heightIn(min = 74.dp)
            .navigationBarsPadding()
    ) {
        if (showSingleSaveButton) {
            Text(
                text = "保存",
                modifier = Modifier
                    .align(Alignment.Center)
                    .clickable(onClick = onSave)
            )
        } else {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .align(Alignment.Center),
                horizontalArrangement = Arrangement.SpaceEvenly
            ) {
                Text(text = "取消", modifier = Modifier.clickable(onClick = onCancel))
                Text(text = "保存", modifier = Modifier.clickable(onClick = onSave))
            }
        }
    }
}
