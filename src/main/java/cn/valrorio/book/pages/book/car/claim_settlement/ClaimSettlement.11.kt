package cn.valrorio.book.pages.book.car.claim_settlement

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.services.displayService

private val ClaimRed = Color(0xFFC40000)
private val ClaimWhite = Color(0xFFFFFFFF)

// Content of the bottom bar: a single centered save button, or cancel and save buttons side by side.
@Composable
fun BoxWithConstraintsScope.ClaimSettlementBottomBarContent(
    dividerColor: Color,
    isViewMode: Boolean,
    onCancel: () -> Unit,
    onSave: () -> Unit
) {
    // Widths scale with the enclosing BoxWithConstraints, so the caller must provide one. On a
    // 360dp-wide bar this gives about 318dp for the single save button and 198dp for the paired
    // one.
    val viewButtonWidth = maxWidth * 0.883f
    val saveButtonWidth = maxWidth * 0.55f
    HorizontalDivider(thickness = 0.5.dp, color = dividerColor)
    // The divider is not laid out before the row, so the 6dp top padding keeps the buttons below
    // it.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 6.dp, bottom = 10.dp)
            .align(Alignment.TopCenter),
        horizontalArrangement = if (isViewMode) Arrangement.Center else Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (isViewMode) ClaimButton("保存", ClaimRed, Modifier.width(viewButtonWidth).height(42.dp), onSave)
        else {
            ClaimButton("取消", colorResource(R.color.color_A9A9A9), Modifier.padding(start = 20.dp).width(110.dp).height(42.dp), onCancel)
            // The weighted spacer takes only the width left after the fixed buttons, so save stays
            // against the right edge.
            Spacer(Modifier.weight(1f))
            ClaimButton("保存", ClaimRed, Modifier.padding(end = 20.dp).width(saveButtonWidth).height(42.dp), onSave)
        }
    }
}

@Composable
private fun ClaimButton(text: String, background: Color, modifier: Modifier, onClick: () -> Unit) {
    // Clipping before the background and click keeps both inside the 42dp pill.
    Box(modifier.clip(RoundedCornerShape(21.dp)).background(background).clickable { onClick() }, contentAlignment = Alignment.Center) {
        Text(text, color = ClaimWhite, fontSize = displayService.getFontSize(16f).sp, fontWeight = FontWeight.Bold)
    }
}
