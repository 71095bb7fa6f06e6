package cn.valrorio.book.pages.book.customer.permission

import androidx.compose.foundation.Image
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.services.displayService

/**
 * 17.5 * 4 = 70dp. The header Row and its trailing blank column both use it, so they keep the same
 * height.
 */
private val HeaderHeight = (17.5f * 4).dp

/**
 * checked only picks the toggle image. A tap goes to onClick, and the caller must change checked
 * to update the image.
 */
@Composable
private fun SettingToggleRow(
    text: String,
    checked: Boolean,
    enabled: Boolean,
    dividerHeight: Dp,
    onClick: () -> Unit
) {
    // When enabled is false, taps are ignored but the current toggle image is still shown.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(id = R.color.color_FFFFFF))
            .clickable(enabled = enabled, onClick = onClick)
            .padding(start = (3.75f * 4).dp, top = (3.75f * 4).dp, bottom = (3.75f * 4).dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // 标题
        Text(
            text = text,
            modifier = Modifier
                .weight(1f)
                .padding(end = (2.5f * 4).dp),
            color = colorResource(id = R.color.color_333333),
            fontSize = displayService.getFontSize(14f).sp,
            lineHeight = displayService.getFontSize(18f).sp
        )

        // 开关图片：选中 toggle2，未选 toggle1
        Image(
            painter = painterResource(
                id = if (checked) R.drawable.toggle2 else R.drawable.toggle1
            ),
            contentDescription = null,
            modifier = Modifier
                .padding(end = (3.75f * 4).dp)
                .size(width = 37.5.dp, height = 22.5.dp)
        )
    }

    // 分割线高于 1dp 时用 color_F0F0F0，否则用 color_DCDCDC
    val dividerColor = if (dividerHeight > 1.dp) {
        R.color.color_F0F0F0
    } else {
        R.color.color_DCDCDC
    }
    // The divider is emitted after the Row, not inside it, so the Row's start padding does not
    // indent it.
    Spacer(
        modifier = Modifier
            .fillMaxWidth()
            .height(dividerHeight)
            .background(colorResource(id = dividerColor))
    )
}

@Composable
private fun PermissionHeader(
    contacts: List<CustomerPermissionContact>,
    scrollState: ScrollState,
    dividerColor: Color
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(HeaderHeight)
            .background(colorResource(id = R.color.color_FFFFFF)),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // This sits outside the scrolling Row, so it never scrolls.
        MemberTitleHeader(dividerColor)

        // This Row takes only the width left after the title column and scrolls horizontally
        // inside it. The title stays fixed while the contact columns move with scrollState.
        Row(
            modifier = Modifier
                .weight(1f)
                .horizontalScroll(scrollState),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // With an empty contact list, only the trailing 50dp blank column is drawn after the
            // title.
            contacts.forEach { contact ->
                MemberHeaderCell(contact, dividerColor)
            }

            // 末尾 50dp 宽的留白列
            Spacer(
                modifier = permissionCellBorder(
                    Modifier
                        .width(50.dp)
                        .height(HeaderHeight)
                        .background(colorResource(id = R.color.color_FFFFFF)),
                    dividerColor,
                    showRight = false
                )
            )
        }
    }
}
