package cn.valrorio.discover.pages.discover.market.details

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.discover.R
import coil.compose.AsyncImage
import kotlin.text.isBlank

private val MarketRed = Color(0xFFC40000)

@Composable
private fun MarketAvatar(ui: MarketPublisherUi) {
    // The 38dp background ring sits behind a 35dp circular portrait, so both children are centred
    // and about 1.5dp of ring shows on each side.
    Box(modifier = Modifier.size(38.dp), contentAlignment = Alignment.Center) {
        Image(
            painterResource(R.drawable.portrait_bg),
            contentDescription = null,
            modifier = Modifier.size(38.dp),
        )
        // A blank URL (empty or whitespace only) shows the bundled default portrait instead of
        // requesting an image that cannot load.
        if (ui.portraitUrl.isBlank()) {
            Image(
                painterResource(R.drawable.default_portrait),
                contentDescription = null,
                modifier = Modifier
                    .size(35.dp)
                    .clip(CircleShape),
            )
        } else {
            AsyncImage(
                model = ui.portraitUrl,
                contentDescription = null,
                modifier = Modifier
                    .size(35.dp)
                    .clip(CircleShape),
                contentScale = ContentScale.Crop,
            )
        }
    }
}

@Composable
private fun MarketInfo(ui: MarketDetailUi) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF))
            .padding(start = 108.dp, top = 10.dp, end = 20.dp, bottom = 15.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        InfoRow("求购车型:", ui.brandText())
        InfoRow("求购车龄:", ui.carAgeText())
        InfoRow("外观颜色:", ui.outsideColorText())
        // The purchase-method row appears only when buyType is exactly "贷款"; any other value,
        // including empty, omits the row, and when shown it is drawn in MarketRed.
        if (ui.buyType == "贷款") {
            InfoRow("求购方式:", ui.buyType, valueColor = MarketRed)
        }
        InfoRow("预上牌照:", ui.plateText())
        // The last row drops the default 8dp bottom gap because the column already adds 15dp
        // bottom padding.
        InfoRow("其它备注:", ui.remarksText(), bottomPadding = 0.dp)
    }
}

@Composable
private fun InfoRow(
    label: String,
    value: String,
    valueColor: Color? = null,
    bottomPadding: Dp = 8.dp,
) {
    // A null valueColor falls back to the theme resource, since colorResource can only be read
    // inside composition, not as a default parameter constant.
    val resolvedValueColor = valueColor ?: colorResource(R.color.color_333333)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = bottomPadding),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // The fixed 80dp label width keeps every value starting in the same column; the value
        // takes the remaining width via weight(1f) and wraps there.
        Text(
            text = label,
            modifier = Modifier.width(80.dp),
            color = colorResource(R.color.color_A9A9A9),
            fontSize = 14.sp,
        )
        Text(
            text = value,
            modifier = Modifier.weight(1f),
            color = resolvedValueColor,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}
