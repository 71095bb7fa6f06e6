package cn.valrorio.book.pages.book.car.share.share

import cn.valrorio.book.R
import cn.valrorio.book.services.serviceRegistry
import cn.valrorio.common.models.Bill
import cn.valrorio.common.models.BillDetail
import cn.valrorio.common.models.Book
import cn.valrorio.common.models.Shop
import cn.valrorio.common.services.bookService
import cn.valrorio.common.services.userService
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import org.json.JSONArray
import org.json.JSONObject

private data class ShareOwner(
    val phone: String = ""
)

private data class ShareBill(
    val billId: Long = 0L,
    val saleStatus: String = "库存",
    val exitStatus: Int = 0,
    val carVIN: String = "",
    val externalBiddingPrice: String = "",
    val closed: Boolean = false
)

private data class ShareBookItem(
    val bookId: Long = 0L,
    val bookName: String = "",
    val bookRole: String = "成员",
    val roleName: String = "成员",
    val managerRole: Boolean = false,
    val carCreate: Boolean = false,
    val createAssess: Boolean = false,
    val owner: ShareOwner = ShareOwner()
)

private data class ShareStoreItem(
    val storeId: Long = 0L,
    val storeName: String = "",
    val storePortrait: String = "",
    val carAdd: Boolean = false,
    val storeRole: String = "成员",
    val owner: ShareOwner = ShareOwner(),
    val isSelf: Boolean = false
)

private data class ShareRouteState(
    val valid: Boolean = false,
    val isExit: Boolean = false,
    val bill: ShareBill = ShareBill(),
    val book: ShareBookItem = ShareBookItem()
)

private val shareLogger = Logger("SharePage")

private suspend fun loadSyncStoreIds(bookId: Long, stores: List<ShareStoreItem>): Set<Long> {
    val ownerId = userService.user.userId
    /**
     * No request without a signed-in user, a book and at least one store; the store list is only
     * checked for emptiness, never sent.
     */
    if (ownerId <= 0L || bookId <= 0L || stores.isEmpty()) return emptySet()
    return try {
        val response = httpManager.post(
            "stores/get/syncStatus2",
            mapOf(
                "userId" to ownerId,
                "bookId" to bookId,
                "syncType" to "账本"
            )
        )
        // Any code other than 200, including a missing code (read as 0), is treated as "nothing
        // synced" rather than an error.
        if (response.responseCode() != 200) return emptySet()
        // Each entry may be an object carrying "storeId" or a bare id; a non-map entry is read as
        // the id itself. Ids of zero or below are dropped, so [{"storeId":5}, 7, {"storeId":0}]
        // gives {5, 7}.
        response["data"].asShareList().mapNotNull { item -> item.asShareMap()?.get("storeId").asShareLong(item.asShareLong()).takeIf { it > 0 } }.toSet()
    } catch (e: Exception) {
        shareLogger.error("[SharePage] loadSyncStatus error", e.message)
        emptySet()
    }
}

private fun Map<String, Any?>.toShareRouteState(): ShareRouteState {
    val routeData = unwrapShareRouteParams()
    val billIdContainer = routeData["bill"].toShareBill()
    val billId = routeData["billId"].asShareLong(billIdContainer.billId)
    val context = serviceRegistry.getBillService(billId)
    return if (context != null) {
        // If the service's bill yields no positive id, fall back to the route's bill stamped with
        // the resolved billId.
        val bill = context.bill.toShareBill(billId).let { converted ->
            if (converted.billId > 0L) converted else billIdContainer.copy(billId = billId)
        }
        val contextData = context.routeParams.unwrapShareRouteParams()
        // The context's book wins over the route's book. Without a positive bookId, look it up by
        // id (context, then route, then the current book) and, failing that, keep the route's book
        // as parsed.
        val book = (contextData["book"] ?: routeData["book"]).toShareBookItem().let { item ->
            val bookId = contextData["bookId"].asShareLong(routeData["bookId"].asShareLong(bookService.bookId))
            if (item.bookId > 0L) item else bookService.getBook(bookId)?.toShareBookItem() ?: routeData["book"].toShareBookItem()
        }
        // True if either the bill itself or the context's route data marks it as an assessment.
        val isAssess = context.bill.isAssess || contextData["isAssess"].asShareBoolean(false)
        ShareRouteState(
            valid = bill.billId > 0L && book.bookId > 0L,
            // Only assessment bills honour the route's exit flag; others always open as exit.
            isExit = if (isAssess) routeData["isExit"].asShareBoolean(false) else true,
            bill = bill,
            book = book
        )
    } else {
        val book = routeData["book"].toShareBookItem().let { item ->
            val bookId = routeData["bookId"].asShareLong(bookService.bookId)
            if (item.bookId > 0L) item else bookService.getBook(bookId)?.toShareBookItem() ?: item
        }
        // billId already defaults to the container's id, so this copy can still leave 0 and make
        // the state invalid.
        val bill = if (billIdContainer.billId > 0L) billIdContainer else billIdContainer.copy(billId = billId)
        ShareRouteState(
            valid = bill.billId > 0L && book.bookId > 0L,
            isExit = routeData["isExit"].asShareBoolean(false),
            bill = bill,
            book = book
        )
    }
}

