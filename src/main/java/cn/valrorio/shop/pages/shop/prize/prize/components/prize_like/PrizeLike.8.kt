package cn.valrorio.shop.pages.shop.prize.prize.components.prize_like

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.displayService
import cn.valrorio.shop.R

/**
 * Remarks section: a title with an internal-only note, and a text field
 * that shows a hint while it is empty.
 */
@Composable
private fun PrizeLikeRemarks(
    remarks: String,
    onRemarksChange: (String) -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(id = R.color.color_FFFFFF)),
        horizontalAlignment = Alignment.Start
    ) {
        // 活动备注标题
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    start = 15.dp,
                    end = 15.dp,
                    top = 10.dp,
                    bottom = 7.5f.dp
                ),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // Font sizes go through displayService.getFontSize rather than fixed sp values.
            Text(
                text = "活动备注",
                color = colorResource(id = R.color.color_000000),
                fontSize = displayService.getFontSize(14f).sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            // The note shares the title row, 7.5dp to its right, and is cut to one line.
            Text(
                text = "(仅内部查看)",
                modifier = Modifier.padding(start = 7.5f.dp),
                color = colorResource(id = R.color.color_8B8B8B),
                fontSize = displayService.getFontSize(13f).sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }
        
        // 备注输入框
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 15.dp, end = 15.dp, bottom = 10.dp)
                .background(
                    colorResource(id = R.color.color_F0F0F0),
                    RoundedCornerShape(2.5f.dp)
                )
                .padding(8.dp)
                .heightIn(min = 50.dp),
            contentAlignment = Alignment.TopStart
        ) {
            // The value is hoisted, so typed text only appears if onRemarksChange feeds it back
            // into remarks. The outer Box applies padding(8) before heightIn, so the 50dp minimum
            // counts inside the padding: at least 50 + 2×8 = 66dp tall, on a grey rounded
            // background.
            BasicTextField(
                value = remarks,
                onValueChange = onRemarksChange,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 50.dp),
                textStyle = TextStyle(
                    color = colorResource(id = R.color.color_000000),
                    fontSize = displayService.getFontSize(13f).sp,
                    lineHeight = displayService.getFontSize(15f).sp
                ),
                decorationBox = { innerTextField ->
                    Box(
                        modifier = Modifier.fillMaxWidth(),
                        contentAlignment = Alignment.TopStart
                    ) {
                        // The hint is shown only while remarks is empty. It uses the same font
                        // size and line height as the field's text style, so it lines up with
                        // where typed text starts.
                        if (remarks.isEmpty()) {
                            Text(
                                text = "填写备注",
                                color = colorResource(id = R.color.color_A9A9A9),
                                fontSize = displayService.getFontSize(13f).sp,
                                lineHeight = displayService.getFontSize(15f).sp
                            )
                        }
                        // innerTextField must be called once here or the field draws no text and
                        // cursor. It comes after the hint, so it is drawn on top of it.
                        innerTextField()
                    }
                }
            )
        }
    }
}
