package cn.valrorio.book.pages.book.car.alarm

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.components.Icon
import cn.valrorio.common.services.getDisplayService
import coil.compose.AsyncImage

/**
 * Full-width white row whose click target covers the whole width, including the 15dp inset around
 * the content.
 */
@Composable
private fun AlarmRow(onClick: () -> Unit, content: @Composable () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(color = colorResource(id = R.color.color_FFFFFF))
            .clickable { onClick() },
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.Top
    ) {
        // drawBottomDivider comes after the horizontal padding and before the vertical one, so the
        // divider is inset 15dp at the sides but spans the full height and sits at the row's
        // bottom edge.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 15.dp)
                .drawBottomDivider(colorResource(R.color.color_F0F0F0))
                .padding(vertical = 15.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            content.invoke()
        }
    }
}

@Composable
private fun AlarmMemberSummary(list: List<AlarmMember>) {
    Row(
        modifier = Modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        val member = list.firstOrNull()
        // A first member with userId of 0 or below is treated like an empty list and shows "0人".
        if (member != null && member.userId > 0) {
            AsyncImage(
                // Fall back to a default avatar when the member has no portrait
                model = member.portrait.ifBlank {
                    "https://assets.example/common/bg/46aeda5af72f44ba818423c6cb54799a.png"
                },
                contentDescription = null,
                modifier = Modifier
                    .size(30.dp)
                    .clip(CircleShape)
                    .border(0.5.dp, colorResource(R.color.color_F0F0F0), CircleShape),
                contentScale = ContentScale.Crop
            )
            // The 10dp end gap only appears when the count text follows.
            Text(
                text = member.name,
                modifier = Modifier
                    .padding(start = 7.5.dp, end = if (list.size < 2) 0.dp else 10.dp)
                    .widthIn(max = 100.dp),
                color = colorResource(R.color.color_454545),
                fontSize = getDisplayService().getFontSize(15f).sp,
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            // The count is the full list size, first member included: three members show the name
            // plus "等3人".
            if (list.size >= 2)
                Text(
                    text = "等${list.size}人",
                    color = colorResource(R.color.color_000000),
                    fontSize = getDisplayService().getFontSize(16f).sp,
                    fontWeight = FontWeight.Bold
                )
        } else {
            Text(
                text = "0人",
                color = colorResource(R.color.color_A9A9A9),
                fontSize = getDisplayService().getFontSize(16f).sp
            )
        }
        // Shown in both branches, after the summary.
        Icon("\ueac3", 13f, colorResource(R.color.color_8B8B8B), modifier = Modifier.padding(start = 10.dp))
    }
}
