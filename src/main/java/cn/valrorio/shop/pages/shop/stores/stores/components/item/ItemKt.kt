/*
 * Renders the per-type spec line for a car listing item and supplies the small pure helpers the
 * item uses for price text and unit, price and deposit badges, and video and report flags. It also
 * turns loosely typed input (a ShopCar, a Map, a JSONObject or a JSON string) into ShopCar and
 * ImageList. It does this through the asMap, asString, asInt and asBoolean coercers, which fall
 * back to a default instead of throwing. price and priceUnit read the same raw value through the
 * same checks, so the number and its unit always agree. No state is shared between calls.
 */
package cn.valrorio.shop.pages.shop.stores.stores.components.item

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.valrorio.common.models.ShopCar
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.basicMarquee
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import cn.valrorio.common.models.ImageItem
import cn.valrorio.common.models.ImageList
import cn.valrorio.shop.R
import org.json.JSONArray
import org.json.JSONObject
import coil.compose.AsyncImage
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import java.util.Locale

// The price and count figures use the heavy display font the app already ships.
internal val ShopDakuBoldFontFamily = FontFamily(
    Font(R.font.alimamashuhei_regular, FontWeight.Bold)
)

// Picks the info line layout by the car's type; other types show nothing.
@Composable
internal fun CarInfoLine(car: ShopCar) {
    // Matching is on the exact type label, so any label outside the three listed ones renders
    // nothing.
    when (car.carType) {
        "卡车货车" -> TruckCarInfoLine(car)
        "摩托车" -> MotorCarInfoLine(car)
        "私家车" -> PrivateCarInfoLine(car)
    }
}

@Composable
private fun PrivateCarInfoLine(car: ShopCar) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 5.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (car.showFirstLicenceDate()) {
            InfoText(car.firstLicenceDate)
            VerticalLine(1f)
        }
        if (car.isNotNewCar()) {
            InfoText(car.vehicleMileage)
        } else {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Only the text before the first space of the motor description is shown, e.g.
                // "2.0T 200hp" gives "2.0T". An empty motor string yields an empty element.
                InfoText(car.carMotor.split(" ").firstOrNull() ?: "")
                if (car.carGearbox.isNotBlank()) {
                    VerticalLine()
                    InfoText(car.carGearbox)
                }
            }
        }

        if (car.showPrivateSeat()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                VerticalLine()
                InfoText("${car.zuowei}座")
            }
        }

        if (car.carLocation.isNotBlank()) {
            VerticalLine()
            // The location takes the remaining row width via weight(1f), so it is the last item
            // and the earlier items keep their natural size.
            InfoText(
                car.carLocation,
                modifier = Modifier.weight(1f),
                true
            )
        }
    }
}

internal fun price(car: ShopCar, fuzzyPriceType: Int): String {
    val raw = car.rawPrice(fuzzyPriceType)
    // Blank values, "-1" and masked values containing an x are passed through unchanged. priceUnit
    // applies the same test, so these always pair with the 万 unit.
    if (raw.isBlank() || raw == "-1" || raw.contains('x', ignoreCase = true)) {
        return raw
    }
    val value = raw.toDoubleOrNull() ?: return raw
    // Values below one are taken as fractions of 万 and shown in 元, e.g. "0.85" becomes 8500 and
    // "12.5" stays "12.5" with 万.
    return if (value < 1) formatPlain(value * 10000) else raw
}

internal fun priceUnit(car: ShopCar, fuzzyPriceType: Int): String {
    val raw = car.rawPrice(fuzzyPriceType)
    if (raw.isBlank() || raw == "-1" || raw.contains('x', ignoreCase = true)) {
        return "万"
    }
    val value = raw.toDoubleOrNull() ?: return "万"
    return if (value < 1) "元" else "万"
}

internal fun priceImg(car: ShopCar): String {
    // A non-zero priceType selects a remote badge image named by that number, and zero means no
    // badge, shown as an empty string.
    return if (car.priceType != 0) {
        "https://download.shop.example/app/price/${car.priceType}.png"
    } else {
        ""
    }
}


internal fun showDepositLabel(car: ShopCar): Boolean {
    return car.depositLabel == "标记已定" ||
        car.depositLabel == "约看" ||
        car.depositLabel == "已售"
}

internal fun depositImageRes(car: ShopCar): Int {
    // Every label not listed falls to the last drawable, so this result only matches the label
    // when showDepositLabel is true.
    return when (car.depositLabel) {
        "标记已定" -> R.drawable.earnest_money
        "约看" -> R.drawable.yuekan_status
        else -> R.drawable.yishou
    }
}

