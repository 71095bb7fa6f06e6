package cn.valrorio.book.pages.book.manage.contacts.info

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.components.ImageThumb
import cn.valrorio.common.services.getDisplayService

@Composable
private fun CallPhoneIcon(
    hideIcon: Boolean,
    onClick: () -> Unit
) {
    if (!hideIcon) {
        // Padding comes before clickable, so only the 60x18dp image takes taps, not the 10dp gap.
        // When hidden, nothing is emitted and no space is kept.
        Image(
            painter = painterResource(R.drawable.call_phone),
            contentDescription = null,
            modifier = Modifier
                .padding(start = 10.dp)
                .width(60.dp)
                .height(18.dp)
                .clickable(onClick = onClick)
        )
    }
}

@Composable
private fun ContactInfoTextLine(
    label: String,
    value: String,
    primaryTextColor: Color,
    secondaryTextColor: Color,
    modifier: Modifier = Modifier,
    trailing: @Composable (() -> Unit)? = null
) {
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = label,
            color = secondaryTextColor,
            fontSize = getDisplayService().getFontSize(15f).sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        Text(
            text = value,
            color = primaryTextColor,
            fontSize = getDisplayService().getFontSize(15f).sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(start = 8.dp),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        // A null trailing slot adds nothing after the value.
        trailing?.invoke()
    }
}

@Composable
private fun ContactInfoAvatar(
    url: String,
    modifier: Modifier = Modifier
) {
    // Clipping before the background keeps the grey fill circular, and the border uses the same
    // CircleShape.
    Box(
        modifier = modifier
            .clip(CircleShape)
            .background(colorResource(R.color.color_F0F0F0))
            .border(0.5.dp, colorResource(R.color.color_DCDCDC), CircleShape),
        contentAlignment = Alignment.Center
    ) {
        // Box draws children in order, so this full-size background always sits under the 86dp
        // portrait, which is centred on it.
        Image(
            painter = painterResource(R.drawable.portrait_bg),
            contentDescription = null,
            modifier = Modifier.fillMaxSize()
        )
        // Any blank url, including one of only whitespace, shows the bundled default portrait and
        // loads nothing.
        if (url.isBlank()) {
            Image(
                painter = painterResource(R.drawable.default_portrait),
                contentDescription = null,
                modifier = Modifier
                    .size(86.dp)
                    .clip(CircleShape),
                contentScale = ContentScale.Crop
            )
        } else {
            // The 43dp corner radius is half of the 86dp width and height, so the thumbnail's own
            // rounding matches the circular clip.
            ImageThumb(
                url = url,
                modifier = Modifier
                    .size(86.dp)
                    .clip(CircleShape),
                outnerWidth = 86.dp,
                outnerHeight = 86.dp,
                outnerRound = 43.dp,
                contentScale = ContentScale.Crop
            )
        }
    }
}
