/*
 * Draws one tappable car card and a loading footer for a list of such cards. The card is a row
 * holding a cropped cover image and a weighted column of title, a date and mileage line, and
 * price. All text sizes pass through the display service's font scaling, and a tap anywhere on the
 * card calls onClick.
 */
package cn.valrorio.msg.pages.msg.choose_car

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.LoadMore
import cn.valrorio.common.models.ImageList
import cn.valrorio.common.models.ShopCar
import cn.valrorio.common.services.displayService
import cn.valrorio.msg.R
import coil.compose.AsyncImage

/**
 * One car of the store's stock to send to customer service: cover, title, mileage and the hall
 * price. Tapping it picks the car.
 */
@Composable
internal fun ChooseCarItem(car: ShopCar, onClick: () -> Unit) {
    // Outer padding comes before clip and background, so the side and bottom gaps stay outside the
    // white rounded card; clickable comes before the inner 10dp padding, so taps on that padding
    // count too.
    Row(
        modifier = Modifier
            .padding(start = 15.dp, end = 15.dp, bottom = 10.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(5.dp))
            .background(colorResource(R.color.color_FFFFFF))
            .clickable(onClick = onClick)
            .padding(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Uses the first entry of carImg only when carImg is an ImageList; otherwise, or with no
        // first entry, the model is an empty string.
        AsyncImage(
            model = (car.carImg as? ImageList)?.first.orEmpty(),
            contentDescription = null,
            modifier = Modifier
                .size(width = 110.dp, height = 80.dp)
                .clip(RoundedCornerShape(5.dp)),
            contentScale = ContentScale.Crop,
        )
        Spacer(modifier = Modifier.width(10.dp))
        // weight(1f) gives the text column whatever width is left after the 110dp image and the
        // 10dp spacer.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = car.carSystem,
                color = colorResource(R.color.color_333333),
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                fontSize = displayService.getFontSize(15f).sp,
            )
            Spacer(modifier = Modifier.height(6.dp))
            // Blank parts are dropped before joining: a date of 2020-06 and a mileage of 80000 km
            // give "2020-06 | 80000 km", a blank date gives just the mileage, and both blank give
            // an empty line.
            Text(
                text = listOf(car.firstLicenceDate, car.vehicleMileage).filter { it.isNotBlank() }.joinToString(" | "),
                color = colorResource(R.color.color_8B8B8B),
                maxLines = 1,
                fontSize = displayService.getFontSize(12f).sp,
            )
            Spacer(modifier = Modifier.height(6.dp))
            // A blank hall price shows the fixed text 面议 instead.
            Text(
                text = car.hallPrice.ifBlank { "面议" },
                color = colorResource(R.color.color_C40000),
                maxLines = 1,
                fontSize = displayService.getFontSize(15f).sp,
            )
        }
    }
}

/**
 * Always shows the shared LoadMore footer in its loading state.
 */
@Composable
internal fun ChooseCarLoadingMore() {
    LoadMore(loading = true)
}
