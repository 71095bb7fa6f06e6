package cn.valrorio.book.pages.book.car.detection.thirdparty

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.services.getDisplayService
import coil.compose.AsyncImage

// Square image cell with a tappable picture and a delete icon in the top-right corner.
@Composable
private fun ThirdpartyImageCell(
    image: String,
    onImageClick: () -> Unit,
    onDelete: () -> Unit
) {
    Box(
        modifier = Modifier.size(67.dp),
        contentAlignment = Alignment.TopStart
    ) {
        // matchParentSize fills the 67dp cell without changing its size. Crop keeps the cell
        // square by cutting off overflow.
        AsyncImage(
            model = image,
            contentDescription = null,
            modifier = Modifier
                .matchParentSize()
                .clickable { onImageClick() },
            contentScale = ContentScale.Crop
        )
        // Drawn after the picture, so the icon sits on top and gets taps in the corner where both
        // overlap.
        Image(
            painter = painterResource(id = R.drawable.delete_red),
            contentDescription = null,
            modifier = Modifier
                .align(Alignment.TopEnd)
                .size(17.5.dp)
                .clickable { onDelete() }
        )
    }
}

// Scrollable link tab with a tip text and a box that pastes a link when tapped.
@Composable
private fun ThirdpartyLinkTab(
    link: String,
    onPasteLink: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Scrolls so a long tip plus a long link stay reachable when the caller's modifier limits the
    // height.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = "温馨提示：由于微信、抖音、快手等平台和部分浏览器可能限制打开或不兼容检测报告链接形式，可能会造成您的报告链接仅能在车商记APP上查看；如果您需要客户全网无忧查看检测报告，强烈建议您上传检测报告PDF文件或图片。",
            modifier = Modifier
                .fillMaxWidth(0.88f)
                .padding(top = 10.dp),
            color = colorResource(id = R.color.color_C40000),
            fontSize = getDisplayService().getFontSize(13f).sp,
            lineHeight = getDisplayService().getFontSize(17f).sp
        )
        // Padding sits before clip, background and clickable, so the 10dp top gap stays outside
        // the gray box and is not tappable. The inner padding comes after clickable, so it lies
        // inside the tap area. heightIn counts the top gap, so the gray area is at least 95 - 10 =
        // 85dp tall.
        Box(
            modifier = Modifier
                .fillMaxWidth(0.88f)
                .heightIn(min = 95.dp)
                .padding(top = 10.dp)
                .clip(RoundedCornerShape(4.dp))
                .background(colorResource(id = R.color.color_F0F0F0))
                .clickable { onPasteLink() }
                .padding(horizontal = 20.dp, vertical = 20.dp),
            contentAlignment = Alignment.Center
        ) {
            // A blank link (empty or whitespace only) shows a centered gray placeholder at size
            // 19. Any other link shows left-aligned in black at size 18.
            Text(
                text = if (link.isBlank()) "+点击粘贴" else link,
                modifier = Modifier.fillMaxWidth(),
                color = colorResource(
                    id = if (link.isBlank()) R.color.color_A9A9A9 else R.color.color_000000
                ),
                fontSize = getDisplayService().getFontSize(if (link.isBlank()) 19f else 18f).sp,
                textAlign = if (link.isBlank()) TextAlign.Center else TextAlign.Start,
                lineHeight = getDisplayService().getFontSize(25f).sp
            )
        }
    }
}
