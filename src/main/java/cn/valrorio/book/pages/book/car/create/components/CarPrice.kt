/*
 * Shows a tappable car-price row on the car-creation form and opens a separate price page when
 * tapped. CarPrice takes its defaults from BillService, picks the price to display with
 * resolveCarPriceInfo, and builds a click handler. That handler registers the BillService under a
 * route id, listens once for a callback event, and navigates with a query of permission flags. For
 * unsaved bills the query also carries a snapshot of the bill. When the price page fires the
 * event, its payload is normalised by asCarPriceMap and applied to the BillService, and a counter
 * is bumped so the row redraws.
 */
package cn.valrorio.book.pages.book.car.create.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.R
import cn.valrorio.book.pages.book.car.create.markCarCreateLocalChildUpdated
import cn.valrorio.book.services.BillService
import cn.valrorio.book.services.getServiceRegistry
import cn.valrorio.common.components.Icon
import cn.valrorio.common.models.BillDetail
import cn.valrorio.common.services.getBookService
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.utils.EventUtil

/**
 * Route handed to onNavigate together with the query map.
 */
private const val CAR_PRICE_ROUTE = "pages/book/car/price/price"
/**
 * Matched against the whole formatted text, so only a stored price of exactly "-1" shows as "面议";
 * "-1.0" becomes "-1.0万元" and is shown as is.
 */
private const val NEGOTIABLE_PRICE_TEXT = "-1万元"

/**
 * An empty name means no price is set; CarPriceContent checks only the name to choose the
 * placeholder.
 */
private data class CarPriceInfo(val name: String = "", val value: String = "")

/**
 * Defaults are read from billService at each call. bookId prefers the route's "bookId" parameter,
 * and if it is missing or not numeric it falls back to the book service. The default onNavigate
 * does nothing, so a tap then only registers the service and the listener.
 */
@Composable
fun CarPrice(
    billService: BillService = BillService.getInstance(),
    modifier: Modifier = Modifier,
    bookId: Long = asCarPriceLong(billService.routeParams["bookId"], getBookService().bookId),
    modifyPrice: Boolean = billService.canModifyPrice(),
    canModifyBasicInfo: Boolean = billService.canModifyBasicInfo(),
    canModifyInfo: Boolean = billService.canModifyInfo(),
    modifyMaintenance: Boolean = billService.canModifyMaintenance(),
    showSaleMoney: Boolean = true,
    showPrice: Boolean = true,
    overviewAuth: Boolean = billService.routeOverviewAuth(),
    target: Map<String, Any?>? = billService.targetParams(),
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    // The remembered click lambda reads navigate.value, so it always calls the newest onNavigate;
    // the State object itself stays the same across recompositions.
    val navigate = rememberUpdatedState(onNavigate)
    val refreshVersion = remember { mutableIntStateOf(0) }
    val bill = billService.bill
    // Read so that a callback from the price page triggers recomposition
    refreshVersion.intValue
    // Recomputed on every recomposition rather than remembered, so prices applied by the callback
    // show up once the counter changes.
    val priceInfo = bill.resolveCarPriceInfo()
    // The handler is rebuilt whenever any key changes; bill is compared by equality, so an
    // in-place price change that alters equality also rebuilds it.
    val openPrice = remember(
        bill,
        modifyPrice,
        billService,
        bookId,
        canModifyBasicInfo,
        canModifyInfo,
        modifyMaintenance,
        showSaleMoney,
        showPrice,
        overviewAuth,
        target,
        navigate
    ) {
        {
            // Unsaved bills are registered under a temporary negative id
            val routeBillId = bill.billId.takeIf { it > 0L } ?: -System.currentTimeMillis()
            // Lets the price page look up this same BillService by the billId sent in the query.
            getServiceRegistry().setBillService(routeBillId, billService)
            // The timestamp gives each tap its own event name, so a callback from an earlier price
            // page cannot reach a newer listener.
            val eventName = "car_create_price_cb_${System.currentTimeMillis()}"
            var unsubscribe = ""
            // The handler captures the variable and reads it only after on() has returned, so it
            // sees the token that on() returned.
            unsubscribe = EventUtil.on(eventName) { payload ->
                asCarPriceMap(payload)?.let {
                    billService.applyPriceDataFromPage(it)
                    markCarCreateLocalChildUpdated()
                }
                refreshVersion.intValue += 1
                // The listener removes itself, so each tap handles at most one callback.
                EventUtil.off(eventName, unsubscribe)
                // Checked when the callback fires. Only temporary registrations are dropped; a
                // saved bill's registration under its real id stays.
                if (bill.billId <= 0L) {
                    getServiceRegistry().removeBillService(routeBillId)
                }
            }

            // "event" and "callbackId" both carry the same event name.
            val query = linkedMapOf<String, Any?>(
                "bookId" to bookId,
                "billId" to routeBillId,
                "modifyPrice" to modifyPrice,
                "canModifyBasicInfo" to canModifyBasicInfo,
                "canModifyInfo" to canModifyInfo,
                "modifyMaintenance" to modifyMaintenance,
                "showSaleMoney" to showSaleMoney,
                "showPrice" to showPrice,
                "overviewAuth" to overviewAuth,
                "closed" to bill.closed,
                "event" to eventName,
                "callbackId" to eventName
            )
            // "target" is added only when it is non-null, so the page sees no key rather than a
            // null value.
            target?.let { query["target"] = it }
            // An unsaved bill can only be passed by value, so the raw "book" route parameter and a
            // snapshot are sent along.
            if (bill.billId <= 0L) {
                billService.routeParams["book"]?.let { query["book"] = it }
                query["bill"] = bill.toCarPriceRouteBillMap(routeBillId)
            }
            navigate.value(CAR_PRICE_ROUTE, query)
        }
    }

    CarPriceContent(
        modifier = modifier,
        priceInfo = priceInfo,
        onClick = openPrice
    )
}

