/*
 * Two Compose pieces: a tappable row that pairs a 14dp icon with one line of red text, and a
 * private locked panel that centres a lock image above grey, medium-weight text. Both pass their
 * base text sizes through getDisplayService().getFontSize before converting to sp.
 */
package cn.valrorio.book.pages.book.car.album.album.components

import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.services.getDisplayService

/* 可点击的单行操作文字：左侧小图标，右侧红色文字。 */
@Composable
internal fun CertActionText(
    @DrawableRes icon: Int,
    text: String,
    onClick: () -> Unit
) {
    // The clickable modifier sits on the whole Row, so taps on the icon count as well as taps on
    // the text.
    Row(
        modifier = Modifier.clickable(onClick = onClick),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Image(painterResource(icon), null, modifier = Modifier.size(14.dp))
        // maxLines = 1 keeps the row one line tall, so longer text is cut off instead of wrapping.
        Text(
            text, modifier = Modifier.padding(start = 4.dp),
            color = colorResource(R.color.color_C40000),
            fontSize = getDisplayService().getFontSize(12f).sp,
            lineHeight = getDisplayService().getFontSize(14f).sp,
            maxLines = 1
        )
    }
}

/* 锁定面板：居中显示锁图标和提示文字。 */
@Composable
private fun CertLockedPanel(text: String) {
    // fillMaxWidth runs first and fixes the width, so fillMaxSize(0.7f) only changes the height.
    // In a 400dp-tall parent, the panel is full width and 280dp tall.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .fillMaxSize(0.7f),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        Image(painterResource(R.drawable.lock), null, Modifier.size(50.dp))
        Text(
            text, modifier = Modifier.padding(top = 10.dp),
            color = colorResource(R.color.color_C4C4C4),
            fontSize = getDisplayService().getFontSize(17f).sp,
            fontWeight = FontWeight.Medium
        )
    }
}
