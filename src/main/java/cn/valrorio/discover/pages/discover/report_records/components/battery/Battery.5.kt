package cn.valrorio.discover.pages.discover.report_records.components.battery

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.discover.R

// Text label followed by a small down-arrow icon
@Composable
private fun BatterySelectorButton(text: String, modifier: Modifier = Modifier) {
    // The caller's modifier applies to the whole row; centering keeps the 10dp icon level with the
    // text.
    Row(modifier = modifier, verticalAlignment = Alignment.CenterVertically) {
        Text(
            text = text,
            color = colorResource(R.color.color_000000),
            fontSize = getDisplayService().getFontSize(14f).sp,
        )
        // contentDescription is null because the arrow only decorates the label, so screen readers
        // skip it. Padding comes before size, so the 3dp gap sits outside and the icon itself
        // stays 10dp.
        Image(
            painter = painterResource(R.drawable.book_down),
            contentDescription = null,
            modifier = Modifier
                .padding(start = 3.dp)
                .size(10.dp),
        )
    }
}
