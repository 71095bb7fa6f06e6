package cn.valrorio.book.pages.book.shenpi.select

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
import cn.valrorio.book.R
import cn.valrorio.book.services.BookServiceBookContact
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.userService

// Bottom action bar of the select screen with its two buttons, plus helpers that
// make default selection values and map contact or current-user data onto a person.

@Composable
private fun SelectBottomBar(
    onRefuseClick: () -> Unit,
    onPassClick: () -> Unit
) {
    // Background comes before navigationBarsPadding, so the white fill reaches under the
    // navigation bar.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF))
            .navigationBarsPadding()
    ) {
        HorizontalDivider(thickness = 0.5.dp, color = colorResource(R.color.color_DCDCDC))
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
                color = colorResource(R.color.color_F68B00),
                modifier = Modifier.width(101.25.dp),
                onClick = onRefuseClick
            )
            // Takes all width left after the 101.25 dp refuse button and the 7.5 dp gap.
            ActionButton(
                text = "同意",
                color = colorResource(R.color.color_C40000),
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
    // Clipping before background and clickable keeps the fill and the touch ripple inside the pill
    // shape.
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
            color = colorResource(R.color.color_save_text),
            fontSize = displayService.getFontSize(15f).sp,
            fontWeight = FontWeight.Bold
        )
    }
}

/**
 * A manager gets an empty forPerson; everyone else is preset to the current user, who is always
 * appPerson.
 */
private fun defaultParam(isManager: Boolean): SelectParam {
    val (_, endTime) = currentMonthRange()
    val currentPerson = currentUserPerson()
    // The start date stays unset; only the end of the current month is prefilled.
    return SelectParam(
        forPerson = if (isManager) SelectPerson() else currentPerson,
        appPerson = currentPerson,
        timeLabel = "----/--/--",
        timeValue = endTime
    )
}

private fun currentUserPerson(): SelectPerson {
    // Runtime info takes precedence over the stored user.
    val user = userService.getRuntimeUserInfo() ?: userService.getUser()
    // A non-positive id on the user record is replaced by the runtime id, while name and portrait
    // still come from the record.
    val userId = user.userId.takeIf { it > 0L } ?: userService.getRuntimeUserId()
    val name = user.nickname
    val avatar = user.portraitUrl
    return SelectPerson(userId = userId, name = name, portrait = avatar)
}

private fun BookServiceBookContact.toSelectPerson(
    fallback: SelectPerson
): SelectPerson {
    // A non-positive contact id counts as missing and takes the fallback id.
    val resolvedUserId = userId.takeIf { it > 0L } ?: fallback.userId
    // The first non-blank of name, nickname and realname wins; if all are blank the fallback name
    // is used, which may itself be blank.
    val resolvedName = name.ifBlank { nickname }.ifBlank { realname }.ifBlank { fallback.name }
    val resolvedPortrait = portrait.ifBlank { fallback.portrait }
    return SelectPerson(
        userId = resolvedUserId,
        name = resolvedName,
        portrait = resolvedPortrait
    )
}

private fun SelectPerson.withCurrentBookPersonName(currentPerson: SelectPerson): SelectPerson {
    // Only a positive id equal to the current person's id triggers the swap, so non-positive ids
    // never match; a blank current name leaves this person unchanged.
    if (userId > 0L && userId == currentPerson.userId && currentPerson.name.isNotBlank()) {
        // The existing portrait is kept; the current one only fills a blank.
        return copy(
            name = currentPerson.name,
            portrait = portrait.ifBlank { currentPerson.portrait }
        )
    }
    return this
}
