package cn.valrorio.book.pages.book.car.create.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.userService
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private val logger = Logger("CarIntroduce")

@Composable
private fun SmallOutlinedButton(
    text: String,
    modifier: Modifier,
    horizontalPadding: Dp = 2.dp,
    onClick: () -> Unit,
) {
    val interactionSource = remember { MutableInteractionSource() }
    // The same interaction source is passed to clickable below, so this pressed state drives the
    // background colour instead of the default ripple.
    val pressed by interactionSource.collectIsPressedWithQuickTapAsState()
    Row(
        modifier = modifier
            .border(0.5.dp, colorResource(R.color.color_F0F0F0), RoundedCornerShape(2.dp))
            .background(
                colorResource(
                    if (pressed) R.color.color_pressed else R.color.color_FFFFFF
                ),
                RoundedCornerShape(2.dp)
            )
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick,
            )
            .padding(horizontal = horizontalPadding, vertical = 0.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = text,
            modifier = Modifier.widthIn(min = 0.dp),
            color = colorResource(R.color.color_333333),
            fontSize = displayService.getFontSize(11f).sp,
            softWrap = false,
            maxLines = 1,
            style = createFormCompactTextStyle,
        )
    }
}

/**
 * Falls back to defaultValue when no user is signed in (userId zero or below), on a non-200
 * response, on blank data, or on any exception, so callers always get a string.
 */
private suspend fun loadLastShareExpires(defaultValue: String): String {
    val userId = userService.getUser().userId
    if (userId <= 0) return defaultValue
    return try {
        // The request runs on the IO dispatcher, so a caller on the main thread is not blocked.
        val result = withContext(Dispatchers.IO) {
            httpManager.post(
                "accountBook/get/lastShareExpires",
                mapOf("userId" to userId)
            )
        }
        if (responseCode(result) != 200) return defaultValue
        // "data" is either the plain value or an object holding it under "value"
        result["data"].asString().trim().ifBlank {
            // A blank top-level "data" string falls through to the nested "value"; if that is
            // missing or blank too, defaultValue is returned.
            result["data"].asMap()?.get("value").asString(defaultValue).ifBlank { defaultValue }
        }
    } catch (e: Exception) {
        // Only the message is logged, and the failure is not rethrown.
        logger.error("[CarIntroduce] get lastShareExpires failed", e.message.orEmpty())
        defaultValue
    }
}