internal fun hasVideo(car: ShopCar): Boolean {
    return car.carVideo.isNotBlank()
}

internal fun hasReport(car: ShopCar): Boolean {
    return car.detectionReportId != 0
}


internal fun appendQuery(url: String, query: String): String {
    val value = url.trim()
    // The containment check is a plain substring test, so a URL that already has the query
    // anywhere in it is returned as is. The input is trimmed in both cases.
    if (value.isBlank() || value.contains(query)) return value
    // "v.mp4" with "t=1" gives "v.mp4?t=1", while "v.mp4?a=2" gives "v.mp4?a=2&t=1".
    val separator = if (value.contains("?")) "&" else "?"
    return "$value$separator$query"
}


// sbId and billId fall back to each other when one of them is missing or unreadable.
internal fun Any?.asShopCar(): ShopCar? {
    if (this is ShopCar) return this
    // Anything that is not a Map, a JSONObject or a parsable JSON object string yields null.
    // Missing keys give empty strings, zero or false.
    val source = asMap() ?: return null
    // The English series name tries six key spellings from outermost to innermost, and the first
    // one present and readable wins. A present empty string still wins over later spellings.
    return ShopCar(
        sbId = source["sbId"].asInt(source["billId"].asInt()),
        carId = source["carId"]?.asString() ?: "",
        billId = source["billId"].asInt(source["sbId"].asInt()),
        carImg = source["carImg"].asImageList(),
        carVideo = source["carVideo"]?.asString() ?: "",
        billType = source["billType"]?.asString() ?: "",
        carType = source["carType"]?.asString() ?: "",
        truckType = source["truckType"]?.asString() ?: "",
        carSystem = source["carSystem"]?.asString() ?: "",
        carSystemEn = source["carSystemEn"].asString(
            source["carSystemEN"].asString(
                source["carSystem_en"].asString(
                    source["carSystemEnglish"].asString(
                        source["englishCarSystem"].asString(source["enCarSystem"].asString())
                    )
                )
            )
        ),
        firstLicenceDate = source["firstLicenceDate"]?.asString() ?: "",
        vehicleMileage = source["vehicleMileage"]?.asString() ?: "",
        carMotor = source["carMotor"]?.asString() ?: "",
        carGearbox = source["carGearbox"]?.asString() ?: "",
        zuowei = source["zuowei"]?.asInt() ?: 0,
        carLocation = source["carLocation"]?.asString() ?: "",
        shopPrice = source["shopPrice"]?.asString() ?: "",
        externalBiddingPrice = source["externalBiddingPrice"]?.asString() ?: "",
        hallShopPrice = source["hallShopPrice"]?.asString() ?: "",
        hallPrice = source["hallPrice"]?.asString() ?: "",
        priceType = source["priceType"]?.asInt() ?: 0,
        hallPriceType = source["hallPriceType"]?.asInt() ?: 0,
        floorPrice = source["floorPrice"]?.asString() ?: "",
        dyLive = source["dyLive"]?.asBoolean() ?: false,
        ksLive = source["ksLive"]?.asBoolean() ?: false,
        wxLive = source["wxLive"]?.asBoolean() ?: false,
        dyReason = source["dyReason"]?.asString() ?: "",
        ksReason = source["ksReason"]?.asString() ?: "",
        carVIN = source["carVIN"]?.asString() ?: "",
        licenseNumber = source["licenseNumber"]?.asString() ?: "",
        carport = source["carport"]?.asString() ?: "",
        carInfoType = source["carInfoType"]?.asString() ?: "",
        trailerType = source["trailerType"]?.asString() ?: "",
        suspendType = source["suspendType"]?.asString() ?: "",
        axlesNumber = source["axlesNumber"]?.asString() ?: "",
        truckSeating = source["truckSeating"]?.asString() ?: "",
        truckActuator = source["truckActuator"]?.asString() ?: "",
        click = source["click"]?.asBoolean() ?: false,
        depositLabel = source["depositLabel"]?.asString() ?: "",
        isNew = source["isNew"]?.asBoolean() ?: false,
        isEarnestMoney = source["isEarnestMoney"]?.asBoolean() ?: false,
        detectionReportId = source["detectionReportId"]?.asInt() ?: 0,
    )
}

