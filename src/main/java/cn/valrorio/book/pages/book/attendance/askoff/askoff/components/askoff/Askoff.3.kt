package cn.valrorio.book.pages.book.attendance.askoff.askoff.components.askoff

import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.R
import cn.valrorio.common.components.ImageThumb
import cn.valrorio.common.services.displayService

/**
 * 分区标题栏
 */
@Composable
private fun AskoffSectionHeader(title: String, trailingText: String = "") {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(45.dp)
            .background(colorResource(R.color.color_F0F0F0))
    ) {
        // 标题与右侧文字两端分布, 垂直居中
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 15.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = title,
                fontSize = displayService.getFontSize(14f).sp,
                fontWeight = FontWeight.Bold,
                color = colorResource(R.color.color_000000)
            )
            // A blank value, including the default empty string, draws no right-hand text.
            // SpaceBetween then leaves the title alone at the start.
            if (trailingText.isNotBlank()) {
                Text(
                    text = trailingText,
                    fontSize = displayService.getFontSize(13f).sp,
                    fontWeight = FontWeight.Bold,
                    color = colorResource(R.color.color_C40000)
                )
            }
        }
        // 上下白色分隔线
        HorizontalDivider(
            modifier = Modifier.align(Alignment.TopCenter),
            thickness = 5.dp,
            color = colorResource(R.color.color_FFFFFF)
        )
        // Both dividers are drawn after the Row, so they paint over the grey band. Of the 45dp
        // height, 5dp at the top and 5dp at the bottom are white, leaving 35dp of grey around the
        // centred text.
        HorizontalDivider(
            modifier = Modifier.align(Alignment.BottomCenter),
            thickness = 5.dp,
            color = colorResource(R.color.color_FFFFFF)
        )
    }
}

/**
 * 审批人头像
 */
@Composable
private fun ApproverPortrait(portrait: String) {
    // The padding comes before size, so the 8dp gap sits outside the 28dp frame and the whole slot
    // is 36dp wide. The 25dp avatar leaves a 1.5dp ring of frame on each side. Its 12.5dp corner
    // radius is half of 25dp, which makes it a circle.
    Box(
        modifier = Modifier
            .padding(end = 8.dp)
            .size(28.dp),
        contentAlignment = Alignment.Center
    ) {
        // 头像框背景
        Image(
            painter = painterResource(R.drawable.portrait_bg),
            contentDescription = null,
            modifier = Modifier.fillMaxSize()
        )
        // 实际头像(容器 28dp, 头像 25dp)
        ImageThumb(
            url = portrait,
            width = 25.dp,
            height = 25.dp,
            cornerRadius = 12.5.dp,
            contentScale = ContentScale.Crop
        )
    }
}
