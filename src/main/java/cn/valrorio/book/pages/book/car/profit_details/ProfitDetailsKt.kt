/*
 * Renders the white header row of a car's profit details. On the left is an 80x60 cropped
 * thumbnail: a local placeholder when the first image URL is blank, otherwise an image loaded
 * through Coil. On the right is a text column that stacks the car system title, a meta line built
 * by ProfitDetailsCarMetaRow and a "收" person/date row. A "售" row is added only when the bill
 * reports itself sold. Font sizes pass through getDisplayService().getFontSize before becoming sp.
 */
package cn.valrorio.book.pages.book.car.profit_details

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.services.getDisplayService
import coil.compose.AsyncImage

@Composable
internal fun ProfitDetailsCarHeader(info: ProfitDetailsBillInfo) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(id = R.color.color_FFFFFF))
            .padding(top = 0.dp, bottom = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Both image branches share this modifier, so the placeholder and the loaded image fill
        // the same box. Padding comes before the size, so the 15dp start gap sits outside the
        // 80x60 area. The clip then rounds only the image itself.
        val imageModifier = Modifier
            .padding(start = 15.dp)
            .width(80.dp)
            .height(60.dp)
            .clip(RoundedCornerShape(4.dp))

        // isBlank treats empty and whitespace-only URLs alike, so neither starts an async load.
        if (info.carImageFirst.isBlank()) {
            Image(
                modifier = imageModifier,
                painter = painterResource(id = R.drawable.empty),
                contentDescription = null,
                contentScale = ContentScale.Crop
            )
        } else {
            AsyncImage(
                modifier = imageModifier,
                model = info.carImageFirst,
                contentDescription = null,
                contentScale = ContentScale.Crop
            )
        }

        // weight(1f) gives the column the width left beside the image, so its one-line texts
        // ellipsize instead of overflowing. The 60dp minimum matches the image height, so
        // SpaceBetween spreads the rows over at least that height.
        Column(
            modifier = Modifier
                .padding(start = 10.dp, end = 15.dp)
                .heightIn(min = 60.dp)
                .weight(1f),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = info.carSystem,
                modifier = Modifier,
                color = colorResource(id = R.color.color_333333),
                fontSize = getDisplayService().getFontSize(14f).sp,
                fontWeight = FontWeight.Bold,
                lineHeight = getDisplayService().getFontSize(14f).sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            ProfitDetailsCarMetaRow(info)
            // The date is passed through splitDate before display.
            ProfitDetailsPersonDateRow(
                "收",
                info.getcarPersonInfo.name,
                splitDate(info.getCarDate)
            )
            // When the bill is unsold, the column holds three rows instead of four.
            if (info.soldStatus()) {
                ProfitDetailsPersonDateRow(
                    "售",
                    info.salePersonInfo.name,
                    splitDate(info.saleDate)
                )
            }
        }
    }
}

/**
 * Builds up to four values, drops the blank ones and lays out the rest on one line with thin
 * dividers between them.
 */
@Composable
private fun ProfitDetailsCarMetaRow(info: ProfitDetailsBillInfo) {
    // New cars show the factory date and no mileage; blank entries are dropped
    val items = listOf(
        if (info.billType == "新车" && info.departureDate.isNotBlank()) {
            "${info.departureDate}出厂"
        } else {
            // This value is used for bills that are not "新车" and for "新车" bills with a blank
            // departure date. It may itself be blank, and the filter then drops it. For example, a
            // "新车" bill with departureDate X yields "X出厂" here, and its mileage slot is "" and
            // gets filtered out.
            info.firstLicenceDate
        },
        if (info.billType == "新车") "" else info.vehicleMileage + info.mileageUnit(),
        info.carMotor,
        info.carGearbox,
    ).filter { it.isNotBlank() }

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The divider goes only before entries after the first, so three items get two dividers.
        // An empty list draws an empty row.
        items.forEachIndexed { index, value ->
            if (index > 0) {
                // The divider is a 0.5dp by 12dp gray bar with 6dp of space on each side.
                Spacer(
                    modifier = Modifier
                        .padding(horizontal = 6.dp)
                        .width(0.5.dp)
                        .height(12.dp)
                        .background(colorResource(id = R.color.color_DCDCDC))
                )
            }
            Text(
                text = value,
                color = colorResource(id = R.color.color_8B8B8B),
                fontSize = getDisplayService().getFontSize(11f).sp,
                lineHeight = getDisplayService().getFontSize(11f).sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
    }
}
