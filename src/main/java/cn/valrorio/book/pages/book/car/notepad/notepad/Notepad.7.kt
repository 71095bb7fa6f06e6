package cn.valrorio.book.pages.book.car.notepad.notepad

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.userService
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// 纯红
private val NotepadRed = Color(0xFFC40000)

/** 底部操作栏：删除（次级）/ 保存（主）。 */
@Composable
private fun NotepadBottomBar(
    isCreateMode: Boolean,
    billId: Long,
    isDarkMode: Boolean,
    onDeleteTap: () -> Unit,
    onSaveTap: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val bgPrimary = colorResource(id = R.color.color_FFFFFF)
    val borderSubtle = colorResource(id = R.color.color_DCDCDC)
    val textTertiary = colorResource(id = R.color.color_C4C4C4)

    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(bgPrimary)
            // 顶部 0.5dp 分隔线，不画四周边框
            .drawBehind {
                drawLine(
                    color = borderSubtle,
                    start = Offset(0f, 0f),
                    end = Offset(size.width, 0f),
                    strokeWidth = 0.5.dp.toPx(),
                )
            }
            .navigationBarsPadding()
            .padding(top = 6.dp, bottom = 6.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // With no bill id above zero (zero or negative), the create-mode button reads "确定";
        // otherwise it reads "保存".
        if (!isCreateMode) {
            // 编辑态：删除（次级 0.29）+ 保存（主 0.685）
            Row(
                modifier = Modifier.fillMaxWidth(0.92f),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                NotepadActionButton(
                    text = "删除",
                    background = textTertiary,
                    modifier = Modifier.weight(0.29f).height(42.dp),
                    onClick = onDeleteTap,
                )
                Spacer(Modifier.weight(0.025f))
                // The weights 0.29, 0.025 and 0.685 add up to 1, so the two buttons and the gap
                // fill the 92% row exactly; change one and adjust the others.
                NotepadActionButton(
                    text = "保存修改",
                    background = NotepadRed,
                    modifier = Modifier.weight(0.685f).height(42.dp),
                    onClick = onSaveTap,
                )
            }
        } else {
            // 创建态：单个红按钮（92% 宽度）
            NotepadActionButton(
                text = if (billId <= 0L) "确定" else "保存",
                background = NotepadRed,
                modifier = Modifier.fillMaxWidth(0.92f).height(42.dp),
                onClick = onSaveTap,
            )
        }
    }
}

/**
 * Pill-shaped button with white bold text on the given background colour.
 */
@Composable
private fun NotepadActionButton(
    text: String,
    background: Color,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // Clip comes before background and clickable, so both the fill and the press ripple take the
    // pill shape.
    Box(
        modifier = modifier
            .clip(CircleShape)
            .background(background)
            .clickable { onClick() },
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            color = Color.White,
            fontSize = displayService.getFontSize(16f).sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

private fun currentUserId(): Long {
    // A user id that cannot be read as a Long, including one outside the Long range, becomes 0.
    return userService.user.userId
        .toString()
        .toLongOrNull() ?: 0L
}

private fun currentUserName(): String {
    // Gives an empty string when the nickname is blank.
    return userService.user.nickname.trim()
}

private fun todayText(): String {
    // A new formatter is built on each call, since SimpleDateFormat is not thread-safe. The output
    // is zero-padded year-month-day in the default time zone.
    return SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date())
}
