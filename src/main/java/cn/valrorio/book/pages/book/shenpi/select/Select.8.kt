package cn.valrorio.book.pages.book.shenpi.select

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.components.GifResourceImage
import cn.valrorio.common.services.getDisplayService

/**
 * 选择审批 - 空状态
 */
@Composable
private fun SelectEmptyState(loading: Boolean, modifier: Modifier = Modifier) {
    Box(
        modifier = modifier.background(colorResource(id = R.color.color_F0F0F0)),
        contentAlignment = Alignment.Center
    ) {
        if (loading) {
            // The 60dp-high gif is shifted up 30dp, half its height, so its bottom edge sits on
            // the box centre.
            GifResourceImage(
                id = R.drawable.loading2,
                modifier = Modifier
                    .size(90.dp, 60.dp)
                    .offset(y = (-30).dp)
            )
        } else {
            Image(
                painter = painterResource(id = R.drawable.no_shenpi),
                contentDescription = null,
                modifier = Modifier
                    .size(100.dp)
                    .offset(y = (-37.5).dp),
                contentScale = ContentScale.Fit
            )
        }
    }
}

/**
 * 选择审批 - 加载更多
 */
@Composable
private fun SelectLoadMoreFooter(loading: Boolean, isLastPage: Boolean) {
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(
            modifier = Modifier.fillMaxWidth().height(40.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The spinner shows only while another page can still come and a load is running. Off
            // the last page with no load running, the fetching text shows without a spinner. On
            // the last page the end text shows whether loading is set or not.
            if (!isLastPage && loading) {
                CircularProgressIndicator(
                    modifier = Modifier.size(20.dp),
                    color = colorResource(R.color.color_C4C4C4),
                    strokeWidth = 2.dp
                )
                // The 5dp gap is added only with the spinner, so the text alone stays centred.
                Spacer(modifier = Modifier.width(5.dp))
            }
            Text(
                text = if (isLastPage) "-- 没有更多了 --" else "正在拼命拉取...",
                color = colorResource(R.color.color_C4C4C4),
                fontSize = getDisplayService().getFontSize(14f).sp
            )
        }
        // This spacer is always added, so the footer is 40dp of row plus 100dp of blank space,
        // 140dp in all.
        Spacer(modifier = Modifier.height(100.dp))
    }
}