/**
 * Only one level is unwrapped: the first of "param", "params" or "data" that reads as a map,
 * otherwise this map as is.
 */
private fun Map<String, Any?>.unwrapShareRouteParams(): Map<String, Any?> {
    return this["param"].asShareMap()
        ?: this["params"].asShareMap()
        ?: this["data"].asShareMap()
        ?: this
}

/**
 * A non-positive source id takes defaultBillId, and a blank sale status becomes "库存".
 */
private fun Any?.toShareBill(defaultBillId: Long = 0L): ShareBill {
    return when (val value = this) {
        is ShareBill -> value
        is Bill -> ShareBill(
            billId = value.billId.takeIf { it > 0L } ?: defaultBillId,
            saleStatus = value.saleStatus.ifBlank { "库存" },
            exitStatus = value.exitStatus,
            carVIN = value.carVIN,
            externalBiddingPrice = value.externalBiddingPrice,
            closed = value.closed
        )

        is BillDetail -> ShareBill(
            billId = value.billId.takeIf { it > 0L } ?: defaultBillId,
            saleStatus = value.saleStatus.ifBlank { "库存" },
            exitStatus = value.exitStatus,
            carVIN = value.carVIN,
            externalBiddingPrice = value.externalBiddingPrice,
            closed = value.closed
        )

        else -> {
            val map = value.asShareMap().orEmpty()
            ShareBill(
                billId = map["billId"].asShareLong(defaultBillId),
                saleStatus = map["saleStatus"].asShareString("库存").ifBlank { "库存" },
                exitStatus = map["exitStatus"].asShareInt(0),
                carVIN = map["carVIN"].asShareString(),
                externalBiddingPrice = map["externalBiddingPrice"].asShareString(),
                closed = map["closed"].asShareBoolean(false)
            )
        }
    }
}

private fun Any?.toShareBookItem(): ShareBookItem {
    return when (val value = this) {
        is ShareBookItem -> value
        is Book -> value.toShareBookItem()
        else -> {
            val map = value.asShareMap().orEmpty()
            // Missing role fields become empty strings here, not the "成员" defaults of the data
            // class.
            ShareBookItem(
                bookId = map["bookId"].asShareLong(0L),
                bookName = map["bookName"].asShareString(),
                bookRole = map["bookRole"].asShareString(),
                roleName = map["roleName"].asShareString(),
                managerRole = map["managerRole"].asShareBoolean(false),
                carCreate = map["carCreate"].asShareBoolean(false),
                createAssess = map["createAssess"].asShareBoolean(false),
                owner = map["owner"].toShareOwner()
            )
        }
    }
}

/**
 * createAssess is always false for items built from a Book.
 */
private fun Book.toShareBookItem(): ShareBookItem {
    return ShareBookItem(
        bookId = bookId,
        bookName = bookName,
        bookRole = bookRole,
        roleName = roleName,
        managerRole = managerRole,
        carCreate = carCreate,
        createAssess = false,
        owner = ShareOwner(phone = owner?.phone.orEmpty())
    )
}

private fun Shop.toShareStoreItem(): ShareStoreItem {
    return ShareStoreItem(
        storeId = storeId,
        storeName = storeName,
        storePortrait = storePortrait,
        carAdd = carAdd,
        storeRole = storeRole,
        owner = ShareOwner(phone = owner.phone),
        isSelf = false
    )
}

