package cn.valrorio.book.pages.book.customer.create.components.sold_records

import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.services.getDisplayService

@Composable
private fun SoldRecordMetaRow(map: Map<String, Any?>) {
    // The "inTime" value is displayed as the first text, even though the local is named
    // publishType; both values are trimmed before display.
    val publishType = asString(map["inTime"]).trim()
    val inMil = asString(map["inMil"]).trim()

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 10.dp, end = 10.dp, bottom = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = publishType,
            color = colorResource(R.color.color_000000),
            fontSize = getDisplayService().getFontSize(14f).sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        // Mileage is shown only when present
        if (inMil.isNotBlank()) {
            // The unit suffix is appended here, so inMil is displayed as a bare number; a value of
            // 12000 shows as "12000公里", 20dp to the right of the first text.
            Text(
                text = "$inMil公里",
                color = colorResource(R.color.color_000000),
                fontSize = getDisplayService().getFontSize(14f).sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(start = 20.dp)
            )
        }
    }
}

/**
 * This is a single-line grey amount label at size 13; longer text is cut with an ellipsis.
 */
@Composable
private fun MoneyText(text: String, modifier: Modifier = Modifier) {
    Text(
        text = text,
        color = colorResource(R.color.color_A9A9A9),
        fontSize = getDisplayService().getFontSize(13f).sp,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        modifier = modifier
    )
}

/**
 * height is in dp. The grey default matches EmptyRecords' background, and backgroundWhite switches
 * to white.
 */
@Composable
private fun LoadingText(height: Int, backgroundWhite: Boolean = false) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(height.dp)
            .background(colorResource(if (backgroundWhite) R.color.color_FFFFFF else R.color.color_F0F0F0)),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = "加载中...",
            color = colorResource(R.color.color_8B8B8B),
            fontSize = getDisplayService().getFontSize(14f).sp
        )
    }
}

@Composable
private fun EmptyRecords() {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_F0F0F0))
            .padding(bottom = 20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The content description gives screen readers the empty-state text, since the image
        // carries no other label.
        Image(
            painter = painterResource(R.drawable.no_info),
            contentDescription = "暂无售后记录",
            modifier = Modifier
                .padding(top = 50.dp)
                .size(90.dp)
        )
    }
}
