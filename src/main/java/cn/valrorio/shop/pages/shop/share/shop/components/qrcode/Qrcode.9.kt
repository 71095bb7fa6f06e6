package cn.valrorio.shop.pages.shop.share.shop.components.qrcode

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.ImageThumb
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.shop.R

/**
 * Each QR string starts empty, so both cards show the loading text until something sets them. A
 * null value counts as empty too. The choice state starts at 1, so the Alipay button starts
 * highlighted.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ShareShopQrcodeContent() {
    //微信二维码字段
    val mutableStateWechatQrcodeStr = remember { mutableStateOf<String?>("") }
    //支付宝二维码字段
    val mutableStateZhiFuBaoQrcodeStr = remember { mutableStateOf<String?>("") }
    //微信二维码引导(图文简介)
    val mutableStateWechatQrcodeIntroduce = remember { mutableStateOf("") }
    //支付宝二维码引导(图文简介)
    val mutableStateZhiFuBaoQrcodeIntroduce = remember { mutableStateOf("") }

    //选择二维码
    val mutableStateChoseQrcodeType = remember { mutableStateOf(1) }

    // Writes only when the value differs, so tapping the current choice changes nothing.
    val changeChoseQrcodeType: (Int) -> Unit = { queryChoseQrcodeType ->
        if (queryChoseQrcodeType != mutableStateChoseQrcodeType.value) {
            mutableStateChoseQrcodeType.value = queryChoseQrcodeType
        }
    }

    //二维码类别
    FlowRow(modifier = Modifier
        .padding(
            top = 15.dp,
            start = 12.dp,
            end = 8.dp
        )
        .fillMaxWidth()
        .height(30.dp),
        horizontalArrangement = Arrangement.spacedBy(0.dp),
        verticalArrangement = Arrangement.Center) {
        //微信按钮
        Button(onClick = {
            changeChoseQrcodeType(0)
        },
            shape = RoundedCornerShape(4.dp),
            elevation = ButtonDefaults.buttonElevation(defaultElevation = 0.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = if (mutableStateChoseQrcodeType.value == 0) colorResource(
                    id = R.color.color_667180) else colorResource(
                    id = R.color.color_EFCA8B_30))) {
            Text(text = "微信生成",
                fontSize = 14.sp,
                color = if (mutableStateChoseQrcodeType.value == 0) colorResource(
                    id = R.color.color_EFCA8B) else colorResource(
                    id = R.color.color_EFCA8B),
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center)
        }
        // The row's spacing is 0dp, so this spacer alone sets the 15dp gap between the two
        // buttons.
        Spacer(modifier = Modifier.width(15.dp))
        //支付宝
        Button(onClick = {
            changeChoseQrcodeType(1)
        },
            shape = RoundedCornerShape(4.dp),
            elevation = ButtonDefaults.buttonElevation(defaultElevation = 0.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = if (mutableStateChoseQrcodeType.value == 1) colorResource(
                    id = R.color.color_C9CACC) else colorResource(
                    id = R.color.color_EFCA8B_30))) {
            Text(text = "支付宝生成",
                fontSize = 14.sp,
                color = if (mutableStateChoseQrcodeType.value == 1) colorResource(
                    id = R.color.color_EFCA8B) else colorResource(
                    id = R.color.color_EFCA8B),
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center)
        }
    }

    //内容
    FlowRow(modifier = Modifier
        .padding(horizontal = 12.dp)
        .fillMaxWidth()
        .wrapContentHeight(),
        horizontalArrangement = Arrangement.spacedBy(0.dp),
        verticalArrangement = Arrangement.spacedBy(15.dp)) {
        // The cards and the buttons share one choice state. The buttons write 0 and 1, the cards
        // write 4 and 5, so choosing one clears the highlight on the other.
        Row {
            // A null string falls back to empty, which QrcodeCard shows as the loading text.
            QrcodeCard(url = mutableStateWechatQrcodeStr.value ?: "",
                portraitUrl = mutableStateWechatQrcodeIntroduce.value,
                selected = (mutableStateChoseQrcodeType.value == 4),
                showPortrait = true,
                onClick = {
                    changeChoseQrcodeType(4)
                })
            Spacer(modifier = Modifier.width(12.dp))
            QrcodeCard(url = mutableStateZhiFuBaoQrcodeStr.value ?: "",
                portraitUrl = mutableStateZhiFuBaoQrcodeIntroduce.value,
                selected = (mutableStateChoseQrcodeType.value == 5),
                showPortrait = false,
                onClick = {
                    changeChoseQrcodeType(5)
                })
        }
        Spacer(modifier = Modifier.height(20.dp))
    }
}

/**
 * This is a 255x225 tap area. The QR slot is 190dp, starting 15dp down, and the selection frame is
 * 210dp, starting 5dp down. So the frame runs from 5 to 215 and the QR from 15 to 205, which
 * leaves a 10dp margin on every side.
 */
