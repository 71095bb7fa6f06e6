package cn.valrorio.book.pages.book.attendance.askoff.askoff.components.askoff

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.services.bookService
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.userService
import cn.valrorio.core.services.httpManager

@Composable
private fun AskoffSubmitBar(
    submitting: Boolean,
    onClick: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF))
            .navigationBarsPadding()
            .padding(bottom = 10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        HorizontalDivider(
            thickness = 0.5.dp,
            color = colorResource(R.color.color_F0F0F0)
        )

        Box(
            modifier = Modifier
                .padding(top = 6.dp)
                .fillMaxWidth(0.867f)
                .height(42.dp)
                .clip(RoundedCornerShape(21.dp))
                .background(colorResource(if (submitting) R.color.color_pressed else R.color.color_C40000))
                .clickable(enabled = !submitting) { onClick() },
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = "提交申请",
                color = colorResource(R.color.color_save_text),
                fontSize = displayService.getFontSize(17f).sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}

/**
 * A positive route id is returned unchanged. Otherwise the id is looked up from the attendance
 * settings, and 0 means none could be resolved.
 */
private suspend fun ensureGroupId(routeGroupId: Long): Long {
    if (routeGroupId > 0L) return routeGroupId

    val userId = userService.user.userId
    val bookId = bookService.bookId
    // A non-positive user or book id skips the request.
    if (userId <= 0L || bookId <= 0L) return 0L

    return try {
        val response = httpManager.post<Map<String, Any?>>(
            uri = "attendance/get/setting",
            arg = mapOf(
                "userId" to userId,
                "bookId" to bookId,
                "groupId" to 0L
            )
        )
        if (response.responseCode() != 200) return 0L
        val data = response.responseData() ?: return 0L
        // Prefer the top-level group id, then the one inside the "setting" object.
        data.firstLong("groupId")
            .takeIf { it > 0L }
            ?: data.mapValue("setting")
                ?.let { it.firstLong("groupId") }
                ?.takeIf { it > 0L }
            ?: 0L
    } catch (e: Exception) {
        0L
    }
}
