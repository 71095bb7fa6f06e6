package cn.valrorio.valrorio.util

/**
 * Default route guard window of 500 ms.
 */
private val ROUTE_GUARD_DEFAULT_MS = 500L
private val BOOK_MANAGE_CREATE_PAGE_INSTANCE_KEY = "__bookManageCreatePageInstanceId"
/**
 * Public, unlike the other keys, so car-create pages elsewhere can read it.
 */
const val CAR_CREATE_PAGE_INSTANCE_KEY = "__carCreatePageInstanceId"
private val ROUTE_MODULE_ENTRY = "entry"
private val ROUTE_MODULE_COMMON = "common"
private val ROUTE_MODULE_USER = "user"
private val ROUTE_MODULE_BOOK = "book"
private val ROUTE_MODULE_FINANCE = "finance"
private val ROUTE_MODULE_DISCOVER = "discover"
private val ROUTE_MODULE_SHOP = "shop"
private val ROUTE_MODULE_MSG = "msg"
private val ROUTE_MODULE_PAYMENT = "payment"
private val ROUTE_BOOK_MANAGE_CREATE = "pages/book/manage/create/create"
private val ROUTE_BOOK_CAR_CREATE = "pages/book/car/create/create"
/**
 * Lenient int conversion: Number truncates (3.9 -> 3), unparsable strings and other types give
 * null.
 */
internal fun Any?.asIntOrNull(): Int? {
  return when (this) {
    is Int -> this
    is Number -> this.toInt()
    is String -> this.toIntOrNull()
    else -> null
  }
}
