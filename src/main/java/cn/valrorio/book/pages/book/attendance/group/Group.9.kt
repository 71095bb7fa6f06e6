package cn.valrorio.book.pages.book.attendance.group

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.displayService

@Composable
private fun GroupSwitchRow(
    title: String,
    checked: Boolean,
    onClick: () -> Unit
) {
    // Keyed on title, so a row showing a different title gets a fresh interaction source and does
    // not carry over a pressed state.
    val interactionSource = remember(title) { MutableInteractionSource() }
    // The ripple is turned off with indication = null, so this pressed flag alone provides the
    // touch feedback by swapping the background colour.
    val pressed by interactionSource.collectIsPressedAsState()
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(50.dp)
            .background(colorResource(if (pressed) cn.valrorio.book.R.color.color_pressed else cn.valrorio.book.R.color.color_FFFFFF))
            .clickable(interactionSource = interactionSource, indication = null, onClick = onClick),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The outer row centres this 92% wide row, leaving 4% of the width free on each side.
        Row(
            modifier = Modifier.fillMaxWidth(0.92f),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the title only the space the toggle leaves, so a long title is cut
            // to one ellipsized line instead of pushing the toggle out.
            Text(
                text = title,
                modifier = Modifier.weight(1f),
                color = colorResource(cn.valrorio.book.R.color.color_000000),
                fontSize = displayService.getFontSize(15f).sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            // Shows toggle2 when checked and toggle1 otherwise; the row reports the click and does
            // not change checked itself.
            Image(
                painter = painterResource(if (checked) cn.valrorio.book.R.drawable.toggle2 else cn.valrorio.book.R.drawable.toggle1),
                contentDescription = null,
                modifier = Modifier
                    .padding(start = 12.dp)
                    .width(38.dp)
                    .height(23.dp)
            )
        }
    }
}

@Composable
private fun DeleteGroupButton(onClick: () -> Unit) {
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    // Padding comes before background and clickable, so the 15dp and 100dp margins stay outside
    // the pressed colour and the touch area.
    Row(
        modifier = Modifier
            .padding(top = 15.dp, bottom = 100.dp)
            .fillMaxWidth()
            .height(50.dp)
            .background(colorResource(if (pressed) cn.valrorio.book.R.color.color_pressed else cn.valrorio.book.R.color.color_FFFFFF))
            .clickable(interactionSource = interactionSource, indication = null, onClick = onClick),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = "删除考勤组",
            color = colorResource(cn.valrorio.book.R.color.color_C40000),
            fontSize = displayService.getFontSize(15f).sp
        )
    }
}

/**
 * The group name is read from the key "name". rawMap keeps the whole source map, so fields not
 * copied here can still be read.
 */
private fun Map<String, Any?>.toAttendanceGroupData(): AttendanceGroupData {
    return AttendanceGroupData(
        groupId = firstLong("groupId"),
        groupName = firstString("name"),
        isManager = firstBoolean("manager"),
        rawMap = this
    )
}

private fun Map<String, Any?>.toAttendanceManagerItem(): AttendanceManagerItem {
    return AttendanceManagerItem(
        userId = firstLong("userId"),
        userName = firstString("name"),
        role = firstString("role"),
        isManager = firstBoolean("manager")
    )
}

private fun Map<String, Any?>.toAttendanceMemberItem(): AttendanceMemberItem {
    return AttendanceMemberItem(
        userId = firstLong("userId"),
        userName = firstString("name")
    )
}
