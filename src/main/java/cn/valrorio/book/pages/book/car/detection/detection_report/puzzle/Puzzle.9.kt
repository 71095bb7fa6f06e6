package cn.valrorio.book.pages.book.car.detection.detection_report.puzzle

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.displayService
import coil.compose.AsyncImage

private val posterBlue = Color(0xFF00458B)

// Detection puzzle result item: a small column with an icon above a blue title.
@Composable
private fun DetectionPuzzleResultItem(iconUrl: String, title: String) {
    // The fixed 78dp width keeps each item the same size whatever the title length.
    Column(
        modifier = Modifier.width(78.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The icon is left out of accessibility because the title carries the meaning.
        AsyncImage(
            model = iconUrl,
            contentDescription = null,
            modifier = Modifier.size(28.dp),
            contentScale = ContentScale.Fit
        )
        // Line height matches the font size and font padding is off, so the title sits 2dp under
        // the icon with no extra gap. maxLines = 1 cuts off titles wider than the column.
        Text(
            text = title,
            modifier = Modifier.padding(top = 2.dp),
            fontSize = displayService.getFontSize(9f).sp,
            lineHeight = displayService.getFontSize(9f).sp,
            fontWeight = FontWeight.Bold,
            style = TextStyle(platformStyle = PlatformTextStyle(includeFontPadding = false)),
            maxLines = 1,
            color = posterBlue
        )
    }
}
