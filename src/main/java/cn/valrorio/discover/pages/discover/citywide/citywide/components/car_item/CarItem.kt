/*
 * Draws one row of the citywide car list from a CitywideCarItemData, and builds that data from a
 * raw server map. toCitywideCarItemData converts each field with the shared as* helpers and picks
 * the first picture out of several carImg shapes. The row then derives its title, spec line,
 * location and price from private extension functions on the data. Badge bitmaps are decoded into
 * a process-wide map guarded by synchronized, which preloadCitywideCarItemResources can fill on
 * Dispatchers.Default before the first rows are drawn. Row colours follow displayService's dark
 * mode flow.
 */
package cn.valrorio.discover.pages.discover.citywide.citywide.components.car_item

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.imageResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.displayService
import cn.valrorio.common.utils.ThemeUtil
import cn.valrorio.discover.R
import cn.valrorio.discover.services.asBoolean
import cn.valrorio.discover.services.asListValue
import cn.valrorio.discover.services.asLong
import cn.valrorio.discover.services.asMap
import cn.valrorio.discover.services.asString
import coil.compose.AsyncImage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// One row of the citywide cars list: the car's first photo with its video and report badges,
// the car system, its licence date, mileage and gearbox, its location, and the colleague price.
@Composable
fun CitywideCarItem(
    data: CitywideCarItemData,
    isActive: Boolean = false,
    onClick: () -> Unit = {},
) {
    // Read during composition and handed to the badge loader below, which needs it to decode the
    // drawables.
    val context = LocalContext.current
    // Remembered so press tracking survives recomposition; the clickable below takes this same
    // source, and that is how the press state reaches the background colour.
    val interactionSource = remember { MutableInteractionSource() }
    // The clickable passes indication = null, so this pressed flag changing the background is the
    // only touch feedback the row gives.
    val pressed by interactionSource.collectIsPressedAsState()
    val colors = citywideItemColors()
    // Worked out again on every recomposition from the current data, so a changed price shows
    // without any extra state.
    val colleague = data.colleagueMode()
    Column(
        modifier = Modifier
            .fillMaxWidth()
            // The row being opened keeps the pressed colour until the details page has taken over.
            .background(if (pressed || isActive) colors.pressed else colors.background)
            .clickable(interactionSource = interactionSource, indication = null, onClick = onClick)
    ) {
        Row(modifier = Modifier.fillMaxWidth().padding(start = 10.dp, end = 15.dp, top = 15.dp, bottom = 15.dp)) {
            // Fixed 100 by 75 dp frame; its thumbBackground colour shows whenever no picture is
            // drawn over it, and the clip also rounds the corners of the cropped picture.
            Box(
                modifier = Modifier.size(100.dp, 75.dp).clip(RoundedCornerShape(2.5.dp)).background(colors.thumbBackground),
                contentAlignment = Alignment.Center
            ) {
                // One empty drawable covers loading, failure and a null model, so the frame is
                // never left empty; Crop fills the 4:3 box and cuts off whatever overflows it.
                AsyncImage(
                    model = data.carImg.first,
                    contentDescription = null,
                    modifier = Modifier.size(100.dp, 75.dp),
                    placeholder = painterResource(R.drawable.empty),
                    error = painterResource(R.drawable.empty),
                    fallback = painterResource(R.drawable.empty),
                    contentScale = ContentScale.Crop
                )
                // The play badge sits over the centre of the picture, because the Box centres its
                // children. It shows for any video url that is not blank.
                if (data.carVideo.isNotBlank()) {
                    Image(bitmap = loadCitywideResourceImage(context, R.drawable.audio_play), contentDescription = null, modifier = Modifier.size(30.dp))
                }
            }
            // weight(1f) gives the text column all the width left after the 100 dp picture; the 10
            // dp start padding is the gap between them.
            Column(modifier = Modifier.weight(1f).padding(start = 10.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The report badge shows only for cars that carry a detection report.
                    if (data.detectionReportId > 0L) {
                        Image(
                            bitmap = loadCitywideResourceImage(context, R.drawable.report_tip),
                            contentDescription = null,
                            modifier = Modifier.padding(end = 5.dp).size(45.dp, 13.dp)
                        )
                    }
                    Text(
                        text = data.title(),
                        color = colors.title,
                        fontSize = displayService.getFontSize(15f).sp,
                        fontWeight = FontWeight.Bold,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 2
                    )
                }
                // Example: a used car with firstLicenceDate 2019-06-01, mileage 5.2 and gearbox 自动
                // shows 2019-06 / 5.2万公里 / 自动. An empty result still takes up its single line.
                Text(
                    text = data.specText(),
                    modifier = Modifier.padding(top = 5.dp),
                    color = colorResource(R.color.color_8B8B8B),
                    fontSize = displayService.getFontSize(12f).sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                Row(modifier = Modifier.fillMaxWidth().padding(top = 5.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Province and city are joined with a space after blanks and repeats are
                    // dropped, so 江苏 and 江苏 show only once. The weight lets this text shrink to an
                    // ellipsis before the price is squeezed.
                    Text(
                        text = listOf(data.carProvince, data.carLocation).filter { it.isNotBlank() }.distinct().joinToString(" "),
                        modifier = Modifier.weight(1f),
                        color = colorResource(R.color.color_8B8B8B),
                        fontSize = displayService.getFontSize(12f).sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                    // When the data has neither price, show is false and the location text takes
                    // the whole line.
                    if (colleague.show) {
                        // The three parts are joined with no space between them; for example 同行价,
                        // 12.5 and 万 read 同行价12.5万.
                        Text(
                            text = "${colleague.name}${colleague.price}${colleague.unit}",
                            color = colorResource(R.color.color_C40000),
                            fontSize = displayService.getFontSize(14f).sp,
                            fontWeight = FontWeight.Bold,
                            maxLines = 1
                        )
                    }
                }
            }
        }
        // A half-dp divider is drawn under every row, the last one included.
        HorizontalDivider(thickness = 0.5.dp, color = colorResource(R.color.color_DCDCDC))
    }
}

/**
 * collectAsState subscribes to the dark mode flow, so rows recompose with new colours when the
 * mode changes. Each hex string is passed to ThemeUtil together with the flag.
 */
@Composable
private fun citywideItemColors(): CitywideItemColors {
    val darkMode by displayService.isDarkMode().collectAsState()
    return CitywideItemColors(
        background = ThemeUtil.getComposeColor("#FFFFFF", darkMode),
        pressed = ThemeUtil.getPressedComposeColor(darkMode),
        thumbBackground = ThemeUtil.getComposeColor("#F0F0F0", darkMode),
        title = ThemeUtil.getComposeColor("#333333", darkMode)
    )
}

// A truck is named by its truck type when it has no car system.
private fun CitywideCarItemData.title(): String = carSystem.ifBlank { truckType }

/**
 * Collects the non-blank facts in a fixed order (licence month, mileage, gearbox, seats) and joins
 * them with slashes. When every field is blank the result is an empty string.
 */
private fun CitywideCarItemData.specText(): String {
    val parts = mutableListOf<String>()
    // A new car has no licence date or mileage worth showing.
    if (!isNew) {
        // take(7) keeps the first seven characters, so 2019-06-01 becomes 2019-06; a shorter value
        // is kept whole.
        if (firstLicenceDate.isNotBlank()) parts += firstLicenceDate.take(7)
        if (vehicleMileage.isNotBlank()) parts += "${vehicleMileage}万公里"
    }
    if (carGearbox.isNotBlank()) parts += carGearbox
    // A seat count of 5 becomes 5座.
    if (zuowei.isNotBlank()) parts += "${zuowei}座"
    return parts.joinToString(" / ")
}

// The colleague price wins; a car without one shows its hall price, and a car with neither
// shows no price.
private fun CitywideCarItemData.colleagueMode(): CitywideColleagueMode = when {
    // Example: colleaguePrice 12.5 with a blank colleagueMode gets the label 同行价; a non-blank
    // colleagueMode replaces that label.
    colleaguePrice.isNotBlank() -> CitywideColleagueMode(true, colleagueMode.ifBlank { "同行价" }, colleaguePrice, "万")
    // This branch is reached only when colleaguePrice is blank.
    hallPrice.isNotBlank() -> CitywideColleagueMode(true, "展厅价", hallPrice, "万")
    else -> CitywideColleagueMode()
}

/**
 * Builds the row data from one raw list entry. Every field passes through the shared as* helpers,
 * so each is converted by the same rules whatever type the server sent.
 */
internal fun Map<String, Any?>.toCitywideCarItemData(): CitywideCarItemData {
    // carImg comes as {first: url}, as a list of urls or maps, or as a plain url.
    val image = this["carImg"]
    // Tried in order: the map's first entry, then the first list element (its url when the element
    // is a map, the element itself otherwise), then the raw value. For example, {first: a} gives a
    // and [{url: b}] gives b.
    val firstImage = asMap(image)?.get("first")
        ?: asListValue(image).firstOrNull()?.let { asMap(it)?.get("url") ?: it }
        ?: image
    return CitywideCarItemData(
        carImg = CitywideCarImage(asString(firstImage)),
        carVideo = asString(this["carVideo"]),
        isNew = asBoolean(this["isNew"]),
        billType = asString(this["billType"]),
        carType = asString(this["carType"]),
        carSystem = asString(this["carSystem"]),
        truckType = asString(this["truckType"]),
        carLocation = asString(this["carLocation"]),
        carProvince = asString(this["carProvince"]),
        zuowei = asString(this["zuowei"]),
        carInfoType = asString(this["carInfoType"]),
        colleagueMode = asString(this["colleagueMode"]),
        colleaguePrice = asString(this["colleaguePrice"]),
        externalBiddingPrice = asString(this["externalBiddingPrice"]),
        hallPrice = asString(this["hallPrice"]),
        priceType = asString(this["priceType"]),
        detectionReportId = asLong(this["detectionReportId"]),
        firstLicenceDate = asString(this["firstLicenceDate"]),
        vehicleMileage = asString(this["vehicleMileage"]),
        carMotor = asString(this["carMotor"]),
        carGearbox = asString(this["carGearbox"]),
    )
}

/**
 * The drawables the row decodes through the cache; the preload warms only the ids listed here.
 */
private val citywideItemResourceIds = listOf(R.drawable.audio_play, R.drawable.report_tip)

/**
 * Keyed by drawable id and never cleared, so each badge is decoded once and then kept for the life
 * of the process. It is a plain map, so every access must hold its lock.
 */
private val citywideResourceBitmapCache = mutableMapOf<Int, ImageBitmap>()

/**
 * Decodes the row badges off the main thread, so the first rows drawn find them cached.
 */
suspend fun preloadCitywideCarItemResources(context: Context) {
    // The application context is what reaches the decoder, so the work keeps no reference to a
    // shorter-lived context such as an Activity.
    val appContext = context.applicationContext
    // Decoding runs on Dispatchers.Default, off the main thread; the function returns only after
    // every id has been tried.
    withContext(Dispatchers.Default) {
        // runCatching around each id keeps one failed decode from stopping the other. A failed id
        // stays out of the cache, so the next lookup for it decodes again.
        citywideItemResourceIds.forEach { resId -> runCatching { loadCitywideResourceBitmap(appContext, resId) } }
    }
}

// The cache is shared by the preload on Dispatchers.Default and the rows on the main thread.
internal fun loadCitywideResourceBitmap(context: Context, resId: Int): ImageBitmap =
    synchronized(citywideResourceBitmapCache) {
        // getOrPut decodes only on a miss. The lock is held during the decode, so a row asking for
        // a bitmap the preload is still decoding waits for it instead of decoding it a second
        // time.
        citywideResourceBitmapCache.getOrPut(resId) { ImageBitmap.imageResource(context.resources, resId) }
    }