@Composable
private fun CarPriceContent(
    modifier: Modifier,
    priceInfo: CarPriceInfo,
    onClick: () -> Unit
) {
    val interactionSource = remember { MutableInteractionSource() }
    val pressed = interactionSource.collectIsPressedWithQuickTapAsState()
    // A blank name shows the "未设置" placeholder instead of a name and value pair.
    val empty = priceInfo.name.isBlank()

    Column(modifier = modifier.fillMaxWidth().background(colorResource(R.color.color_FFFFFF))) {
        // The minimum height scales with getFontSize, so the row grows with the display font size.
        // The indication is null, so the pressed background colour is the only visual feedback.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = getDisplayService().getFontSize(41f).dp)
                .background(colorResource(if (pressed.value) R.color.color_pressed else R.color.color_FFFFFF))
                .clickable(interactionSource, null, onClick = onClick)
                .padding(start = 15.dp, end = 13.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = "车辆标价",
                modifier = Modifier,
                fontSize = getDisplayService().getFontSize(14f).sp,
                fontWeight = FontWeight.Bold,
                color = colorResource(R.color.color_C40000)
            )
            // Takes the width between the label and the arrow. A long name is cut off with an
            // ellipsis, while the price value keeps its full width.
            Row(
                modifier = Modifier.weight(1f),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (empty) {
                    Text(
                        text = "未设置",
                        modifier = Modifier.weight(1f),
                        fontSize = getDisplayService().getFontSize(16f).sp,
                        color = colorResource(R.color.color_A9A9A9),
                        textAlign = TextAlign.End,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                } else {
                    Text(
                        text = priceInfo.name,
                        modifier = Modifier
                            .weight(1f)
                            .padding(end = 5.dp),
                        fontSize = getDisplayService().getFontSize(16f).sp,
                        color = colorResource(R.color.color_A9A9A9),
                        textAlign = TextAlign.End,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                    Text(
                        text = priceInfo.value,
                        modifier = Modifier,
                        fontSize = getDisplayService().getFontSize(16f).sp,
                        fontWeight = FontWeight.Bold,
                        color = colorResource(R.color.color_C40000),
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                }
            }
            Icon(
                symbol = "\uEAC3",
                iconSize = 14f,
                iconColor = colorResource(R.color.color_8B8B8B),
                modifier = Modifier.padding(start = 5.dp)
            )
        }
        // A hairline divider inset 15dp on both sides.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 15.dp, end = 15.dp),
            verticalAlignment = Alignment.Top
        ) {
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(0.5.dp)
                    .background(colorResource(R.color.color_F0F0F0))
            )
        }
    }
}

