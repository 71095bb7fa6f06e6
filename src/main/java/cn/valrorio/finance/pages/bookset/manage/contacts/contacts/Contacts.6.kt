package cn.valrorio.finance.pages.bookset.manage.contacts.contacts

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.PressPosition
import cn.valrorio.common.components.pressEffectClickable
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.finance.R

private val AvatarSize = 40.dp

private val AvatarLeftPadding = 15.dp

private val AvatarRightPadding = 15.dp

private const val NameFontSize = 16f

private const val NameLineHeight = 18f

private const val RoleFontSize = 12f

private const val RoleLineHeight = 14f

private const val UnactiveTipFontSize = 11f

private const val UnactiveTipLineHeight = 13f

private val RowHeight = 60.dp

/**
 * Equals AvatarLeftPadding + AvatarSize + AvatarRightPadding (15 + 40 + 15 = 70), so the divider
 * starts where the name text starts.
 */
private val DividerStartPadding = 70.dp

private val DividerEndPadding = 0.dp

/**
 * Fraction of the inner row's width, not the screen's. For example, an inner row 300dp wide gives
 * a 140dp name column.
 */
private const val NameColumnWidthFraction = 0.4667f

@Composable
private fun ContactSection(
    title: String,
    sectionKey: String = "",
    isCollapsed: Boolean = false,
    onToggleCollapse: ((String) -> Unit)? = null,
    items: List<MemberItem>,
    showUnactiveTip: Boolean = false,
    onContactClick: (MemberItem) -> Unit,
    sectionBackground: Color,
    dividerColor: Color
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(sectionBackground)
    ) {
        // The last item gets no divider, so the section never ends with a line. An empty list
        // renders an empty column.
        items.forEachIndexed { index, item ->
            ContactRow(
                item = item,
                isLast = index == items.lastIndex,
                showUnactiveTip = showUnactiveTip,
                dividerColor = dividerColor,
                onClick = { onContactClick(item) }
            )
        }
    }
}

/**
 * Emits the row and its divider as siblings, so it relies on the caller's Column to stack the
 * divider below the row.
 */
@Composable
private fun ContactRow(
    item: MemberItem,
    isLast: Boolean,
    showUnactiveTip: Boolean,
    dividerColor: Color,
    onClick: () -> Unit
) {
    // 空角色显示为"成员"，"老板"显示为"创建人"，其余原样显示。
    val displayRole = when (item.role.trim()) {
        "" -> "成员"
        "老板" -> "创建人"
        else -> item.role
    }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(RowHeight)
            .background(colorResource(id = R.color.color_FFFFFF))
            .pressEffectClickable(PressPosition.FullRow, onClick = onClick),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Avatar(
            url = item.avatar,
            modifier = Modifier
                .padding(start = AvatarLeftPadding)
                .size(AvatarSize)
        )

        // weight(1f) gives this row all the width left after the avatar and its padding.
        Row(
            modifier = Modifier
                .padding(start = AvatarRightPadding)
                .weight(1f)
                .height(RowHeight),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth(NameColumnWidthFraction)
                    .height(RowHeight),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.Start
            ) {
                // Line height goes through the same getFontSize call as font size, so scaled text
                // keeps its spacing in proportion.
                Text(
                    text = item.displayName(),
                    color = colorResource(id = R.color.color_000000),
                    fontSize = getDisplayService().getFontSize(NameFontSize).sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = getDisplayService().getFontSize(NameLineHeight).sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                Text(
                    text = displayRole,
                    color = colorResource(id = R.color.color_A9A9A9),
                    fontSize = getDisplayService().getFontSize(RoleFontSize).sp,
                    lineHeight = getDisplayService().getFontSize(RoleLineHeight).sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }

            // Pushes the tip and the arrow to the end, whatever width the name column takes.
            Spacer(modifier = Modifier.weight(1f))

            if (showUnactiveTip) {
                Text(
                    text = "暂未注册登录",
                    modifier = Modifier.padding(start = 8.dp, end = 5.dp),
                    color = colorResource(id = R.color.color_C40000),
                    fontSize = getDisplayService().getFontSize(UnactiveTipFontSize).sp,
                    lineHeight = getDisplayService().getFontSize(UnactiveTipLineHeight).sp
                )
            }

            // rotate only changes drawing, so the layout still reserves 11×9dp for the arrow.
            Image(
                painter = painterResource(id = R.drawable.arrow),
                contentDescription = null,
                modifier = Modifier
                    .padding(end = 15.dp)
                    .size(width = 11.dp, height = 9.dp)
                    .rotate(-90f)
            )
        }
    }

    // 分隔线：左 70 起，右无 padding。
    if (!isLast) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = DividerStartPadding, end = DividerEndPadding)
                .height(0.5.dp)
                .background(dividerColor)
        )
    }
}
