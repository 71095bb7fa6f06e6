package cn.valrorio.discover.pages.discover.break_rules2

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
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
import cn.valrorio.common.components.Icon
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.discover.R

private val BreakRulesRed = Color(0xFFC40000)

@Composable
private fun BreakRulesRecognitionRow(recognizing: Boolean, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(62.dp)
            // The row can't be tapped again while a recognition is running.
            .clickable(enabled = !recognizing, onClick = onClick),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(36.dp)
                .clip(RoundedCornerShape(18.dp))
                .background(Color(0xFFFFEEEE)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(iconCode = "\uec88", fontSizeSp = 20f, color = BreakRulesRed)
        }
        // weight(1f) gives the text column the leftover width, which pushes the trailing icon to
        // the row's end.
        Column(modifier = Modifier.padding(start = 10.dp).weight(1f)) {
            // Font sizes come from getDisplayService().getFontSize instead of fixed sp values.
            Text(
                if (recognizing) "正在识别行驶证" else "拍照识别行驶证",
                fontSize = getDisplayService().getFontSize(15f).sp, fontWeight = FontWeight.Medium, color = colorResource(id = R.color.color_333333),
            )
            Text(
                "自动填写车牌号、车架号和发动机号",
                modifier = Modifier.padding(top = 3.dp),
                fontSize = getDisplayService().getFontSize(12f).sp, color = colorResource(id = R.color.color_8B8B8B),
            )
        }
        Icon("\ueac3", fontSizeSp = 14f, color = colorResource(id = R.color.color_A9A9A9))
    }
    BreakRulesDivider()
}
