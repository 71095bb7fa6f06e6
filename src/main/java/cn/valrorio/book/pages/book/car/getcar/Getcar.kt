package cn.valrorio.book.pages.book.car.getcar

import androidx.compose.runtime.Composable
import cn.valrorio.core.utils.Logger

private const val API_CHECK_PHONE = "customer/checkPhone/v2"
private const val API_SAVE_GETCAR = "bill/modify/getcarInfo"

private const val ROUTE_CUSTOMER_WX = "pages/book/customer/wx/wx"
private const val ROUTE_CUSTOMER_CREATE = "pages/book/customer/create/create"
private const val ROUTE_CAR_CREATE = "pages/book/car/create/create"
private const val ROUTE_CUSTOMER_SEARCH = "pages/book/customer/search/search"
private const val ROUTE_CUSTOM_ITEMS = "pages/book/common/custom/items"
private const val ROUTE_IMAGE_PREVIEW = "pages/common/image-preview/image-preview"

private val logger = Logger("BookCarGetcar")

/**
 * Joins billId, callbackId, book.bookId and title with "|", so a change to any one gives a new
 * key; e.g. 12, cb, 7, "Pick up" gives "12|cb|7|Pick up".
 */
internal fun GetcarRouteState.cacheKey(): String = "$billId|$callbackId|${book.bookId}|$title"

@Composable
fun Getcar(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    BookCarGetcarGetcarPage(
        params = params,
        onBack = onBack,
        onNavigate = onNavigate
    )
}

/**
 * Same delegation as Getcar, so both names render the same page.
 */
@Composable
fun GetcarPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    BookCarGetcarGetcarPage(
        params = params,
        onBack = onBack,
        onNavigate = onNavigate
    )
}