private fun Any?.toShareOwner(): ShareOwner {
    val map = asShareMap().orEmpty()
    return ShareOwner(phone = map["phone"].asShareString().trim())
}

private fun bookRoleIconRes(item: ShareBookItem): Int {
    return when {
        item.bookRole == "管理员" -> R.drawable.book_root
        // "合伙人" splits on managerRole; any unlisted role gets the member icon.
        item.bookRole == "合伙人" && item.managerRole -> R.drawable.book_manager
        item.bookRole == "合伙人" && !item.managerRole -> R.drawable.book_partner
        item.bookRole == "核心员工" -> R.drawable.book_core
        else -> R.drawable.book_member
    }
}

private fun shopRoleIconRes(item: ShareStoreItem): Int {
    return when (item.storeRole) {
        "管理员" -> R.drawable.shop_root
        "管理者" -> R.drawable.shop_manager
        else -> R.drawable.shop_member
    }
}

private fun Map<String, Any?>.responseCode(): Int {
    // "code" is preferred over "status"; if both are missing or unreadable the result is 0.
    return this["code"].asShareInt(this["status"].asShareInt(0))
}

private fun Map<String, Any?>.responseMsg(defaultValue: String): String {
    return this["msg"].asShareString(defaultValue).ifBlank { defaultValue }
}

private fun Any?.asShareMap(): Map<String, Any?>? {
    // JSONObject.NULL is treated like null. A string is parsed as a JSON object, and unparsable
    // text gives null.
    if (this == null || this == JSONObject.NULL) return null
    return when (this) {
        is Map<*, *> -> linkedMapOf<String, Any?>().also { result ->
            forEach { (key, value) -> result[key.toString()] = value }
        }

        is JSONObject -> toShareMap()
        is String -> trim()
            .takeIf { it.isNotEmpty() }
            ?.let { runCatching { JSONObject(it).toShareMap() }.getOrNull() }

        else -> null
    }
}

/**
 * A single map or JSON object becomes a one-element list; unparsable text or other types give an
 * empty list.
 */
private fun Any?.asShareList(): List<Any?> {
    if (this == null || this == JSONObject.NULL) return emptyList()
    return when (this) {
        is List<*> -> this
        is JSONArray -> toShareList()
        is String -> trim()
            .takeIf { it.isNotEmpty() }
            ?.let { runCatching { JSONArray(it).toShareList() }.getOrDefault(emptyList()) }
            ?: emptyList()

        is Map<*, *>, is JSONObject -> listOf(this)
        else -> emptyList()
    }
}

private fun JSONObject.toShareMap(): Map<String, Any?> {
    val result = linkedMapOf<String, Any?>()
    val iterator = keys()
    while (iterator.hasNext()) {
        val key = iterator.next()
        // Values are normalised recursively, so nested JSON becomes maps and lists and
        // JSONObject.NULL becomes null.
        result[key] = opt(key).normalizeShareJsonValue()
    }
    return result
}

private fun JSONArray.toShareList(): List<Any?> {
    return (0 until length()).map { index -> opt(index).normalizeShareJsonValue() }
}

private fun Any?.normalizeShareJsonValue(): Any? {
    return when (this) {
        null, JSONObject.NULL -> null
        is JSONObject -> toShareMap()
        is JSONArray -> toShareList()
        else -> this
    }
}

/**
 * Numbers and booleans are stringified; maps, lists and other types fall back to defaultValue.
 */
private fun Any?.asShareString(defaultValue: String = ""): String {
    return when (val value = this) {
        null -> defaultValue
        is String -> value
        is Number, is Boolean -> value.toString()
        else -> defaultValue
    }
}

/**
 * Fractions are truncated (3.9 gives 3), true gives 1, and text is trimmed before parsing; " 42 "
 * gives 42, "abc" gives defaultValue.
 */
private fun Any?.asShareLong(defaultValue: Long = 0L): Long {
    return when (val value = this) {
        null -> defaultValue
        is Number -> value.toLong()
        is String -> value.trim().toLongOrNull() ?: defaultValue
        is Boolean -> if (value) 1L else 0L
        else -> defaultValue
    }
}
