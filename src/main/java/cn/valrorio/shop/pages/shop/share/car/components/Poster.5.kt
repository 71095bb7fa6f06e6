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
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.shop.R
import cn.valrorio.shop.pages.shop.share.render.shareTemplateFontFamily

/**
 * The skeleton and the empty state both show this text.
 */
private const val LOADING_TEXT = "加载中..."

/**
 * Width and height are taken as dp values.
 */
@Composable
private fun ShareCarPosterSkeleton(width: Int, height: Int) {
    // Clip comes before background so the fill gets the rounded corners. The border uses the same
    // 4dp shape so its outline matches.
    Column(
        modifier = Modifier
            .width(width.dp)
            .height(height.dp)
            .clip(RoundedCornerShape(4.dp))
            .background(colorResource(R.color.color_F0F0F0))
            .border(0.5.dp, colorResource(R.color.color_DCDCDC), RoundedCornerShape(4.dp)),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = LOADING_TEXT,
            color = colorResource(R.color.color_8B8B8B),
            fontSize = getDisplayService().getFontSize(12f).sp
        )
    }
}

@Composable
private fun ShareCarPosterEmpty() {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .height(238.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = LOADING_TEXT,
            color = colorResource(R.color.color_8B8B8B),
            fontSize = getDisplayService().getFontSize(12f).sp
        )
    }
}

@Composable
private fun PosterTextField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    fontSize: Float,
    textColorRes: Int,
    modifier: Modifier = Modifier
) {
    val textColor = colorResource(textColorRes)
    // The font size goes through getDisplayService().getFontSize, the same as the placeholder, so
    // both scale together.
    val textStyle = TextStyle(
        color = textColor,
        fontSize = getDisplayService().getFontSize(fontSize).sp,
        fontFamily = shareTemplateFontFamily
    )
    val placeholderColor = colorResource(R.color.color_A9A9A9)
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        textStyle = textStyle,
        cursorBrush = SolidColor(colorResource(R.color.color_C40000)),
        decorationBox = { innerTextField ->
            Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                // Placeholder is shown underneath the field while the value is blank
                if (value.isBlank()) {
                    // This uses the same scaled font size as the field so the placeholder lines up
                    // with typed text. One ellipsized line keeps a long placeholder from making
                    // the field taller.
                    Text(
                        text = placeholder,
                        color = placeholderColor,
                        fontSize = getDisplayService().getFontSize(fontSize).sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
                // Call innerTextField() after the placeholder so the input is drawn on top of it.
                // It must always be called, or the field has no visible text or cursor.
                innerTextField()
            }
        }
    )
}
