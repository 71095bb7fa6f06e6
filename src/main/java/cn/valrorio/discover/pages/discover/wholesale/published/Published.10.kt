package cn.valrorio.discover.pages.discover.wholesale.published

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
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
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.discover.R
import coil.compose.AsyncImage

// Footer row of the list: spinner while loading more, otherwise an end or pull-up hint.
@Composable
private fun PublishedLoadMoreFooter(loadingMore: Boolean, isLastPage: Boolean) {
    // The fixed 40dp height keeps the footer the same size in all three states, so switching
    // between them does not shift the list.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(40.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // loadingMore is checked first, so the spinner shows even when isLastPage is also true.
        // The end hint appears only once no load is running.
        when {
            loadingMore -> {
                CircularProgressIndicator(
                    modifier = Modifier.size(18.dp),
                    color = colorResource(R.color.color_C4C4C4),
                    strokeWidth = 2.dp
                )
                Text(
                    text = "正在拼命拉取...",
                    modifier = Modifier.padding(start = 6.dp),
                    fontSize = getDisplayService().getFontSize(12f).sp,
                    color = colorResource(R.color.color_C4C4C4)
                )
            }
            isLastPage -> Text(
                text = "-- 没有更多了 --",
                fontSize = getDisplayService().getFontSize(12f).sp,
                color = colorResource(R.color.color_C4C4C4)
            )
            else -> Text(
                text = "-- 上拉加载更多 --",
                fontSize = getDisplayService().getFontSize(12f).sp,
                color = colorResource(R.color.color_C4C4C4)
            )
        }
    }
}

@Composable
private fun EmptyState() {
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        // The bottom padding lifts the image above the centre of the box. A null
        // contentDescription marks it as decorative for accessibility services.
        Image(
            painter = painterResource(R.drawable.no_wholesale),
            contentDescription = null,
            modifier = Modifier
                .padding(bottom = 150.dp)
                .size(125.dp),
            contentScale = ContentScale.Fit
        )
    }
}

@Composable
private fun LoadingState() {
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        // The bottom padding lifts the loading image above the centre, by a smaller offset than
        // the empty-state image.
        AsyncImage(
            modifier = Modifier
                .padding(bottom = 120.dp)
                .size(width = 90.dp, height = 60.dp),
            model = R.drawable.loading2,
            contentScale = ContentScale.Fit,
            contentDescription = null
        )
    }
}
