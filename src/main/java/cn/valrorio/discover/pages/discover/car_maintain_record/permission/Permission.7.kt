package cn.valrorio.discover.pages.discover.car_maintain_record.permission

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.discover.R
import coil.compose.AsyncImage

/** 成员头像。 */
@Composable
private fun PermissionAvatar(url: String) {
    // A blank URL becomes a null model, so Coil shows the fallback portrait straight away instead
    // of trying to load an empty address.
    AsyncImage(
        model = url.ifBlank { null },
        contentDescription = null,
        modifier = Modifier
            .size(40.dp)
            .clip(CircleShape)
            .border(0.5.dp, colorResource(R.color.color_DCDCDC), CircleShape)
            .background(colorResource(R.color.color_F0F0F0)),
        placeholder = painterResource(R.drawable.default_portrait),
        error = painterResource(R.drawable.default_portrait),
        fallback = painterResource(R.drawable.default_portrait),
        contentScale = ContentScale.Crop,
    )
}

/**
 * 权限开关。按选中状态在 toggle2（开启）与 toggle1（关闭）两张图之间切换，
 * 这里采用资源切换而非动画。本组件只负责渲染。
 */
@Composable
private fun PermissionToggle(checked: Boolean) {
    Row(
        modifier = Modifier
            .width(50.dp)
            .padding(end = 20.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Image(
            painter = painterResource(
                id = if (checked) R.drawable.toggle2 else R.drawable.toggle1
            ),
            contentDescription = null,
            modifier = Modifier.size(37.5.dp, 22.5.dp),
        )
    }
}

/**
 * 「删除成员」按钮。
 *
 * 视觉：黑色描边 + 黑字。
 */
@Composable
private fun DeleteMemberButton() {
    // Padding comes before width, height and border, so the 20dp end margin lies outside the 90×30
    // outlined box. Moving it after the border would shrink the text area inside the outline
    // instead.
    Row(
        modifier = Modifier
            .padding(end = 20.dp)
            .width(90.dp)
            .height(30.dp)
            .border(1.dp, colorResource(R.color.color_000000), RoundedCornerShape(20.dp)),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Font size and line height both go through getFontSize, so they are derived the same way
        // from the base values 14 and 15.
        Text(
            text = "删除成员",
            fontSize = getDisplayService().getFontSize(14f).sp,
            color = colorResource(R.color.color_000000),
            lineHeight = getDisplayService().getFontSize(15f).sp,
        )
    }
}

/**
 * 「以下是其他账本成员」分隔行，灰色文字（A9A9A9）。
 */
@Composable
internal fun ExternalMemberHeader() {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(27.5.dp)
            .background(colorResource(R.color.color_F0F0F0)),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // These sizes follow the same pattern as the delete button, using base values 13 and 14.
        Text(
            text = "以下是其他账本成员",
            fontSize = getDisplayService().getFontSize(13f).sp,
            color = colorResource(R.color.color_A9A9A9),
            lineHeight = getDisplayService().getFontSize(14f).sp,
        )
    }
}
