/*
 * Renders the sale-customer row of the car bill creation form and, on tap, opens the sale info
 * page with a route payload built from the current bill. The composable shows the customer's
 * source and nickname, or a grey placeholder when both are blank. A tap runs the caller's onClick
 * if one is given; otherwise it registers the bill service under a route bill id and calls
 * onNavigate with a nested map. The private helpers read loosely typed route parameters with
 * fallbacks and turn bill objects into plain maps, lists and scalars.
 */
package cn.valrorio.book.pages.book.car.create.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.R
import cn.valrorio.book.services.BillService
import cn.valrorio.book.services.getServiceRegistry
import cn.valrorio.common.components.Icon
import cn.valrorio.common.models.BillCustomer
import cn.valrorio.common.services.getBookService
import cn.valrorio.common.services.getDisplayService

/**
 * Route handed to onNavigate by the default tap action.
 */
private const val ROUTE_CAR_SALE_INFO = "pages/book/car/customer/customer/customer"

/**
 * The defaults read service.bill.customer at composition, so a caller passing only a service shows
 * that bill's customer.
 */
@Composable
fun SaleInfo(
    service: BillService = BillService.instance,
    modifier: Modifier = Modifier,
    customer: BillCustomer = service.bill.customer,
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
    onClick: (() -> Unit)? = null,
) {
    // Kept as updated state so the click lambda calls the callbacks from the latest recomposition.
    val currentOnClick by rememberUpdatedState(onClick)
    val currentOnNavigate by rememberUpdatedState(onNavigate)
    val interactionSource = remember { MutableInteractionSource() }
    // Pressed state from this shared interaction source switches the row background to the pressed
    // colour.
    val isPressed by collectIsPressedWithQuickTapAsState(interactionSource)
    // For example, source "Walk-in" with a blank nickname gives "Walk-in". If both are blank the
    // text is empty, and the placeholder is shown.
    val contentText = getSaleInfoContentText(customer.customerSource, customer.nickname)
    val content = if (contentText.isBlank()) "请选择" else contentText

    val hasImages = customer.imgList.isNotEmpty()

    // Minimum height scales with the display service's font size, so larger font settings give a
    // taller row.
    val currentRowModifier = modifier
        .fillMaxWidth()
        .heightIn(min = getDisplayService().getFontSize(41f).dp)
        .background(color = if (isPressed) colorResource(id = R.color.color_pressed) else colorResource(id=R.color.color_FFFFFF))
        .clickable(
            interactionSource = interactionSource,
            indication = null,
            onClick = {
                // A custom click handler replaces the default navigation to the sale info page
                val click = currentOnClick
                if (click != null) {
                    click()
                } else {
                    openSaleInfoPage(service, currentOnNavigate)
                }
            }
        )
        .padding(start = 15.dp, end = 13.dp)

    Row(
        modifier = currentRowModifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Row(
            modifier = Modifier.heightIn(min = getDisplayService().getFontSize(40f).dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = "销售客户",
                color = colorResource(id = R.color.color_000000),
                fontSize = getDisplayService().getFontSize(14f).sp,
                fontWeight = FontWeight.Normal
            )
            // The picture marker appears only when the customer has at least one image.
            if(hasImages) {
                Image(
                    painter = painterResource(id = R.drawable.pic),
                    contentDescription = null,
                    modifier = Modifier
                        .padding(start = 7.5.dp)
                        .size(width = 20.dp, height = 17.5.dp),
                    contentScale = ContentScale.Fit
                )
            }
        }


        // Takes the space left after the label and fills from the end. Colour and weight follow
        // contentText rather than content, so the placeholder stays grey and normal weight.
        Text(
            text = content,
            modifier = Modifier
                .weight(1f)
                .padding(
                    start = 10.dp
                ),
            color = colorResource(id = if (contentText.isBlank()) R.color.color_A9A9A9 else R.color.color_000000),
            fontSize = getDisplayService().getFontSize(16f).sp,
            fontWeight = if (contentText.isBlank()) FontWeight.Normal else FontWeight.Bold,
            textAlign = TextAlign.End,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )

        Icon(
            symbol = "\uEAC3",
            iconSize = 14f,
            iconColor = colorResource(id = R.color.color_8B8B8B),
            modifier = Modifier.padding(start = 5.dp)
        )
    }
}

/**
 * Trimming removes the joining space when either part is empty: "" and "Tom" give "Tom".
 */
private fun getSaleInfoContentText(
    customerSource: String,
    nickname: String,
): String {
    return "$customerSource $nickname".trim()
}

/**
 * Builds the route payload. Nested bill objects are flattened by toRouteMap so the destination
 * receives only maps, lists and scalars.
 */
private fun openSaleInfoPage(billService: BillService, onNavigate: (String, Map<String, Any?>) -> Unit) {
    val bill = billService.bill
    val overviewAuth = billService.overviewAuth()
    // Unsaved bills fall back to the route's id, or a temporary negative one
    val routeBillId = when {
        // A saved bill uses its own id. For an unsaved bill, routeParams "routeBillId" of "123"
        // gives 123, and a missing or unparseable value gives the negative current time.
        bill.billId > 0 -> bill.billId
        else -> asSaleInfoLong(billService.routeParams["routeBillId"], -System.currentTimeMillis())
    }
    // Registration happens before onNavigate so the destination can look up this service by
    // routeBillId.
    getServiceRegistry().setBillService(routeBillId, billService)
    onNavigate(
        ROUTE_CAR_SALE_INFO,
        mapOf(
            "type" to "修改",
            "book" to resolveSaleInfoBookMap(billService),
            "bookId" to resolveSaleInfoBookId(billService),
            "billId" to bill.billId,
            "routeBillId" to routeBillId,
            "saleInfo" to mapOf(
                "salePerson" to mapOf(
                    "name" to (bill.salePersonInfo.name.takeIf { it.isNotBlank() } ?: bill.salePerson),
                    "userId" to (bill.salePersonInfo.userId.takeIf { it > 0 } ?: asSaleInfoLong(bill.salePersonId))
                ),
                "saleDate" to bill.saleDate,
                "saleType" to toRouteMap(bill.saleType),
                "customer" to toRouteMap(bill.customer),
                "canModifyInfo" to ((!billService.isStaff && billService.canModifyInfo()) || billService.canModifySaleInfo() || bill.billId <= 0),
                "portrait" to bill.portrait.salePerson
            ),
            "overviewAuth" to overviewAuth,
            "target" to billService.targetParams(),
            "closed" to bill.closed
        )
    )
}