private fun Any?.asImageList(): ImageList? {
    if (this is ImageList) return this
    val source = asMap() ?: return null
    // Both the cover URL and each item URL go through fillImageUrl, so relative paths become
    // absolute. A missing or unreadable list gives an empty list, not null.
    return ImageList(
        first = source["first"].asString().fillImageUrl(),
        list = source["list"]?.asMapList()?.map { item, ->
            ImageItem(
                sortIndex = item["sortIndex"]?.asInt() ?: 0,
                type = item["type"]?.asInt() ?: 0,
                url = item["url"]?.asString()?.fillImageUrl() ?: "",
                remarks = item["remarks"]?.asString() ?: "",
            )
        } ?: emptyList(),
    )
}

private fun Any?.asMapList(): List<Map<String, Any?>> {
    // Elements that are not maps are dropped rather than failing the whole list. A string that is
    // not a JSON array gives an empty list.
    return when (this) {
        is List<*> -> mapNotNull { it.asMap() }
        is org.json.JSONArray -> buildList {
            for (index in 0 until length()) {
                opt(index).asMap()?.let(::add)
            }
        }
        is String -> runCatching { org.json.JSONArray(trim()).asMapList() }.getOrDefault(emptyList())
        else -> emptyList()
    }
}

internal fun Any?.asMap(): Map<String, Any?>? {
    return when (this) {
        // The JSON null sentinel is treated like Kotlin null, so a JSON null is read as a missing
        // value.
        null, JSONObject.NULL -> null
        is Map<*, *> -> this.entries.associate { (key, value) -> key.toString() to value }
        is JSONObject -> toMap()
        is String -> runCatching { JSONObject(trim()).toMap() }.getOrNull()
        else -> null
    }
}

internal fun JSONObject.toMap(): Map<String, Any?> {
    return buildMap {
        // Nested JSONObject and JSONArray values are kept as they are and are only converted when
        // asMap or asMapList is called on them.
        keys().forEach { key ->
            put(key, opt(key)?.takeUnless { it == JSONObject.NULL })
        }
    }
}

internal fun Any?.asString(defaultValue: String = ""): String {
    return when (this) {
        null, JSONObject.NULL -> defaultValue
        is String -> this
        is Number, is Boolean -> toString()
        else -> defaultValue
    }
}

internal fun Any?.asInt(defaultValue: Int = 0): Int {
    return when (this) {
        null, JSONObject.NULL -> defaultValue
        is Number -> toInt()
        is String -> trim().toIntOrNull() ?: trim().toDoubleOrNull()?.toInt() ?: defaultValue
        is Boolean -> if (this) 1 else 0
        else -> defaultValue
    }
}

internal fun Any?.asBoolean(defaultValue: Boolean = false): Boolean {
    return when (this) {
        null, JSONObject.NULL -> defaultValue
        is Boolean -> this
        is Number -> toInt() != 0
        is String -> {
            val value = trim().lowercase()
            // Only "0", "false" and the two listed words are false. Any other non-blank text, such
            // as "yes" or "2", is true.
            if (value.isBlank()) defaultValue else value != "0" && value != "false" && value != "否" && value != "关闭"
        }
        else -> defaultValue
    }
}

internal fun String.fillImageUrl(): String {
    val value = trim()
    // Absolute http and https URLs and blank values are returned trimmed. Any other value is
    // treated as a path under the image host.
    if (value.isBlank() || value.startsWith("http://") || value.startsWith("https://")) return value
    return "https://download.shop.example/img/$value"
}

internal fun String.dropLastSafe(count: Int): String {
    // Clamping the count into 0..length means a negative or oversized count never throws, e.g.
    // "abc".dropLastSafe(5) gives "".
    val safeCount = count.coerceAtLeast(0).coerceAtMost(length)
    return dropLast(safeCount)
}

internal fun String.takeLastSafe(count: Int): String {
    // This uses the same clamping as dropLastSafe, so "abc".takeLastSafe(-1) gives "" and
    // takeLastSafe(9) gives "abc".
    val safeCount = count.coerceAtLeast(0).coerceAtMost(length)
    return takeLast(safeCount)
}

private fun formatPlain(value: Double): String {
    // Whole values print without decimals, e.g. 8500.0 gives "8500".
    if (value % 1.0 == 0.0) return value.toLong().toString()
    // Locale.ROOT keeps "." as the separator so the trims work. For example, 1234.5 becomes
    // "1234.50" and then "1234.5", and 0.123 rounds to "0.12".
    return "%.2f".format(Locale.ROOT, value).trimEnd('0').trimEnd('.')
}
