package cn.valrorio.shop.pages.shop.stores.stores.components.item

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.models.ShopCar
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.shop.R

@Composable
private fun CarContent(car: ShopCar, s: String, i: Int, modifier: Modifier = Modifier) {
    // The minimum height is 125 × 0.75 = 93.75dp. SpaceBetween then pins the price line to the
    // bottom and keeps the title block at the top.
    Column(
        modifier = modifier.padding(start = 10.dp, end = 15.dp)
            .heightIn(min = (125f * 0.75f).dp),
        verticalArrangement = Arrangement.SpaceBetween,
        horizontalAlignment = Alignment.Start
    ) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            CarTitle(car)

            CarInfoLine(car)
        }

        CarPriceLine(car, s, i)
    }
}

@Composable
private fun CarTitle(car: ShopCar) {
    // Cars with a report show a badge and split the title into a one-line brand row and a model
    // line of up to two lines. Other cars get a single two-line title.
    if (hasReport(car)) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Image(
                    painter = painterResource(R.drawable.report_tip),
                    contentDescription = null,
                    modifier = Modifier.padding(end = 5.dp)
                        .offset(y = 1.dp)
                        .size(width = 45.dp, height = 13.dp)
                )
                // Weight 1 gives the brand text only the width left after the 45dp badge and its
                // 5dp gap.
                TitleText(pinpai(car), modifier = Modifier.weight(weight = 1f), maxLines = 1)
            }
            TitleText(chexing(car), modifier = Modifier.fillMaxWidth(), maxLines = 2)

        }
    } else {
        TitleText(
            carSystemText(car),
            modifier = Modifier.fillMaxWidth().heightIn(36.dp), maxLines = 2
        )
    }
}

@Composable
private fun TitleText(s: String, modifier: Modifier = Modifier, maxLines: Int) {
    Text(
        text = s,
        modifier,
        colorResource(R.color.color_333333),
        fontSize = getDisplayService().getFontSize(16f).sp,
        fontWeight = FontWeight.Bold,
        lineHeight = getDisplayService().getFontSize(18f).sp,
        overflow = TextOverflow.Ellipsis,
        softWrap = false,
        maxLines = maxLines,
    )
}
