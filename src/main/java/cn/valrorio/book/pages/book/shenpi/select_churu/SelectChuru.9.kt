package cn.valrorio.book.pages.book.shenpi.select_churu

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.userService

/**
 * The selected person is always the current user, even for managers. The start date begins as a
 * dash placeholder, and only the end date comes from the month range.
 */
private fun defaultParam(isManager: Boolean): SelectChuruParam {
    val range = currentMonthRange()
    val currentPerson = currentUserPerson()
    // Managers start with an empty applicant; everyone else starts with themselves
    return SelectChuruParam(
        applicant = if (isManager) SelectChuruPerson() else currentPerson,
        selectedPerson = currentPerson,
        startTime = "----/--/--",
        endTime = range.second
    )
}

private fun currentUserPerson(): SelectChuruPerson {
    // Runtime user info is preferred, and the stored user is used only when it is null.
    val user = userService.getRuntimeUserInfo() ?: userService.getUser()
    // Fall back to the runtime user id when the profile has no valid id
    val currentPersonId = user.userId.takeIf { it > 0 } ?: userService.getRuntimeUserId()
    return SelectChuruPerson(
        userId = currentPersonId,
        name = user.nickname,
        headImgUrl = user.portraitUrl
    )
}

@Composable
private fun SelectChuruBottomBar(
    onRefuseClick: () -> Unit,
    onPassClick: () -> Unit
) {
    // The background is applied before navigationBarsPadding, so the white fill also extends
    // behind the system navigation bar.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(id = cn.valrorio.book.R.color.color_FFFFFF))
            .navigationBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        HorizontalDivider(
            thickness = 0.5.dp,
            color = colorResource(id = cn.valrorio.book.R.color.color_DCDCDC)
        )
        // The 54dp height minus 6dp top and bottom padding leaves 42dp, exactly the height
        // ActionButton gives each button.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(54.dp)
                .padding(start = 15.dp, top = 6.dp, end = 15.dp, bottom = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(7.5.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            ActionButton(
                text = "拒绝",
                color = colorResource(id = cn.valrorio.book.R.color.color_F68B00),
                modifier = Modifier.width(101.25.dp),
                onClick = onRefuseClick
            )
            // Takes whatever width remains after the fixed refuse button. For example, on a
            // 375dp-wide bar it gets 375 - 30 padding - 7.5 spacing - 101.25 = 236.25dp.
            ActionButton(
                text = "同意",
                color = colorResource(id = cn.valrorio.book.R.color.color_C40000),
                modifier = Modifier.weight(1f),
                onClick = onPassClick
            )
        }
    }
}

@Composable
private fun ActionButton(
    text: String,
    color: Color,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    // The clip comes before background and clickable, so both the fill and the touch ripple stay
    // inside the circle shape.
    Box(
        modifier = modifier
            .height(42.dp)
            .clip(CircleShape)
            .background(color)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = text,
            color = colorResource(id = cn.valrorio.book.R.color.color_save_text),
            fontSize = displayService.getFontSize(15f).sp,
            fontWeight = FontWeight.Bold
        )
    }
}
