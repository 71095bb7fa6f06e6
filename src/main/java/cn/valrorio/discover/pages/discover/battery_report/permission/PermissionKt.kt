/*
 * Stateless Compose pieces for a member permission list: a circular avatar loaded with Coil, a
 * toggle that only displays state, a bordered delete label, and a grey section header. None of
 * them take click handlers or hold state, so callers pass the URL or checked flag and attach any
 * interaction from outside. Each font size and line height is passed through
 * getDisplayService().getFontSize before conversion to sp.
 */
package cn.valrorio.discover.pages.discover.battery_report.permission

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

/**
 * 成员头像，地址为空时显示默认头像
 */
@Composable
internal fun PermissionAvatar(url: String) {
    // A blank or whitespace-only URL becomes a null model, so Coil shows the fallback image; the
    // same default portrait is also used while loading and on error.
    AsyncImage(
        model = url.takeIf { it.isNotBlank() },
        contentDescription = null,
        modifier = Modifier
            .size(40.dp)
            .clip(CircleShape)
            .border(0.5.dp, colorResource(id = R.color.color_DCDCDC), CircleShape)
            .background(color = colorResource(id = R.color.color_F0F0F0)),
        placeholder = painterResource(id = R.drawable.default_portrait),
        error = painterResource(id = R.drawable.default_portrait),
        fallback = painterResource(id = R.drawable.default_portrait),
        contentScale = ContentScale.Crop
    )
}



/**
 * 权限开关
 */
@Composable
internal fun PermissionToggle(checked: Boolean){
    // The row applies the width before the end padding, so the 20dp padding is carved out of the
    // 50dp width rather than added to it.
    Row(
        modifier = Modifier
            .width(50.dp)
            .padding(end = 20.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Passing true shows toggle2 and false shows toggle1; swapping these two drawables would
        // invert the displayed state.
        Image(
            painter = painterResource(id = if (checked) R.drawable.toggle2 else R.drawable.toggle1),
            contentDescription = null,
            modifier = Modifier.size(37.5.dp,22.5.dp)
        )
    }
}

/**
 * 删除成员
 */
@Composable
internal fun DeleteMemberButton(){
    // Here the padding comes before the width, so the 20dp gap sits outside the 90x30dp bordered
    // area. The 20dp corner radius is more than half the 30dp height, so the ends are fully
    // rounded.
    Row(
        modifier = Modifier
            .padding(end = 20.dp)
            .width(90.dp)
            .height(30.dp)
            .border(
                width = 1.dp,
                color = colorResource(id = R.color.color_000000),
                shape = RoundedCornerShape(20.dp)
            ),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = "删除成员",
            color = colorResource(id = R.color.color_000000),
            fontSize = getDisplayService().getFontSize(14f).sp,
            lineHeight = getDisplayService().getFontSize(15f).sp
        )
    }
}

/**
 * 以下是其他账本成员
 */
@Composable
fun ExternalMemberHeader(){
    // This header is public, unlike the internal helpers above, and spans the full width as a
    // separator band.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(27.5.dp)
            .background(color = colorResource(id = R.color.color_F0F0F0)),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = "以下是其他账本成员",
            color = colorResource(id = R.color.color_A9A9A9),
            fontSize = getDisplayService().getFontSize(13f).sp,
            lineHeight = getDisplayService().getFontSize(14f).sp
        )
    }
}
