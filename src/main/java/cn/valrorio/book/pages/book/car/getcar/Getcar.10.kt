package cn.valrorio.book.pages.book.car.getcar

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.components.Icon
import cn.valrorio.common.services.getDisplayService

private const val LABEL_COLLECT_CHANNEL = "收车渠道"

/**
 * Channel picker row: a tap anywhere in it calls onPick.
 */
@Composable
private fun ChannelRow(getCarChannel: String, onPick: () -> Unit) {
    // clickable sits before padding, so the padded edges also trigger onPick.
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .heightIn(min = 50.dp)
                .background(colorResource(R.color.color_FFFFFF))
                .clickable(onClick = onPick)
                .padding(horizontal = 12.5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            LABEL_COLLECT_CHANNEL,
            color = colorResource(R.color.color_000000),
            fontSize = getDisplayService().getFontSize(14f).sp,
        )
        // A blank or whitespace-only channel counts as unset, so the row shows the "请选择"
        // placeholder in grey at normal weight. For example, "  " shows the placeholder.
        val hasV = getCarChannel.isNotBlank()
        val v = if (hasV) getCarChannel else "请选择"
        // weight(1f) gives the value whatever width the label and arrow leave. A long channel name
        // is cut to one line with an ellipsis and the arrow stays on screen.
        Text(
            text = v,
            modifier = Modifier
                .weight(1f)
                .padding(start = 10.dp),
            color =
                if (hasV) {
                    colorResource(R.color.color_000000)
                } else {
                    colorResource(
                        R.color.color_A9A9A9,
                    )
                },
            fontSize = getDisplayService().getFontSize(16f).sp,
            fontWeight = if (hasV) FontWeight.Bold else FontWeight.Normal,
            textAlign = TextAlign.End,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        Icon(
            "\ueac3",
            fontSize = 13f,
            color = colorResource(R.color.color_A9A9A9),
            modifier = Modifier.padding(start = 5.dp),
        )
    }
}

/**
 * Remarks block: editable when canEdit is true; otherwise taps go to onBlockedTap.
 */
@Composable
private fun RemarksBlock(
    remarks: String,
    canEdit: Boolean,
    onRemarksChange: (String) -> Unit,
    onBlockedTap: () -> Unit,
) {
    // While canEdit is true, a tap on the block itself does nothing here. Edits go through the
    // input.
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .background(colorResource(R.color.color_FFFFFF))
                // Taps on a read-only block are reported to the caller.
                .clickable { if (!canEdit) onBlockedTap() }
                .padding(start = 12.5.dp, end = 12.5.dp, bottom = 8.dp),
    ) {
        Box(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = 45.dp)
                    .background(
                        colorResource(R.color.color_F0F0F0),
                        RoundedCornerShape(4.dp),
                    ).padding(horizontal = 10.dp, vertical = 6.dp),
        ) {
            // Sizes go through getDisplayService, so text scales with the display setting. The 18
            // line height leaves room between 13-size lines.
            val remarksTextStyle =
                TextStyle(
                    color = colorResource(R.color.color_454545),
                    fontSize = getDisplayService().getFontSize(13f).sp,
                    lineHeight = getDisplayService().getFontSize(18f).sp,
                )
            // Remarks are capped at 500 and may wrap to several lines. The 28.dp minimum keeps the
            // empty field tall enough to tap.
            GetcarTextInput(
                remarks,
                "其他备注",
                canEdit,
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = 28.dp),
                500,
                singleLine = false,
                textStyle = remarksTextStyle,
                onValueChange = onRemarksChange,
            )
        }
    }
}

/**
 * One labelled single-line field. isFirst and isLast are passed through to RowSkinnyEyebrow.
 */
@Composable
private fun WechatRow(
    label: String,
    hint: String,
    value: String,
    isFirst: Boolean,
    isLast: Boolean,
    canEdit: Boolean,
    onChange: (String) -> Unit,
    onReadonly: () -> Unit,
) {
    // clickable sits before padding, so the read-only tap area includes the 3.dp margins.
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .background(colorResource(R.color.color_FFFFFF))
                // Taps on a read-only row are reported to the caller.
                .clickable { if (!canEdit) onReadonly() }
                .padding(vertical = 3.dp),
    ) {
        RowSkinnyEyebrow(
            label = label,
            isFirst = isFirst,
            isLast = isLast,
        )
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = 45.dp)
                    .background(
                        colorResource(R.color.color_F0F0F0),
                        RoundedCornerShape(4.dp),
                    ).padding(horizontal = 10.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier =
                    Modifier
                        .weight(1f),
            ) {
                // Blank input keeps the grey colour; any other text is drawn darker.
                val hasV = value.isNotBlank()
                val color =
                    if (hasV) {
                        colorResource(
                            R.color.color_454545,
                        )
                    } else {
                        colorResource(R.color.color_A9A9A9)
                    }
                val wechatTextStyle =
                    TextStyle(
                        color = color,
                        fontSize = getDisplayService().getFontSize(13f).sp,
                        lineHeight = getDisplayService().getFontSize(18f).sp,
                    )
                GetcarTextInput(
                    value = value,
                    hint = hint,
                    enabled = canEdit,
                    singleLine = true,
                    textStyle = wechatTextStyle,
                    onValueChange = onChange,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            // This icon calls onReadonly whenever it is tapped, even when canEdit is true.
            Icon(
                "",
                fontSize = 13f,
                color = colorResource(R.color.color_000000),
                modifier =
                    Modifier
                        .padding(start = 5.dp)
                        .clickable { onReadonly() },
            )
        }
    }
}
