package cn.valrorio.book.pages.book.fapiao.goods.add

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.services.displayService

/**
 * Stateless: the caller owns the text and gets every edit, untrimmed and unlimited, through
 * onChange.
 */
@Composable
private fun GoodsCommentRow(value: String, onChange: (String) -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(id = R.color.color_FFFFFF))
    ) {
        Text(
            text = "说明",
            modifier = Modifier.padding(start = 15.dp, top = 12.dp),
            color = colorResource(id = R.color.color_000000),
            fontSize = displayService.getFontSize(14f).sp,
            lineHeight = displayService.getFontSize(16f).sp
        )

        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 15.dp, top = 10.dp, end = 15.dp, bottom = 10.dp)
        ) {
            // Multi-line by default with a fixed 60dp height, so longer text scrolls inside the
            // box instead of growing the row.
            BasicTextField(
                value = value,
                onValueChange = onChange,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(60.dp)
                    .background(
                        colorResource(id = R.color.color_F0F0F0),
                        RoundedCornerShape(6.dp)
                    )
                    .padding(horizontal = 8.dp, vertical = 6.dp),
                textStyle = TextStyle(
                    color = colorResource(id = R.color.color_000000),
                    fontSize = displayService.getFontSize(15f).sp,
                    lineHeight = displayService.getFontSize(17f).sp
                ),
                cursorBrush = SolidColor(colorResource(id = R.color.color_C40000)),
                decorationBox = { inner ->
                    Box(Modifier.fillMaxSize()) {
                        // Placeholder shown only while the field is empty
                        if (value.isEmpty()) {
                            // Uses the same size and line height as the field's textStyle so the
                            // hint lines up with typed text.
                            Text(
                                text = "请输入",
                                color = colorResource(id = R.color.color_A9A9A9),
                                fontSize = displayService.getFontSize(15f).sp,
                                lineHeight = displayService.getFontSize(17f).sp
                            )
                        }
                        // inner() must be called or the field draws no text or cursor and takes no
                        // input. It is called after the placeholder so typed text and cursor sit
                        // above the hint.
                        inner()
                    }
                }
            )
        }
    }
}
