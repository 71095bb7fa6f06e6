package cn.valrorio.shop.pages.shop.car.stages

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.shop.R

/**
 * Used only for the value text in PriceInfoLine, and set directly rather than from a color
 * resource.
 */
private val StageRed = Color(0xFFC40000)

/**
 * The label is always shown. The value follows it in bold red only when it is non-null and
 * non-blank, so null, empty or whitespace input shows the label alone.
 */
@Composable
private fun PriceInfoLine(label: String, value: String?, modifier: Modifier = Modifier) {
    Row(modifier = modifier.padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(
            text = label,
            fontSize = getDisplayService().getFontSize(13f).sp,
            lineHeight = getDisplayService().getFontSize(14f).sp,
            color = colorResource(R.color.color_8B8B8B),
        )
        // The delta text is only shown when there is something to show
        if (!value.isNullOrBlank()) {
            Text(
                text = value,
                fontSize = getDisplayService().getFontSize(13f).sp,
                lineHeight = getDisplayService().getFontSize(14f).sp,
                color = StageRed,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(start = 6.dp),
            )
        }
    }
}

/**
 * The image shows toggle2 when checked and toggle1 otherwise. Its content description is null, so
 * the checked state is shown only visually.
 */
@Composable
private fun ToggleRow(text: String, checked: Boolean, onClick: () -> Unit) {
    PressableRow(onClick) {
        Text(
            text = text,
            fontSize = getDisplayService().getFontSize(15f).sp,
            color = colorResource(R.color.color_000000),
        )
        Image(
            painter = painterResource(
                if (checked) R.drawable.toggle2 else R.drawable.toggle1,
            ),
            contentDescription = null,
            modifier = Modifier.size(38.dp, 23.dp),
        )
    }
}
