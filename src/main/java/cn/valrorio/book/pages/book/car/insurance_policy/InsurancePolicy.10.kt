package cn.valrorio.book.pages.book.car.insurance_policy

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.services.getDisplayService

@Composable
fun InsurancePolicyLinkEditor(link: String, companyName: String, onClick: () -> Unit) {
    // Order matters: the first padding sits outside the clip, background and click area, and the
    // second pads inside them. The 140dp height applies to the content, so the grey box is 180dp
    // tall.
    Box(Modifier
        .fillMaxWidth()
        .padding(start = 22.dp, top = 25.dp, end = 22.dp, bottom = 0.dp)
        .clip(RoundedCornerShape(4.dp))
        .background(colorResource(id = R.color.color_F0F0F0))
        .clickable {
            onClick()
        }
        .padding(horizontal = 20.dp, vertical = 20.dp)
        .height((140.0).dp), contentAlignment = Alignment.CenterStart) {
        // While no link is set, a grey hint is shown instead of the link
        Text((if (link.isBlank()) "把此车的${if (companyName.isBlank()) "保险" else companyName}电子保单链接粘贴到此处即可随时查看哦。" else link), color = colorResource(id = if (link.isBlank()) R.color.color_A9A9A9 else R.color.color_000000), fontSize = getDisplayService().getFontSize(if (link.isBlank()) (18.0f) else (17.0f)).sp, lineHeight = getDisplayService().getFontSize(if (link.isBlank()) (27.0f) else (25.0f)).sp, overflow = TextOverflow.Ellipsis, maxLines = if (link.isBlank()) Int.MAX_VALUE else 6)
    }
    // This warning is shown whether or not a link is set.
    Text("温馨提示：由于微信、抖音、快手等平台和部分浏览器可能限制打开或不兼容链接形式打开，可能会造成您的链接仅能在优驰本APP上查看；如果您需要客户全网无忧查看，强烈建议您上传图片或PDF文件。", Modifier.padding(start = 22.dp, top = 20.dp, end = 22.dp, bottom = 0.dp), color = colorResource(id = R.color.color_C40000), fontSize = getDisplayService().getFontSize(13.0f).sp, lineHeight = getDisplayService().getFontSize(17.0f).sp)
}

@Composable private fun InsurancePolicyBottomBar(isModify: Boolean, onCancel: () -> Unit, onSave: () -> Unit) {
    // The border and white background come before the navigation-bar inset, so both extend under
    // the system bar. The buttons stay above it.
    Row(Modifier.fillMaxWidth().background(colorResource(id = R.color.color_FFFFFF)).border(0.5.dp, colorResource(id = R.color.color_DCDCDC)).navigationBarsPadding().padding(top = 6.dp, bottom = 6.dp), horizontalArrangement = if (isModify) Arrangement.SpaceBetween else Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
        if (isModify) {
            InsurancePolicyButton("取消", color = colorResource(id = R.color.color_A9A9A9), modifier = Modifier.padding(start = 20.dp).width(110.dp), onCancel)
            Spacer(modifier = Modifier.width(10.dp))
        }
        // In modify mode Save takes the width left after the 110dp Cancel and the 10dp spacer. Its
        // 20dp end padding mirrors Cancel's start padding. Otherwise it fills 88.3% of the row and
        // is centred.
        InsurancePolicyButton("保存", color = colorResource(id = R.color.color_C40000), modifier = (if (isModify) Modifier.weight(1f) else Modifier.fillMaxWidth(0.883f)).padding(start = 0.dp, top = 0.dp, end = if (isModify) 20.dp else 0.dp, bottom = 0.dp), onSave)
    }
}
