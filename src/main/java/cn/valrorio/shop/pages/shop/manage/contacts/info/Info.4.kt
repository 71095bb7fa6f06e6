package cn.valrorio.shop.pages.shop.manage.contacts.info

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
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
import cn.valrorio.common.components.Icon
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.shop.R
import coil.compose.AsyncImage

// Shows the remote portrait when a URL is given, otherwise the bundled placeholder.
@Composable
private fun Avatar(url: String, modifier: Modifier = Modifier) {
    Box(
        modifier = modifier, contentAlignment = Alignment.Center
    ) {
        // Drawn first and filling the box, so the 86dp portrait stacks centred on top of this
        // background.
        Image(
            painter = painterResource(id = R.drawable.portrait_bg2),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
        )
        // A blank or whitespace-only URL counts as no URL, so no remote load is attempted.
        if (url.isNotBlank()) {
            AsyncImage(
                modifier = Modifier
                    .size(86.dp)
                    .clip(CircleShape),
                model = url,
                contentDescription = null,
                contentScale = ContentScale.Crop,
            )
        } else {
            // Same 86dp size and circular clip as the remote image, so switching between them does
            // not shift the layout.
            Image(
                painter = painterResource(id = R.drawable.portrait),
                contentDescription = null,
                modifier = Modifier
                    .size(86.dp)
                    .clip(CircleShape),
                contentScale = ContentScale.Crop,
            )

        }
    }
}

@Composable
private fun InfoLabel(text: String) {
    Text(
        text = text,
        color = colorResource(R.color.color_8B8B8B),
        fontSize = getDisplayService().getFontSize(15f).sp,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
    )
}

@Composable
private fun SettingRow(
    title: String,
    value: String,
    valueColor: Color,
    cardBg: Color,
    modifier: Modifier = Modifier,
    titleBold: Boolean = false,
    valueBold: Boolean = false,
    onClick: () -> Unit,
) {
    // The order matters: background and clickable come before padding, so the fill and the touch
    // area cover the whole row, including the 20dp side insets.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(55.dp)
            .background(cardBg)
            .clickable(onClick = onClick)
            .padding(start = 20.dp, end = 20.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = title,
            modifier = Modifier.weight(1f),
            color = colorResource(R.color.color_333333),
            fontSize = getDisplayService().getFontSize(15f).sp,
            fontWeight = if (titleBold) FontWeight.Bold else FontWeight.Normal,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        Row(
            modifier = Modifier.padding(start = 12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = value,
                color = valueColor,
                fontSize = getDisplayService().getFontSize(15f).sp,
                fontWeight = if (valueBold) FontWeight.Bold else FontWeight.Normal,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // Stays after the value with a fixed 7.5dp gap.
            Icon(
                text = "\uEAC3",
                fontSize = 14f,
                color = colorResource(R.color.color_000000),
                modifier = Modifier.padding(start = 7.5.dp),
            )
        }
    }
}