/**
 * A bookId in routeParams, as a number or numeric string, takes precedence over the book service's
 * current bookId.
 */
private fun resolveSaleInfoBookId(billService: BillService): Long {
    return asSaleInfoLong(billService.routeParams["bookId"], getBookService().bookId)
}

/**
 * Each field prefers the route's "book" map, then the book fetched by id, then "" or false.
 * "customItem" falls back to the fetched book's addItem, and owner comes only from the fetched
 * book.
 */
private fun resolveSaleInfoBookMap(billService: BillService): Map<String, Any> {
    val currentBook = asSaleInfoMap(billService.routeParams["book"])
    val bookId = resolveSaleInfoBookId(billService)
    val fallbackBook = getBookService().getBook(bookId)
    return linkedMapOf(
        "bookId" to bookId,
        "bookName" to asSaleInfoString(currentBook?.get("bookName"), fallbackBook?.bookName ?: ""),
        "bookRole" to asSaleInfoString(currentBook?.get("bookRole"), fallbackBook?.bookRole ?: ""),
        "roleName" to asSaleInfoString(currentBook?.get("roleName"), fallbackBook?.roleName ?: ""),
        "managerRole" to asSaleInfoBoolean(currentBook?.get("managerRole"), fallbackBook?.managerRole ?: false),
        "customItem" to asSaleInfoBoolean(currentBook?.get("customItem"), fallbackBook?.addItem ?: false),
        "bookDetails" to asSaleInfoBoolean(currentBook?.get("bookDetails"), fallbackBook?.bookDetails ?: false),
        "owner" to mapOf(
            "vip" to (fallbackBook?.owner?.vip ?: ""),
            "phone" to (fallbackBook?.owner?.phone ?: "")
        )
    )
}

/**
 * Null gives an empty map and map keys are stringified. Any other object becomes a map of its
 * class's own non-static fields in declaration order, with each value converted by toRouteValue.
 */
private fun toRouteMap(value: Any?): Map<String, Any?> {
    if (value == null) {
        return emptyMap()
    }
    if (value is Map<*, *>) {
        return value.entries.associate { (key, item) ->
            key.toString() to toRouteValue(item)
        }
    }

    // Other objects are converted through their instance fields
    return linkedMapOf<String, Any?>().also { result ->
        value.javaClass.declaredFields
            .filterNot { java.lang.reflect.Modifier.isStatic(it.modifiers) }
            .forEach { field ->
                runCatching {
                    // A field that cannot be made accessible or read is left out of the result
                    // instead of failing the whole conversion.
                    field.isAccessible = true
                    result[field.name] = toRouteValue(field.get(value))
                }
            }
    }
}

/**
 * Strings, numbers and booleans pass through. Maps, iterables and arrays are converted element by
 * element, and any other object goes through toRouteMap.
 */
private fun toRouteValue(value: Any?): Any? {
    if (value == null) {
        return null
    }
    return when (value) {
        is String, is Number, is Boolean -> value
        is Map<*, *> -> value.entries.associate { (key, item) ->
            key.toString() to toRouteValue(item)
        }
        is Iterable<*> -> value.map(::toRouteValue)
        is Array<*> -> value.map(::toRouteValue)
        else -> toRouteMap(value)
    }
}

/**
 * Returns null for anything that is not a map, which makes every lookup in resolveSaleInfoBookMap
 * use its fallback.
 */
private fun asSaleInfoMap(value: Any?): Map<String, Any?>? {
    return when (value) {
        is Map<*, *> -> value.entries.associate { (key, item) ->
            key.toString() to item
        }
        else -> null
    }
}

/**
 * Numbers and booleans become text, for example 5 gives "5". Null and other types give
 * defaultValue.
 */
private fun asSaleInfoString(value: Any?, defaultValue: String = ""): String {
    return when (value) {
        is String -> value
        is Number, is Boolean -> value.toString()
        else -> defaultValue
    }
}

/**
 * " 42 " gives 42, and 3.9 is truncated to 3. "abc" gives defaultValue, and true gives 1.
 */
private fun asSaleInfoLong(value: Any?, defaultValue: Long = 0L): Long {
    return when (value) {
        is Number -> value.toLong()
        is String -> value.trim().toLongOrNull() ?: defaultValue
        is Boolean -> if (value) 1L else 0L
        else -> defaultValue
    }
}

/**
 * "TRUE" and " 1 " give true, but "yes" gives false rather than defaultValue. Numbers are
 * truncated first, so 0.5 gives false and 2 gives true.
 */
private fun asSaleInfoBoolean(value: Any?, defaultValue: Boolean = false): Boolean {
    return when (value) {
        is Boolean -> value
        is Number -> value.toInt() != 0
        is String -> value.trim().lowercase() in setOf("true", "1")
        else -> defaultValue
    }
}
