package cn.valrorio.book.pages.book.car.detection.thirdparty

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.utils.rememberLongImageRequest
import coil.compose.AsyncImage

// A "link" report is shown as a web page, or as a notice when its URL is blank;
// any other report is shown as a scrollable list of tappable images.
@Composable
private fun ThirdpartyPreviewContent(
    pdf: ThirdpartyPdf,
    url: String,
    images: List<String>,
    onImageClick: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Only an exact "link" name takes this branch; here the image list is ignored.
    if (pdf.name == "link") {
        // A whitespace-only URL counts as missing too, so the notice shows instead of an empty web
        // page.
        if (url.isBlank()) {
            Box(
                modifier = modifier
                    .fillMaxWidth()
                    .background(colorResource(R.color.color_FFFFFF)),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = "暂无报告",
                    color = colorResource(R.color.color_A9A9A9),
                    fontSize = getDisplayService().getFontSize(14f).sp,
                )
            }
        } else {
            ThirdpartyWebView(
                url = url,
                modifier = modifier.fillMaxWidth(),
            )
        }
    } else {
        Column(
            modifier = modifier
                .fillMaxWidth()
                .background(colorResource(R.color.color_FFFFFF))
                .verticalScroll(rememberScrollState()),
        ) {
            // Every image is composed at once, not lazily; an empty list leaves a blank white
            // scrolling column.
            images.forEach { imageUrl ->
                val imageRequest = rememberLongImageRequest(imageUrl, true)
                // The 160dp minimum height keeps each row tappable and in place even before its
                // image has a measured size; FillWidth then scales it to the full width.
                AsyncImage(
                    model = imageRequest,
                    contentDescription = null,
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 160.dp)
                        .clickable(onClick = remember(onImageClick, imageUrl) { { onImageClick(imageUrl) } }),
                    contentScale = ContentScale.FillWidth,
                )
            }
        }
    }
}
