package cn.valrorio.book.pages.book.attendance.special_date

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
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
import cn.valrorio.common.components.Icon
import cn.valrorio.common.services.getDisplayService

@Composable
private fun AddSpecialDateButton(onClick: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = 20.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A 25.dp radius is half the 50.dp height, giving a pill shape. Clipping first keeps the
        // ripple inside it.
        Row(
            modifier = Modifier
                .fillMaxWidth(0.92f)
                .height(50.dp)
                .clip(RoundedCornerShape(25.dp))
                .background(colorResource(id = R.color.color_FFFFFF))
                .clickable(onClick = onClick),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon("\uea7e", 15f, colorResource(id = R.color.color_C40000), modifier = Modifier.padding(end = 7.5.dp))
            Text(text = "添加不打卡日期", color = colorResource(id = R.color.color_C40000), fontSize = getDisplayService().getFontSize(15f).sp, fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * The caller's modifier is applied first, so it is laid out before the bar's own padding.
 */
@Composable
private fun SpecialDateBottomBar(modifier: Modifier = Modifier, onSave: () -> Unit) {
    // Background and border come before navigationBarsPadding, so the white bar and its top border
    // reach under the system navigation bar while the button sits above it.
    Row(
        modifier = modifier.fillMaxWidth().background(colorResource(id = R.color.color_FFFFFF)).border(0.5.dp, colorResource(id = R.color.color_DCDCDC)).navigationBarsPadding().padding(top = 6.dp, bottom = 10.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A 42.dp corner radius on a 42.dp tall row gives fully rounded ends. clip comes before
        // background and clickable, so both the fill and the press ripple stay inside that shape.
        Row(
            modifier = Modifier
                .fillMaxWidth(.867f)
                .height(42.dp)
                .clip(RoundedCornerShape(42.dp))
                .background(colorResource(id = R.color.color_C40000))
                .clickable(onClick = onSave),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(text = "保存", color = Color.White, fontSize = getDisplayService().getFontSize(16f).sp, fontWeight = FontWeight.Bold)
        }
    }
}
