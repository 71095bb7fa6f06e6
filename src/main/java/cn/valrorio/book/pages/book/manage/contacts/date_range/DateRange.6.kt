package cn.valrorio.book.pages.book.manage.contacts.date_range

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.Icon
import cn.valrorio.common.services.getDisplayService

// 固定日期类型正文主行：标题 · 日期文字 · >
@Composable
private fun DateRangeFixedDateRow(title: String, value: String, textColor: Color, placeholderColor: Color, cardBg: Color, onClick: () -> Unit) {
    // The 75dp start padding indents the row past the title column of the rows above, and the
    // whole 55dp row is the tap target.
    Row(
        modifier = Modifier.fillMaxWidth().height(55.dp).background(cardBg).clickable(onClick = onClick).padding(start = 75.dp, end = 15.dp),
        horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically
    ) {
        Text(text = title, color = textColor, fontSize = getDisplayService().getFontSize(14f).sp)
        // The weighted spacer takes all free width, so the title stays left and the value and
        // arrow stay pinned right.
        Spacer(Modifier.weight(1f))
        // A blank or whitespace-only value shows the placeholder "请选择" in placeholderColor instead
        // of empty text; one line with ellipsis keeps a long date from pushing the arrow off the
        // row.
        Text(text = value.ifBlank { "请选择" }, color = if (value.isBlank()) placeholderColor else textColor, fontSize = getDisplayService().getFontSize(16f).sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.End, overflow = TextOverflow.Ellipsis, maxLines = 1)
        Spacer(Modifier.width(7.5.dp))
        Icon("\ueab5", 14f, textColor)
    }
}
/** 底部保存栏 */
@Composable
private fun DateRangeBottomBar(redColor: Color, whiteText: Color, cardBg: Color, borderColor: Color, onSave: () -> Unit, modifier: Modifier = Modifier) {
    // navigationBarsPadding is applied before the inner padding, so the 10dp bottom gap sits above
    // the system navigation bar, not under it.
    Column(
        modifier = modifier.fillMaxWidth().background(cardBg)
            .border(0.5.dp, borderColor)
            .navigationBarsPadding()
            .padding(top = 6.dp, bottom = 10.dp),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The 21dp corner radius is half the 42dp height, which gives a pill-shaped button.
        Box(
            modifier = Modifier.fillMaxWidth(0.92f).height(42.dp).background(redColor, RoundedCornerShape(21.dp)).clickable(onClick = onSave),
            contentAlignment = Alignment.Center
        ) { Text(text = "保存", color = whiteText, fontSize = getDisplayService().getFontSize(17f).sp, fontWeight = FontWeight.Bold) }
    }
}
