package cn.valrorio.book.pages.book.shenpi.select_churu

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

// Placeholder shown while the list is loading or when it has no entries.
@Composable
private fun SelectChuruEmptyState(loading: Boolean, modifier: Modifier = Modifier) {
    Box(
        modifier = modifier.background(colorResource(id = R.color.color_F0F0F0)),
        contentAlignment = Alignment.Center,
    ) {
        // While loading is true, the empty image never shows, even if the list has no entries.
        if (loading) {
            // Offset moves the drawing without changing its measured size, so the Box still
            // centres the full 90x60 area. Here -30dp lifts the GIF by half its 60dp height.
            GifResourceImage(
                drawableRes = R.drawable.loading2,
                modifier = Modifier
                    .size(width = 90.dp, height = 60.dp)
                    .offset(y = (-30).dp),
            )
        } else {
            Image(
                painter = painterResource(id = R.drawable.no_shenpi),
                contentDescription = null,
                modifier = Modifier
                    .size(100.dp)
                    .offset(y = (-37.5).dp),
                contentScale = ContentScale.Fit,
            )
        }
    }
}

// Footer at the end of the list: a spinner while more pages load, or an end marker on the last page.
@Composable
private fun SelectChuruLoadMoreFooter(loading: Boolean, isLastPage: Boolean) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(40.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The spinner needs both flags. On the last page it never shows, even if loading is
            // still true, and the end marker appears alone.
            if (!isLastPage && loading) {
                CircularProgressIndicator(
                    modifier = Modifier.size(20.dp),
                    color = colorResource(id = R.color.color_C4C4C4),
                    strokeWidth = 2.dp
                )
                Spacer(modifier = Modifier.width(5.dp))
            }
            // The text follows isLastPage only. With loading false and more pages left, the
            // pulling message still shows, just without a spinner.
            Text(
                text = if (isLastPage) "-- 没有更多了 --" else "正在拼命拉取...",
                color = colorResource(id = R.color.color_C4C4C4),
                fontSize = getDisplayService().getFontSize(14f).sp
            )
        }
        // The footer is 140dp tall in all: the 40dp row plus this 100dp gap.
        Spacer(modifier = Modifier.height(100.dp))
    }
}