/**
 * Fields are tried in the listed order and the first non-blank one wins. Example: a blank
 * externalBiddingPrice and a hallPrice of "12.5" give ("线下店铺标价", "12.5万元"). If all six are blank,
 * an empty CarPriceInfo is returned.
 */
private fun BillDetail.resolveCarPriceInfo(): CarPriceInfo {
    val option = listOf(
        "线上店铺标价" to externalBiddingPrice,
        "线下店铺标价" to hallPrice,
        "账本内部底价" to staffMoney,
        "店铺销售底价" to floorPrice,
        "同行内网底价" to colleaguePrice,
        "全国批发价" to wholesalePrice,
    ).firstOrNull { it.second.isNotBlank() } ?: return CarPriceInfo()
    val priceText = "${option.second}万元".let { value ->
        if (value == NEGOTIABLE_PRICE_TEXT) "面议" else value
    }
    return CarPriceInfo(option.first, priceText)
}

/**
 * billId is replaced with routeBillId so that the snapshot matches the key used in the service
 * registry.
 */
private fun BillDetail.toCarPriceRouteBillMap(routeBillId: Long): Map<String, Any?> {
    return mapOf(
        "billId" to routeBillId,
        "billType" to billType,
        "firstLicenceDate" to firstLicenceDate,
        "departureDate" to departureDate,
        "carType" to carType,
        "truckType" to truckType,
        "carSystem" to carSystem,
        "priceType" to priceType,
        "hallPriceType" to hallPriceType,
        "externalBiddingPrice" to externalBiddingPrice,
        "hallPrice" to hallPrice,
        "staffMoney" to staffMoney,
        "staffPrice" to staffPrice,
        "staffSaleMoney" to staffSaleMoney,
        "floorPrice" to floorPrice,
        "colleaguePrice" to colleaguePrice,
        "wholesalePrice" to wholesalePrice,
        "wholesaleDate" to wholesaleDate,
        "staffRemarks" to staffRemarks,
        "storeRemarks" to storeRemarks,
        "colleagueRemarks" to colleagueRemarks,
        "wholesaleRemarks" to wholesaleRemarks,
        "maintenanceUrl" to maintenanceUrl,
        "claimSettlement" to claimSettlement,
        "batteryReport" to batteryReport
    )
}

/**
 * Map keys are converted with toString, so a null key becomes "null" and, when keys collide, the
 * last one wins. JSONObject values are read with opt, which keeps JSONObject.NULL as a value. A
 * string that is not valid JSON yields null.
 */
private fun asCarPriceMap(value: Any?): Map<String, Any?>? {
    return when (value) {
        is Map<*, *> -> value.entries.associate { it.key.toString() to it.value }
        is org.json.JSONObject -> value.keys().asSequence().associateWith { key -> value.opt(key) }
        is String -> runCatching {
            asCarPriceMap(org.json.JSONObject(value))
        }.getOrNull()
        else -> null
    }
}

private fun asCarPriceString(value: Any?, defaultValue: String = ""): String {
    return when (value) {
        // JSONObject.NULL counts as missing, just like null.
        null, org.json.JSONObject.NULL -> defaultValue
        is String -> value
        is Number, is Boolean -> value.toString()
        else -> defaultValue
    }
}

private fun asCarPriceLong(value: Any?, defaultValue: Long = 0L): Long {
    return when (value) {
        // Numbers are truncated, so 12.9 becomes 12. A string such as "12.5" fails toLongOrNull
        // and gives the default, and a Boolean gives 1 or 0.
        null, org.json.JSONObject.NULL -> defaultValue
        is Number -> value.toLong()
        is String -> value.toLongOrNull() ?: defaultValue
        is Boolean -> if (value) 1L else 0L
        else -> defaultValue
    }
}

private fun asCarPriceInt(value: Any?, defaultValue: Int = 0): Int {
    // Same rules as asCarPriceLong; a Long outside the Int range wraps around through toInt.
    return when (value) {
        null, org.json.JSONObject.NULL -> defaultValue
        is Number -> value.toInt()
        is String -> value.toIntOrNull() ?: defaultValue
        is Boolean -> if (value) 1 else 0
        else -> defaultValue
    }
}
