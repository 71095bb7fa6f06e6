package cn.valrorio.discover.pages.discover.vin_error

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.Icon
import kotlin.text.isBlank

@Composable
private fun CorrectCarRow(
    car: VinErrorCarInfo,
    primaryTextColor: Color,
    secondaryTextColor: Color,
    lineColor: Color,
    onClick: () -> Unit
) {
    // clickable comes before padding, so the 15dp side insets are also tappable.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(50.dp)
            .clickable(onClick = onClick)
            .padding(horizontal = 15.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = "正确车型",
            color = primaryTextColor,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold
        )
        // The weighted spacer pushes the value and the icon to the end of the row.
        Spacer(modifier = Modifier.weight(1f))
        // A blank carId means no car is chosen, so the text, color and weight all switch to the
        // placeholder style together. The 240dp cap with two lines and ellipsis keeps a long
        // carSystem from pushing the arrow icon off the row.
        Text(
            text = if (car.carId.isBlank()) "请选择" else car.carSystem,
            modifier = Modifier
                .widthIn(max = 240.dp)
                .padding(end = 7.dp),
            color = if (car.carId.isBlank()) secondaryTextColor else primaryTextColor,
            fontSize = 14.sp,
            fontWeight = if (car.carId.isBlank()) FontWeight.Normal else FontWeight.Bold,
            textAlign = TextAlign.End,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2
        )
        Icon("\ueac3", size = 14f, color = primaryTextColor)
    }
    // The divider uses the same 15dp inset as the row content.
    HorizontalDivider(
        modifier = Modifier.padding(horizontal = 15.dp),
        thickness = 0.5.dp,
        color = lineColor
    )
}

@Composable
private fun RemarkSection(
    remarks: String,
    primaryTextColor: Color,
    secondaryTextColor: Color,
    sectionColor: Color,
    lineColor: Color,
    onRemarksChange: (String) -> Unit
) {
    // wrapContentHeight centers the single line vertically within the fixed 50dp height.
    Text(
        text = "说明理由",
        modifier = Modifier
            .fillMaxWidth()
            .height(50.dp)
            .wrapContentHeight(Alignment.CenterVertically)
            .padding(horizontal = 15.dp),
        color = primaryTextColor,
        fontSize = 14.sp,
        fontWeight = FontWeight.Bold
    )
    // Modifier order matters here. The outer 15dp padding comes before height and background, so
    // the box is inset from the screen edges. The 7.5dp padding comes after the border, so the
    // text sits inside the border. The height follows the current remarks.
    BasicTextField(
        value = remarks,
        onValueChange = onRemarksChange,
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 15.dp)
            .height(rememberRemarkHeight(remarks))
            .background(sectionColor, RoundedCornerShape(2.5.dp))
            .drawHairlineBorder(lineColor, 2.5.dp)
            .padding(7.5.dp),
        textStyle = TextStyle(
            color = primaryTextColor,
            fontSize = 13.sp,
            lineHeight = 19.sp
        ),
        decorationBox = { innerTextField ->
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                // Placeholder shown while no remark has been entered
                if (remarks.isBlank()) {
                    Text(
                        text = "填写理由",
                        color = secondaryTextColor,
                        fontSize = 13.sp
                    )
                }
                // The inner field is drawn after the placeholder, so the cursor and typed text sit
                // above it. Both align top-start.
                innerTextField()
            }
        }
    )
}

@Composable
private fun PhotoSectionTitle(primaryTextColor: Color) {
    Text(
        text = "证明照片",
        modifier = Modifier
            .fillMaxWidth()
            .height(50.dp)
            .wrapContentHeight(Alignment.CenterVertically)
            .padding(horizontal = 15.dp),
        color = primaryTextColor,
        fontSize = 14.sp,
        fontWeight = FontWeight.Bold
    )
}
