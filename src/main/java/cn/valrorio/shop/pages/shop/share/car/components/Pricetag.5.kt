package cn.valrorio.shop.pages.shop.share.car.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.displayService
import cn.valrorio.shop.R
import cn.valrorio.shop.pages.shop.share.render.shareTemplateFontFamily

// Composables for the price-tag area of the car share page: a loading skeleton,
// an empty-state notice, and a styled text field with a placeholder.

@Composable
private fun ShareCarPricetagSkeleton(width: Int, height: Int) {
    // clip comes before background so the grey fill follows the 4dp rounded corners. The border
    // takes the same shape so its outline matches.
    Column(
        modifier =
        Modifier
            .width(width.dp)
            .height(height.dp)
            .clip(RoundedCornerShape(4.dp))
            .background(colorResource(R.color.color_F0F0F0))
            .border(0.5.dp, colorResource(R.color.color_DCDCDC), RoundedCornerShape(4.dp)),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = "加载中...",
            color = colorResource(R.color.color_8B8B8B),
            fontSize = displayService.getFontSize(12f).sp
        )
    }
}

@Composable
private fun ShareCarPricetagEmpty() {
    Column(
        modifier = Modifier.fillMaxWidth().height(238.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = "暂无价签",
            color = colorResource(R.color.color_8B8B8B),
            fontSize = displayService.getFontSize(12f).sp
        )
    }
}

@Composable
private fun PricetagTextField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    fontSize: Float,
    textColorRes: Int,
    modifier: Modifier = Modifier
) {
    val textColor = colorResource(textColorRes)
    val placeholderColor = colorResource(R.color.color_A9A9A9)
    // The placeholder uses the same displayService font scaling as the typed text, so both line up
    // at one size.
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        textStyle =
        TextStyle(
            color = textColor,
            fontSize = displayService.getFontSize(fontSize).sp,
            fontFamily = shareTemplateFontFamily
        ),
        cursorBrush = SolidColor(colorResource(R.color.color_C40000)),
        decorationBox = { inner ->
            Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                // Blank includes whitespace-only input, so the placeholder stays visible until a
                // non-space character is typed. It sits in the same TopStart box as the field, so
                // the two overlap at one origin.
                if (value.isBlank()) {
                    Text(
                        text = placeholder,
                        color = placeholderColor,
                        fontSize = displayService.getFontSize(fontSize).sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
                // inner() runs on every pass, even with the placeholder shown, because without it
                // there is no editable text or cursor. Calling it last draws the cursor over the
                // placeholder.
                inner()
            }
        }
    )
}
