package cn.valrorio.shop.pages.shop.car.details.components.agency

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.shop.R

@Composable
private fun CallImageButton(
    resId: Int,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // FillBounds stretches the drawable to exactly 55 by 27.5dp, ignoring its aspect ratio; the
    // whole image is the tap target.
    Image(
        painter = painterResource(resId),
        null,
        modifier = modifier
            .width(55.dp)
            .height(27.5.dp)
            .clickable(onClick = onClick),
        contentScale = ContentScale.FillBounds
    )
}

@Composable
private fun AgencyPriceSection(
    firstPrice: String,
    secondPrice: String,
    modifier: Modifier = Modifier
) {
    // fillMaxWidth gives the weighted cards a bounded width to share.
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Both cards take weight 1f, so they split the width left after the 15dp spacer equally,
        // whatever their text length.
        AgencyPriceCard(
            price = firstPrice,
            label = "TA的店铺标价",
            icon = R.drawable.price2,
            valueColor = colorResource(R.color.color_000000),
            modifier = Modifier.weight(1f)
        )
        Spacer(modifier = Modifier.width(15.dp))
        AgencyPriceCard(
            price = secondPrice,
            label = "店铺销售底价",
            icon = R.drawable.price1,
            valueColor = Color(0xFF279F45),
            modifier = Modifier.weight(1f)
        )
    }
}

@Composable
private fun AgencyPriceCard(
    price: String,
    label: String,
    icon: Int,
    valueColor: Color,
    modifier: Modifier = Modifier
) {
    // The caller's modifier comes first, so the weight from the section applies to this outer Row.
    Row(
        modifier = modifier
            .height(75.dp)
            .clip(RoundedCornerShape(12.5.dp))
            .background(colorResource(R.color.color_F0F0F0)),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(
            modifier = Modifier,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Kept to one line with an ellipsis so a long price cannot grow the card past its
            // fixed 75dp height.
            Text(
                text = price,
                color = valueColor,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            Text(
                text = label,
                modifier = Modifier.padding(top = 1.dp),
                color = colorResource(R.color.color_A9A9A9),
                fontSize = 11.sp
            )
        }
        Image(
            painter = painterResource(icon),
            null,
            modifier = Modifier
                .padding(start = 8.dp)
                .size(30.dp)
        )
    }
}
