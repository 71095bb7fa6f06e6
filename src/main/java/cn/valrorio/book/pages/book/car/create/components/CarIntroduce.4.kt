package cn.valrorio.book.pages.book.car.create.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.models.BillDetail
import cn.valrorio.common.services.getDisplayService

// Vehicle introduction block: a header row with the title and action buttons, followed by an
// editable input field.
@Composable
private fun CarIntroduceContent(
    detail: BillDetail,
    value: String,
    disabled: Boolean,
    onHeaderClick: () -> Unit,
    onInput: (String) -> Unit,
    onModelClick: (Int) -> Unit,
    onCustomClick: (Int) -> Unit,
    onCustomLongClick: (Int) -> Unit,
    onCopyClick: () -> Unit,
    onShareClick: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(id = R.color.color_FFFFFF)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(colorResource(id = R.color.color_FFFFFF))
                .padding(start = 15.dp, end = 15.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The minimum height scales through getFontSize, unlike the input row below, which
            // keeps a fixed 45.dp minimum.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = getDisplayService().getFontSize(45f).dp)
                    .background(colorResource(id = R.color.color_FFFFFF))
                    .clickable(onClick = onHeaderClick),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "车辆介绍",
                    color = colorResource(id = R.color.color_C40000),
                    fontSize = getDisplayService().getFontSize(14f).sp,
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                // The title is measured first, unweighted and limited to one ellipsized line. This
                // weighted row takes the remaining width, and Arrangement.End packs the buttons
                // against the right edge.
                Row(
                    modifier = Modifier.weight(1f).padding(start = 8.dp),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.Top
                ) {
                    // The two template buttons appear only when carType equals "私家车". The custom,
                    // copy and share buttons are always shown.
                    if (detail.carType == "私家车") {
                        ModelButton("模板1") {
                            // The number passed to each callback identifies the slot: 1 or 2, for
                            // both template and custom buttons.
                            onModelClick(1)
                        }
                        Spacer(modifier = Modifier.width(2.dp))
                        ModelButton("模板2") {
                            onModelClick(2)
                        }
                        // This trailing spacer stays inside the branch, so the gap before the
                        // first custom button exists only when the template buttons are shown.
                        Spacer(modifier = Modifier.width(2.dp))
                    }
                    CustomButton(
                        "自定义1",
                        onClick = {
                            onCustomClick(1)
                        },
                        onLongClick = {
                            onCustomLongClick(1)
                        }
                    )
                    Spacer(modifier = Modifier.width(2.dp))
                    CustomButton(
                        "自定义2",
                        onClick = {
                            onCustomClick(2)
                        },
                        onLongClick = {
                            onCustomLongClick(2)
                        }
                    )
                    Spacer(modifier = Modifier.width(2.dp))
                    ShareButton("复制", onCopyClick)
                    Spacer(modifier = Modifier.width(2.dp))
                    ShareButton("分享", onShareClick)
                }
            }
        }
        // Modifier order matters here: the first padding sits outside the grey background and acts
        // as a margin, while the padding after clickable sits inside it. The tap area therefore
        // covers the whole grey box, including the 7.5dp inset around the text. Tapping it fires
        // the same callback as the header.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 15.dp, end = 15.dp, bottom = 10.dp)
                .heightIn(min = 45.dp)
                .background(
                    colorResource(id = R.color.color_F0F0F0),
                    RoundedCornerShape(4.dp)
                )
                .clickable(onClick = onHeaderClick)
                .padding(horizontal = 7.5.dp, vertical = 7.5.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            val textStyle = TextStyle(
                color = colorResource(id = R.color.color_333333),
                fontSize = getDisplayService().getFontSize(13f).sp,
                lineHeight = getDisplayService().getFontSize(19f).sp
            )
            BasicTextField(
                value = value,
                onValueChange = {
                    if (!disabled) {
                        onInput(it)
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !disabled,
                readOnly = disabled,
                textStyle = textStyle,
                decorationBox = { innerTextField ->
                    if (value.isEmpty()) {
                        // The placeholder uses the same 13/19 font and line-height sizes as
                        // textStyle, so it occupies the same line metrics as entered text.
                        Text(
                            text = "请输入车辆介绍",
                            color = colorResource(id = R.color.color_999999),
                            fontSize = getDisplayService().getFontSize(13f).sp,
                            style = TextStyle(
                                lineHeight = getDisplayService().getFontSize(19f).sp
                            )
                        )
                    } else {
                        innerTextField()
                    }
                }
            )
        }
    }
}
