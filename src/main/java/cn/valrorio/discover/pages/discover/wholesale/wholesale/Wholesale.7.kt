package cn.valrorio.discover.pages.discover.wholesale.wholesale

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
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

// The empty, load-failed and loading state screens of the wholesale page,
// each drawn as a centred layout.
@Composable
private fun EmptyState() {
    Column(
        modifier = Modifier
            .fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The image takes 34% of the available width, e.g. about 122dp on a 360dp-wide screen; Fit
        // keeps the drawable's aspect ratio within that.
        Image(
            painter = painterResource(id = R.drawable.no_data),
            contentDescription = null,
            modifier = Modifier
                .padding(bottom = 10.dp)
                .fillMaxWidth(0.34f),
            contentScale = ContentScale.Fit
        )
        // The 14f size goes through the display service rather than being used directly as sp.
        Text(
            text = "暂无车源",
            color = colorResource(id = R.color.color_8B8B8B),
            fontSize = getDisplayService().getFontSize(14f).sp
        )
    }
}

@Composable
private fun LoadFailedState(onRetry: () -> Unit) {
    // The whole full-screen column is clickable, so a tap anywhere on this screen calls onRetry,
    // not only a tap on the "点击重试" line.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .clickable { onRetry() },
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Same image, padding and width as EmptyState; change both together to keep the screens
        // matching.
        Image(
            painter = painterResource(id = R.drawable.no_data),
            contentDescription = null,
            modifier = Modifier
                .padding(bottom = 10.dp)
                .fillMaxWidth(0.34f),
            contentScale = ContentScale.Fit
        )
        Text(
            text = "加载失败",
            color = colorResource(id = R.color.color_8B8B8B),
            fontSize = getDisplayService().getFontSize(14f).sp
        )
        Text(
            text = "点击重试",
            modifier = Modifier.padding(top = 10.dp),
            color = colorResource(id = R.color.color_C40000),
            fontSize = getDisplayService().getFontSize(13f).sp
        )
    }
}

@Composable
private fun LoadingState() {
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        // The 60dp bottom padding is inside the centred box, so the padded box is 90x120dp and the
        // image sits 30dp above the true centre.
        AsyncImage(
            model = R.drawable.loading2,
            contentDescription = null,
            modifier = Modifier
                .padding(bottom = 60.dp)
                .size(width = 90.dp, height = 60.dp),
            contentScale = ContentScale.Fit
        )
    }
}
