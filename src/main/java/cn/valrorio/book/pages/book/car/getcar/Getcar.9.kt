package cn.valrorio.book.pages.book.car.getcar

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.book.services.CoordinatedImageUpload
import cn.valrorio.common.services.displayService
import coil.compose.AsyncImage

@Composable
private fun WechatRow(
    hadWx: Boolean,
    wx: String,
    pendingImage: CoordinatedImageUpload?,
    wechat: String,
    canEdit: Boolean,
    onUploadClick: () -> Unit,
    onWechatChange: (String) -> Unit,
    onBlockedTap: () -> Unit
) {
    // When hadWx is false, nothing is drawn, including the divider below.
    if (!hadWx) return
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(52.dp)
            .background(colorResource(R.color.color_FFFFFF))
            .clickable {
                // When editing is allowed, a tap on the row itself does nothing. Taps on the label
                // and icon half go to the inner clickable first, so onBlockedTap only fires for
                // the rest of the row.
                if (!canEdit) onBlockedTap()
            },
        verticalAlignment = Alignment.CenterVertically
    ) {
        Row(
            modifier = Modifier
                .weight(1f)
                .clickable { onUploadClick() }
                .padding(start = 15.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = "微信号",
                color = colorResource(R.color.color_272727),
                fontSize = displayService.getFontSize(14f).sp
            )
            Box(
                modifier = Modifier
                    .padding(start = 10.dp)
                    .size(if (pendingImage == null) 24.dp else 36.dp),
                contentAlignment = Alignment.Center
            ) {
                if (pendingImage == null) {
                    Image(
                        painter = painterResource(
                            id = if (wx.isBlank()) R.drawable.tip_img1 else R.drawable.tip_img2
                        ),
                        contentDescription = null,
                        modifier = Modifier.size(24.dp)
                    )
                } else {
                    AsyncImage(
                        model = pendingImage.source,
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop
                    )
                    // The 60% black layer over the thumbnail keeps the white text readable.
                    Box(modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.6f)),
                        contentAlignment = Alignment.Center
                    ) {
                        // A failed upload shows two lines of retry text in a smaller font.
                        // Otherwise it shows the progress, for example progress 42 gives "42%".
                        Text(
                            text = if (pendingImage.failed) "失败\n重试" else "${pendingImage.progress}%",
                            color = Color.White,
                            fontSize = displayService.getFontSize(if (pendingImage.failed) 8.5f else 10f).sp,
                            textAlign = TextAlign.Center,
                            lineHeight = displayService.getFontSize(if (pendingImage.failed) 10.5f else 12f).sp
                        )
                    }
                }
            }
        }
        // Both halves have weight 1f, so they split the width equally. Input is capped at 20
        // characters.
        GetcarTextInput(
            value = wechat,
            maxLength = 20,
            placeholder = "填写微信号",
            canEdit = canEdit,
            modifier = Modifier
                .weight(1f)
                .padding(end = 15.dp),
            textAlign = TextAlign.End,
            onValueChange = onWechatChange
        )
    }
    HorizontalDivider(thickness = 0.5.dp, color = colorResource(R.color.color_DCDCDC))
}
