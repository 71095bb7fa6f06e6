package cn.valrorio.discover.pages.discover.car_maintain.permission

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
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

// Member-list widgets of the car maintenance permission screen: an avatar,
// a toggle switch, a delete button and a header for other members.

@Composable
private fun PermissionAvatar(url: String) {
    // Blank URLs become null, so Coil shows the fallback portrait instead of requesting an empty
    // address. Failed loads show the same image through the error painter.
    AsyncImage(
        model = url.takeIf { !it.isBlank() },
        contentDescription = null,
        modifier = Modifier
            .size(40.dp)
            .clip(CircleShape)
            .border(0.5.dp, colorResource(id = R.color.color_DCDCDC), CircleShape)
            .background(colorResource(id = R.color.color_F0F0F0)),
        placeholder = painterResource(id = R.drawable.default_portrait),
        error = painterResource(id = R.drawable.default_portrait),
        fallback = painterResource(id = R.drawable.default_portrait),
        contentScale = ContentScale.Crop,
    )
}

@Composable
private fun PermissionToggle(checked: Boolean) {
    // The 50dp width includes the 20dp end padding.
    androidx.compose.foundation.layout.Row(
        modifier = Modifier
            .width(50.dp)
            .padding(end = 20.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // toggle2 is the checked image and toggle1 the unchecked one.
        Image(
            painter = painterResource(
                id = if (checked) R.drawable.toggle2 else R.drawable.toggle1
            ),
            contentDescription = null,
            modifier = Modifier.size(width = 37.5.dp, height = 22.5.dp)
        )
    }
}

@Composable
private fun DeleteMemberButton() {
    // Padding comes before width and border, so the 20dp gap sits outside the bordered 90x30dp
    // pill. The 20dp corner radius is more than half the 30dp height, so Compose clamps it and the
    // ends draw as full semicircles.
    androidx.compose.foundation.layout.Row(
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
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Font size and line height both go through getFontSize rather than being raw sp values.
        // The line height is passed one unit above the font size.
        androidx.compose.material3.Text(
            text = "删除成员",
            color = colorResource(id = R.color.color_000000),
            fontSize = getDisplayService().getFontSize(14f).sp,
            lineHeight = getDisplayService().getFontSize(15f).sp,
        )
    }
}

@Composable
fun ExternalMemberHeader() {
    androidx.compose.foundation.layout.Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(27.5.dp)
            .background(colorResource(id = R.color.color_F0F0F0)),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        androidx.compose.material3.Text(
            text = "以下是其他账本成员",
            color = colorResource(id = R.color.color_A9A9A9),
            fontSize = getDisplayService().getFontSize(13f).sp,
            lineHeight = getDisplayService().getFontSize(14f).sp,
        )
    }
}
