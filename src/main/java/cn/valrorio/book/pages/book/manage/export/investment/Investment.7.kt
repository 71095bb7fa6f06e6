package cn.valrorio.book.pages.book.manage.export.investment

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.services.getDisplayService

@Composable
private fun DateBox(text: String, backgroundColor: Color, textColor: Color, lineColor: Color, onClick: () -> Unit) {
    // There is no clip here, so the press feedback is not bounded by the rounded corners.
    Row(modifier = Modifier
        .width(115.dp)
        .height(36.dp)
        .background(backgroundColor, RoundedCornerShape(4.dp))
        .border(0.5.dp, lineColor, RoundedCornerShape(4.dp))
        .clickable { onClick() }, horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
        // One line with ellipsis keeps long text from pushing the arrow out of the fixed 115dp
        // box. The font size goes through the display service rather than a raw sp value.
        Text(text = text, color = textColor, fontSize = getDisplayService().getFontSize(14f).sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
        // The arrow is decorative, so a null description keeps screen readers from announcing it.
        Image(painter = painterResource(id = R.drawable.arrow_red), contentDescription = null, modifier = Modifier.padding(start = 5.dp).width(9.dp).height(6.dp), contentScale = ContentScale.Fit)
    }
}

@Composable
private fun ExportButton(buttonColor: Color, textColor: Color, onClick: () -> Unit) {
    // Clip comes before background and clickable, so the fill and the press feedback both stay
    // inside the 30dp pill. The button spans 86.7% of the parent's width.
    Box(modifier = Modifier
        .fillMaxWidth(0.867f)
        .height(45.dp)
        .clip(RoundedCornerShape(30.dp))
        .background(buttonColor)
        .clickable { onClick() }, contentAlignment = Alignment.Center) {
        Text(text = "导出账本流水", color = textColor, fontSize = getDisplayService().getFontSize(16f).sp, fontWeight = FontWeight.Bold)
    }
}

// A positive book id marks the route state as valid.
private fun Map<String, Any>.toInvestmentExportRouteState(): InvestmentExportRouteState { val source = routeSource(this); val bookId = source["bookId"].asLong(); return InvestmentExportRouteState(bookId, bookId > 0L) }
