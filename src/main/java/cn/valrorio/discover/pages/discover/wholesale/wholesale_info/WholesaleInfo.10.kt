package cn.valrorio.discover.pages.discover.wholesale.wholesale_info

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.Icon
import cn.valrorio.common.services.getDisplayService

/**
 * clickable comes before padding, so the padded edges are tappable too.
 */
@Composable private fun SubReportRow(title: String, bound: Boolean, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(40.dp)
            .background(colorResource(cn.valrorio.discover.R.color.color_F0F0F0))
            .clickable { onClick() }
            .padding(start = 15.dp, end = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The weighted spacer pushes status, title and icon to the right edge; the status label
        // comes before the title.
        Spacer(Modifier.weight(1f))

        // “（已绑定）/（未绑定）”
        Text(
            text = if (bound) "（已绑定）" else "（未绑定）",
            color = colorResource(cn.valrorio.discover.R.color.color_8B8B8B),
            fontSize = getDisplayService().getFontSize(10f).sp
        )
        Text(
            text = title,
            color = colorResource(cn.valrorio.discover.R.color.color_000000),
            fontSize = getDisplayService().getFontSize(13f).sp,
            fontWeight = FontWeight.Normal,
            modifier = Modifier.padding(start = 2.dp)
        )

        // The icon's size is a fixed 14f, not passed through getFontSize, so it does not scale
        // with the display setting.
        Icon(
            code = "\ueac3",
            fontSize = 14f,
            tint = colorResource(cn.valrorio.discover.R.color.color_A9A9A9),
            modifier = Modifier.padding(start = 8.dp)
        )
    }
}

@Composable private fun PanelDivider() {
    HorizontalDivider(
        thickness = 0.5f.dp,
        color = colorResource(cn.valrorio.discover.R.color.color_DCDCDC)
    )
}

/**
 * minLines 4 and the 70dp minimum keep the box tall even when empty.
 */
@Composable private fun WholesaleRemarksInput(value: String, onValueChange: (String) -> Unit) {
    val textStyle = TextStyle(
        color = colorResource(cn.valrorio.discover.R.color.color_000000),
        fontSize = getDisplayService().getFontSize(13f).sp,
        lineHeight = 19.sp
    )

    // Controlled field: typing changes nothing unless the caller stores the new value and passes
    // it back in.
    BasicTextField(
        value = value,
        onValueChange = { nextValue -> onValueChange(nextValue) },
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 70.dp)
            .background(
                color = colorResource(cn.valrorio.discover.R.color.color_F0F0F0),
                shape = RoundedCornerShape(2.5f.dp)
            )
            .padding(start = 8.dp, top = 6.dp, end = 8.dp, bottom = 6.dp),
        textStyle = textStyle,
        minLines = 4,
        cursorBrush = SolidColor(colorResource(cn.valrorio.discover.R.color.color_C40000)),
        decorationBox = { innerTextField ->
            Box(contentAlignment = Alignment.TopStart) {
                // The hint shows for whitespace-only input too, since isBlank is used; nothing
                // here checks the five-character length it asks for.
                if (value.isBlank()) {
                    Text(
                        text = "车况说明请填写5字以上",
                        color = colorResource(cn.valrorio.discover.R.color.color_B7B7B7),
                        fontSize = getDisplayService().getFontSize(13f).sp,
                        lineHeight = 19.sp
                    )
                }
                // decorationBox must call innerTextField exactly once, or the field draws no text
                // and takes no input; it comes after the hint so typed text and cursor draw on
                // top.
                innerTextField()
            }
        }
    )
}
