package cn.valrorio.common.components

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.R
import cn.valrorio.common.services.displayService

// 主要键盘键，支持点按和长按两种动作。
@Composable
private fun MainNumberKey(
    item: String,
    showX: Boolean,
    showPoint: Boolean,
    tip: String,
    modifier: Modifier = Modifier,
    onClick: (String) -> Unit,
    onLongClick: (String) -> Unit,
) {
    val text = displayNumberKeyboardKey(item, showX, showPoint, tip)
    // Collected as state so the key redraws when the dark-mode flag changes.
    val isDarkMode by displayService.isDarkMode().collectAsState()
    val bg = if (isDarkMode) Color(0xFF272727) else colorResource(R.color.color_FFFFFF)
    val textColor = if (isDarkMode) Color(0xFFF0F0F0) else colorResource(R.color.color_272727)
    val hintColor = if (isDarkMode) Color(0xFF8B8B8B) else colorResource(R.color.color_A9A9A9)
    // A long press emits lowercase "x" only for the "X" key while showX is set, and does nothing
    // on any other key. A tap passes the raw item through, so an empty item is a blank key that
    // ignores taps.
    Box(
        modifier = modifier
            .height(52.dp)
            .clip(RoundedCornerShape(5.dp))
            .background(bg)
            .combinedClickable(
                onLongClick = {
                    if (item == "X" && showX) onLongClick("x")
                },
                onClick = {
                    if (item.isNotEmpty()) onClick(item)
                },
            ),
        contentAlignment = Alignment.Center,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // The "." key draws a middle dot, bold at size 26. The label "纯电动" drops to 17, and
            // every other label uses 20.
            val mainText = if (item == ".") "·" else text
            val fontSize = displayService.getFontSize(
                if (item == ".") 26f else if (text == "纯电动") 17f else 20f,
            ).sp
            val fontWeight = if (item == ".") FontWeight.Bold else FontWeight.Normal
            Text(
                text = mainText,
                modifier = Modifier.padding(top = 2.dp),
                fontSize = fontSize,
                fontWeight = fontWeight,
                color = textColor,
                textAlign = TextAlign.Center,
            )
            // This uses the same condition as the long-press action, so the hint appears only
            // where a long press does something.
            if (item == "X" && showX) {
                Text(
                    text = "长按是小写x",
                    color = hintColor,
                    fontSize = displayService.getFontSize(11f).sp,
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}