@Composable
private fun QrcodeCard(url: String,
                       portraitUrl: String,
                       selected: Boolean,
                       showPortrait: Boolean,
                       onClick: () -> Unit) {
    Box(modifier = Modifier
        .size(
            width = 255.dp,
            height = 225.dp
        )
        .clickable(
            onClick = onClick
        ),
        contentAlignment = Alignment.TopCenter) {
        Box(modifier = Modifier
            .padding(top = 15.dp)
            .size(190.dp),
            contentAlignment = Alignment.Center) {
            // A URL that is blank or whitespace-only shows the loading text instead of an image.
            if (url.isBlank()) {
                Text(text = "加载中...",
                    color = colorResource(id = R.color.color_A9A9A9),
                    fontSize = getDisplayService().getFontSize(12F).sp)
            } else {
                //二维码
                ImageThumb(url = url,
                    width = 190.dp,
                    height = 190.dp,
                    scaleType = ContentScale.Fit,
                    backgroundColor = colorResource(id = R.color.color_FFFFFF))
            }
            // This is drawn after the QR image in the same Box, so it sits on top of the image,
            // centered. The white 5dp border keeps it apart from the code behind it.
            if (showPortrait) {
                //二维码中间图
                ImageThumb(url = portraitUrl.takeIf {
                    // A blank or whitespace-only portrait falls back to R.drawable.empty.
                    it.isNotBlank()
                } ?: R.drawable.empty,
                    modifier = Modifier
                        .align(Alignment.Center)
                        .border(width = 5.dp,
                            color = colorResource(
                                id = R.color.color_FFFFFF),
                            shape = RoundedCornerShape(5.dp)),
                    width = 55.dp,
                    height = 55.dp,
                    cornersRadius = 5.dp,
                    scaleType = ContentScale.Crop)
            }
        }
        //选中边框
        if (selected) {
            // This is drawn last so the frame overlays the QR and the portrait. The 5dp border
            // sits inside the 210dp box, which leaves a 5dp gap around the 190dp image.
            Box(modifier = Modifier
                .align(Alignment.TopCenter)
                .padding(
                    top = 5.dp
                )
                .size(210.dp)
                .border(width = 5.dp,
                    color = Color(0xFF00C400),
                    shape = RoundedCornerShape(5.dp)))
        }
    }
}

//二维码介绍输入框
@Composable
private fun QrcodeIntroduceField(value: String,
                                 onValueChange: (String) -> Unit,
                                 modifier: Modifier = Modifier) {
    // Padding comes after background and clip, so the text sits 10dp inside the gray rounded area.
    // The decorationBox only invokes the inner field, so there is no placeholder or label.
    BasicTextField(value = value,
        onValueChange = onValueChange,
        modifier = modifier
            .height(100.dp)
            .clip(RoundedCornerShape(4.dp))
            .background(colorResource(id = R.color.color_F0F0F0))
            .padding(10.dp),
        textStyle = TextStyle(color = colorResource(id = R.color.color_000000),
            fontSize = getDisplayService().getFontSize(14F).sp),
        cursorBrush = SolidColor(colorResource(id = R.color.color_C40000)),
        decorationBox = {
            it.invoke()
        })
}
