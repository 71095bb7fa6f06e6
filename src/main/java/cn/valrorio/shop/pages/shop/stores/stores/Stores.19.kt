package cn.valrorio.shop.pages.shop.stores.stores

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.displayService
import cn.valrorio.common.utils.Uni
import cn.valrorio.shop.R
import coil.compose.AsyncImage
import kotlinx.coroutines.launch

@Composable
private fun WxLine(
    state: AskSellState, onChange: (AskSellState) -> Unit,
    onPreviewWx: (String) -> Unit
) {
    val coroutineScope = rememberCoroutineScope()

    // Lets the user pick one image and stores it as the WeChat QR code.
    fun chooseAndUpload() {
        Uni.chooseImage(1) { uris ->
            val uri = uris.firstOrNull() ?: return@chooseImage
            // The picker result arrives in a callback. The update is launched in the composition's
            // scope, so it is dropped if WxLine has left the composition by then.
            coroutineScope.launch {
                // A newly picked image always clears hadWx, so the end icon falls back to mk2_off
                // until some other code sets it again.
                onChange(state.copy(wx = uri, hadWx = false))
            }
        }
    }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(50.dp)
            .padding(horizontal = 15.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Row(
            modifier = Modifier
                .weight(1f)
                .clickable {
                    // With no image yet, tapping goes straight to the picker. Otherwise index 0
                    // re-uploads, index 1 previews, and any other index does nothing.
                    if (state.wx.isBlank()) {
                        chooseAndUpload()
                    } else {
                        Uni.showActionSheet(
                            listOf("重新上传", "预览")
                        ) { result ->
                            if (result.tapIndex == 0) {
                                chooseAndUpload()
                            } else if (result.tapIndex == 1) {
                                onPreviewWx(state.wx)
                            }
                        }
                    }
                },
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = "微信号",
                color = colorResource(R.color.color_000000),
                fontSize = displayService.getFontSize(15f).sp
            )
            // This text and the closing ")" bracket the icon or thumbnail between them.
            Text(
                text = "(点击上传微信二维码",
                modifier = Modifier.padding(start = 8.dp),
                color = colorResource(R.color.color_606060),
                fontSize = displayService.getFontSize(10f).sp
            )
            // The scan icon stands in until wx holds a URI, and then the chosen image is shown as
            // a 20dp cropped thumbnail.
            if (state.wx.isBlank()) {
                Image(
                    painter = painterResource(id = R.drawable.menu_scan_wx),
                    contentDescription = null,
                    modifier = Modifier
                        .padding(start = 8.dp, end = 5.dp)
                        .size(20.dp)
                )
            } else {
                AsyncImage(
                    model = state.wx,
                    contentDescription = null,
                    modifier = Modifier
                        .padding(start = 8.dp, end = 5.dp)
                        .size(20.dp),
                    contentScale = ContentScale.Crop,
                )
            }
            Text(
                text = ")",
                color = colorResource(R.color.color_606060),
                fontSize = displayService.getFontSize(10f).sp
            )
        }
        BasicTextField(
            value = state.wechat,
            onValueChange = { value ->
                val filterText = value.filterNotChinese().take(20)
                if (filterText != value.take(20)) {
                    Uni.showToast("微信号不支持中文")
                }
                onChange(state.copy(wechat = filterText))
            },
            modifier = Modifier
                .width(120.dp),
            textStyle = TextStyle(
                color = colorResource(R.color.color_000000),
                fontSize = displayService.getFontSize(15f).sp,
                textAlign = TextAlign.End,
            ),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
            singleLine = true,
            decorationBox = { innerTextField ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(32.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The placeholder fills the weighted space left of the 40dp input box and
                    // shows only while wechat is blank, so typed text and placeholder never
                    // overlap.
                    Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.CenterEnd) {
                        if (state.wechat.isBlank()) {
                            Text(
                                "请输入微信号，微信号电话只能有一个",
                                color = colorResource(R.color.color_999999),
                                fontSize = displayService.getFontSize(15f).sp
                            )
                        }
                    }
                    Box(
                        modifier = Modifier
                            .size(40.dp)
                    ) {
                        innerTextField()
                    }
                    Box(modifier = Modifier.size(20.dp), contentAlignment = Alignment.CenterEnd) {
                        if (state.hadWx) {
                            Image(
                                painter = painterResource(id = R.drawable.mk2_on),
                                contentDescription = null,
                                modifier = Modifier.fillMaxSize()
                            )
                        } else {
                            Image(
                                painter = painterResource(id = R.drawable.mk2_off),
                                contentDescription = null,
                                modifier = Modifier.fillMaxSize()
                            )
                        }
                    }
                }
            }
        )
    }
    // The divider is a sibling of the Row, so it sits in whatever layout calls WxLine.
    HorizontalDivider(
        thickness = 0.5.dp,
        color = colorResource(R.color.color_DCDCDC)
    )
}
