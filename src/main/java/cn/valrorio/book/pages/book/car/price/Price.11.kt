package cn.valrorio.book.pages.book.car.price

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.R
import cn.valrorio.common.services.bookService
import cn.valrorio.common.services.displayService

/**
 * Any one of the role literal, manager role or adjustPrice flag is enough.
 */
private fun canAdjustPrice(book: PriceBookData): Boolean {
    return book.bookRole == "管理员" || book.managerRole || book.adjustPrice
}

// Merges the nested "data" map into the top level of the route arguments.
private fun flattenedRouteMap(source: Map<String, Any?>): MutableMap<String, Any?> {
    val result = source.toMutableMap()
    // Keys inside the nested "data" map overwrite top-level keys of the same name, because they
    // are copied in last.
    asMap(source["data"])?.let { result.putAll(it) }
    return result
}

private fun toPriceRouteState(route: Map<String, Any?>): PriceRouteState {
    val r = flattenedRouteMap(route)
    val routeBookId = asLong(r["bookId"])
    // Falls back to the generic "id" key when "billId" is absent.
    val routeBillId = asLong(r["billId"], asLong(r["id"]))
    val bill = resolveBillService(routeBillId)
    val directBook = toPriceBookData(asMap(r["book"]))
    val mapBook = toPriceBookData(asMap(bill?.routeParams?.get("book")))
    // A positive route bookId wins; otherwise the bookId from the bill's stored route params is
    // used.
    val resolvedBookId = routeBookId.takeIf { it > 0L } ?: asLong(bill?.routeParams?.get("bookId"))
    val sourceBook = when {
        // The route's own book is used only if it has an id or a role; otherwise the book from the
        // bill's route params is used.
        directBook.bookId > 0L || directBook.bookRole.isNotBlank() -> directBook
        else -> mapBook
    }
    val book = sourceBook.copy(bookId = sourceBook.bookId.takeIf { it > 0L } ?: resolvedBookId)
    val bookInfo = when {
        bill != null -> toPriceBillData(bill.bill)
        else -> toPriceBillData(asMap(r["bill"]))
    }.let { item ->
        when {
            // A missing or non-positive bill id takes the route's id when that is positive;
            // negative ids become 0.
            item.billId <= 0L && routeBillId > 0L -> item.copy(billId = routeBillId)
            else -> item.copy(billId = item.billId.coerceAtLeast(0L))
        }
    }
    val overviewAuth = when {
        // An explicit route flag wins over the service lookup, even when it is false.
        r.containsKey("overviewAuth") -> asBoolean(r["overviewAuth"], true)
        else -> bookService.overviewAuth(book.bookId.takeIf { it > 0L } ?: bookService.bookId)
    }
    val modifyPrice = asBoolean(r["modifyPrice"], canAdjustPrice(book))
    val wholesaleCar = toWholesaleCarData(asMap(r["wholesaleCar"]))
    val target = asMap(r["target"])?.let(::toPriceTargetData)
    // A non-blank "event" takes precedence over "callbackId".
    val callbackId = asString(r["event"]).ifBlank { asString(r["callbackId"]) }
    return PriceRouteState(
        book = book,
        bill = bookInfo,
        wholesaleCar = wholesaleCar,
        target = target,
        storedBillId = routeBillId,
        callbackId = callbackId,
        modifyPrice = modifyPrice || canAdjustPrice(book),
        canModifyBasicInfo = asBoolean(r["canModifyBasicInfo"], true),
        canModifyInfo = asBoolean(r["canModifyInfo"], true),
        modifyMaintenance = asBoolean(r["modifyMaintenance"], true),
        showSaleMoney = asBoolean(r["showSaleMoney"], true),
        showPrice = asBoolean(r["showPrice"], true),
        overviewAuth = overviewAuth,
        closed = asBoolean(r["closed"], false),
    )
}

private fun toPriceBookData(source: Map<String, Any?>?): PriceBookData {
    val value = source ?: return PriceBookData()
    val owner = asMap(value["owner"])
    return PriceBookData(
        bookId = asLong(value["bookId"]),
        bookRole = asString(value["bookRole"]),
        managerRole = asBoolean(value["managerRole"], false),
        adjustPrice = asBoolean(value["adjustPrice"], false),
        ownerPhone = asString(owner?.get("phone")),
    )
}

@Composable
private fun SaveBottomBar(active: Boolean, text: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    Box(modifier = modifier.fillMaxWidth().background(colorResource(R.color.color_FFFFFF)).navigationBarsPadding()) {
        HorizontalDivider(modifier = Modifier.align(Alignment.TopCenter), thickness = 0.5.dp, color = colorResource(R.color.color_DCDCDC))
        // 54dp height is 6dp top padding, the 42dp button and 6dp bottom padding; the 21dp corner
        // radius is half of 42, giving a pill shape.
        Box(Modifier.fillMaxWidth().height(54.dp).padding(start = 15.dp, top = 6.dp, end = 15.dp, bottom = 6.dp), contentAlignment = Alignment.TopStart) {
            Box(
                modifier = Modifier.fillMaxWidth().height(42.dp).background(colorResource(if (active) R.color.color_C40000 else R.color.color_A9A9A9), RoundedCornerShape(21.dp)).clickable(
                    onClick = onClick,
                ),
                contentAlignment = Alignment.Center,
            ) {
                Text(text, color = Color.White, fontSize = displayService.getFontSize(16f).sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}
