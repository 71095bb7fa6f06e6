package cn.valrorio.book.pages.book.manage.close_acct.create

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.Icon
import cn.valrorio.common.services.displayService

/**
 * Tappable date field. A blank value shows a placeholder, and invalid outlines the box in
 * redColor.
 */
@Composable
private fun DateBox(
    value: String,
    invalid: Boolean,
    textColor: Color,
    placeholderColor: Color,
    boxBackground: Color,
    redColor: Color,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The border is always applied and only turns transparent when valid. Clickable sits before
    // padding, so taps on the 8dp side padding still reach onClick.
    Row(
        modifier = modifier
            .height(30.dp)
            .background(boxBackground, RoundedCornerShape(4.dp))
            .border(1.dp, if (invalid) redColor else Color.Transparent, RoundedCornerShape(4.dp))
            .clickable { onClick() }
            .padding(horizontal = 8.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Both text and color test isBlank, so whitespace-only values also show the placeholder in
        // placeholderColor.
        Text(
            text = value.ifBlank { "请选择" },
            color = if (value.isBlank()) placeholderColor else textColor,
            fontSize = displayService.getFontSize(13f).sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        Spacer(modifier = Modifier.width(3.dp))
        Icon(name = "\ueab5", fontSize = 10f, tint = textColor)
    }
}

@Composable
private fun InnerDivider(lineColor: Color) {
    // Padding comes after fillMaxWidth, so the line starts 47.5dp in and runs to the end edge,
    // with 15dp of space above and below.
    HorizontalDivider(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 47.5.dp, top = 15.dp, bottom = 15.dp),
        thickness = 0.5.dp,
        color = lineColor
    )
}

@Composable
private fun CloseAcctTips(redColor: Color) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(15.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "温馨提示:",
            modifier = Modifier.fillMaxWidth(),
            color = redColor,
            fontSize = displayService.getFontSize(12f).sp
        )
        // Warns that closing makes every record in the chosen date range view-only until it is
        // unsealed from "封账记录".
        Text(
            text = "封账之后上述日期范围内的所有信息将被封存！所有人只能查看！无法进行修改、新增或删除等操作！如需修改、新增或删除等操作需要在“封账记录”里先解封之后才能操作。",
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 5.dp),
            color = redColor,
            fontSize = displayService.getFontSize(12f).sp,
            lineHeight = 18.sp
        )
    }
}
