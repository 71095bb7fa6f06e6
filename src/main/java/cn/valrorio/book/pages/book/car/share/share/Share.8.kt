package cn.valrorio.book.pages.book.car.share.share

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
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
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.Icon
import cn.valrorio.common.services.getDisplayService

@Composable
private fun ShareSectionTitle(
    text: String,
    secondaryText: Color
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(30.dp)
            .padding(start = 15.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = text,
            color = secondaryText,
            fontSize = getDisplayService().getFontSize(14f).sp
        )
    }
}

@Composable
private fun ShareActionItem(
    iconRes: Int,
    text: String,
    panelBackground: Color,
    primaryText: Color,
    arrowColor: Color,
    dividerColor: Color,
    onClick: () -> Unit
) {
    // The whole cell, divider included, is one tap target, and the ripple draws over the panel
    // background.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .height(55.dp)
            .background(panelBackground)
            .clickable(onClick = onClick),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The weight gives this row whatever height the divider leaves, so 55dp minus 0.5dp is
        // 54.5dp, and the divider stays pinned at the bottom.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .padding(vertical = 5.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The weight lets the icon and label take the leftover width, so the trailing icon
            // keeps its place and a long label is cut short instead of pushing it off.
            Row(
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The 15dp start inset matches the section title's inset, so titles line up with
                // the icons.
                Image(
                    painter = painterResource(iconRes),
                    contentDescription = null,
                    modifier = Modifier
                        .padding(start = 15.dp)
                        .size(28.dp)
                )
                // One line with an ellipsis keeps long labels inside the fixed 55dp height.
                Text(
                    text = text,
                    modifier = Modifier.padding(start = 10.dp),
                    color = primaryText,
                    fontSize = getDisplayService().getFontSize(15f).sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }
            Icon(
                name = "\uEAC3",
                size = 14f,
                color = arrowColor,
                modifier = Modifier.padding(end = 15.dp)
            )
        }
        HorizontalDivider(
            thickness = 0.5.dp,
            color = dividerColor
        )
    }
}
