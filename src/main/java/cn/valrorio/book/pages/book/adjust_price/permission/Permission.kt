/*
 * Shows a list of members, each with a switch for price adjustment permission, either for a book
 * (type 0) or for a store (any other type). AdjustPricePermissionPage reads the route type and
 * loads contacts on entry, through bookContactService for a book or a store contacts POST for a
 * store. It keeps the list in Compose state and passes it to AdjustPricePermissionContent, whose
 * rows call back into the page to flip one member's flag with a POST. Replies and loosely typed
 * payloads go through the as* helpers, which turn JSONObject, JSONArray, strings and numbers into
 * plain maps, lists and scalars with defaults.
 */
package cn.valrorio.book.pages.book.adjust_price.permission

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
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
import cn.valrorio.book.services.BookServiceBookContact
import cn.valrorio.book.services.bookContactService
import cn.valrorio.common.components.ImageThumb
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.bookService
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.shopService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

/**
 * Route entry that forwards params and onBack unchanged to AdjustPricePermissionPage.
 */
@Composable
fun CashbookAdjustPricePermissionPageBuilder(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {}
) {
    AdjustPricePermissionPage(params, onBack)
}

/**
 * Another route entry with the same behaviour: it delegates straight to AdjustPricePermissionPage.
 */
@Composable
fun BookAdjustPricePermissionPermissionPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {}
) {
    AdjustPricePermissionPage(params, onBack)
}

/**
 * Third entry point, also a pure pass-through to AdjustPricePermissionPage.
 */
@Composable
fun Permission(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {}
) {
    AdjustPricePermissionPage(params, onBack)
}

/**
 * Owns all state and network calls for the screen. Contacts load once per route state. Toggles are
 * ignored while a load or another toggle is running, and a successful toggle patches only the
 * matching contact in place instead of reloading the list.
 */
@Composable
fun AdjustPricePermissionPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {}
) {
    // Recomputed only when the params map changes by equality, so recompositions with equal params
    // keep the same route state and do not restart the load effect.
    val routeState = remember(params) {
        toAdjustPricePermissionRouteState(params)
    }
    // Holds the latest onBack, so a new lambda from the caller is picked up on recomposition
    // without resetting any remembered state.
    val currentOnBack = rememberUpdatedState(onBack)
    val logger = remember { Logger("AdjustPricePermissionPage") }
    val scope = rememberCoroutineScope()

    // Every piece of state below is keyed on routeState, so a new route clears the ids, the list
    // and both busy flags before the LaunchedEffect reloads.
    var type by remember(routeState) {
        mutableStateOf(routeState.type)
    }
    // Set by loadBookContacts and read again by toggleBookPermission, so a toggle targets the same
    // book whose contacts are shown; storeId plays the same role for stores.
    var bookId by remember(routeState) {
        mutableLongStateOf(0L)
    }
    var storeId by remember(routeState) {
        mutableLongStateOf(0L)
    }
    var contactList by remember(routeState) {
        mutableStateOf<List<AdjustPricePermissionContact>>(emptyList())
    }
    var isLoading by remember(routeState) {
        mutableStateOf(false)
    }
    var isOperating by remember(routeState) {
        mutableStateOf(false)
    }

    // Replaces each entry whose userId matches and builds a new list, so Compose sees a changed
    // value and redraws the row; other entries keep their identity.
    fun updateContact(
        userId: Long,
        transform: (AdjustPricePermissionContact) -> AdjustPricePermissionContact
    ) {
        contactList = contactList.map { item ->
            if (item.userId == userId) transform(item) else item
        }
    }

    // Resolves the book id, stores it for later toggles, and fills contactList from
    // bookContactService. On a non-positive id it clears the list and shows a toast without
    // calling the service.
    suspend fun loadBookContacts() {
        val book = bookService.getCurrentBook()
        // Prefers the current book's id only when it is positive; for example a current book with
        // id 0 or a null book falls back to bookService.bookId.
        val currentBookId = book?.bookId?.takeIf { value -> value > 0L } ?: bookService.bookId
        bookId = currentBookId
        if (currentBookId <= 0L) {
            contactList = emptyList()
            Uni.showFailToast("账本信息异常")
            return
        }

        // The contact fetch runs on the IO dispatcher; the list assignment that follows runs back
        // on the composition scope's dispatcher.
        val result = withContext(Dispatchers.IO) {
            bookContactService.getContacts(currentBookId)
        }
        contactList = toAdjustPriceBookContacts(result)
    }

    // Resolves the user and store ids, POSTs to STORE_CONTACTS_API, and maps data.contacts from
    // the reply into contacts. A bad id or a non-200 code leaves an empty list plus a toast.
    suspend fun loadShopContacts() {
        val currentUserId = userService.getRuntimeUserId()
        val shop = shopService.getCurrentShop()
        // The shop's storeId is converted with toLong and kept only if positive; otherwise
        // shopService.getStoreId() is used, and that value is stored even if it is 0.
        val currentStoreId = shop?.storeId?.toLong()?.takeIf { value -> value > 0L } ?: shopService.getStoreId()
        storeId = currentStoreId

        // Both ids must be positive before any request is sent; a user id of 0 alone is enough to
        // stop here.
        if (currentUserId <= 0L || currentStoreId <= 0L) {
            contactList = emptyList()
            Uni.showFailToast("店铺信息异常")
            return
        }

        val body = withContext(Dispatchers.IO) {
            httpManager.post<Map<String, Any?>>(
                STORE_CONTACTS_API,
                mapOf(
                    "userId" to currentUserId,
                    "storeId" to currentStoreId
                )
            )
        }

        // Uses responseCode, so a reply carrying status 200 instead of code 200 also counts as
        // success.
        if (responseCode(body) != 200) {
            contactList = emptyList()
            Uni.showFailToast(responseMsg(body, "加载失败"))
            return
        }

        contactList = toAdjustPriceStoreContacts(pickStoreContacts(body))
    }

    // Starts one load in the composition scope. The isLoading check drops a second call while one
    // is running, and showLoading controls whether the blocking loading overlay is shown and later
    // hidden.
    fun loadContacts(showLoading: Boolean = true) {
        if (isLoading) return

        isLoading = true
        if (showLoading) {
            Uni.showLoading("正在加载")
        }

        // The type read here is the value at launch time; the loader chosen cannot change
        // mid-request.
        scope.launch {
            try {
                if (type == 0) {
                    loadBookContacts()
                } else {
                    loadShopContacts()
                }
            } catch (throwable: Throwable) {
                // Any exception, including one from the IO block, ends with an empty list; unlike
                // the toggles, no toast is shown here.
                logger.error("[AdjustPricePermission] loadContacts error", throwable.message.orEmpty())
                contactList = emptyList()
            } finally {
                isLoading = false
                if (showLoading) {
                    Uni.hideLoading()
                }
            }
        }
    }

    // Refuses the creator role, resolves the book id, then POSTs the inverted flag for one
    // contact. The local list changes only when the reply code is 200.
    fun toggleBookPermission(contact: AdjustPricePermissionContact) {
        // The literal matches ROLE_ADMIN; such contacts are blocked on the client before any
        // request.
        if (contact.role == "管理员") {
            Uni.showToast("账本创建人不可关闭")
            return
        }

        // Reuses the id found during loading and falls back to bookService.bookId only when that
        // id is not positive.
        val currentBookId = bookId.takeIf { value -> value > 0L } ?: bookService.bookId
        if (currentBookId <= 0L) {
            Uni.showFailToast("账本信息异常")
            return
        }

        // Set before the coroutine starts, so a second tap made before the request finishes is
        // rejected by onTogglePermission.
        isOperating = true
        Uni.showLoading("正在修改")

        scope.launch {
            try {
                val result = withContext(Dispatchers.IO) {
                    // operateIds is sent as a JSON array string holding one quoted id, for example
                    // user 42 gives ["42"]. isAdjustPrice is the requested new state: "1" when the
                    // contact is currently off, "0" when on.
                    httpManager.post<Map<String, Any?>>(
                        BOOK_PERMISSION_API,
                        mapOf(
                            "userId" to userService.getRuntimeUserId(),
                            "bookId" to currentBookId,
                            "operateIds" to "[\"${contact.userId}\"]",
                            "isAdjustPrice" to if (!contact.isAdjustPrice) "1" else "0"
                        )
                    )
                }
                if (responseCode(result) == 200) {
                    // Derived from the contact captured at tap time, not from the current list
                    // entry; it matches the value that was sent in the request.
                    val nextValue = !contact.isAdjustPrice
                    updateContact(contact.userId) { item ->
                        item.copy(isAdjustPrice = nextValue)
                    }
                    Uni.showSuccessToast(if (nextValue) "已开启权限" else "已关闭权限")
                } else {
                    Uni.showFailToast(responseMsg(result, "修改失败"))
                }
            } catch (throwable: Throwable) {
                logger.error("[AdjustPricePermission] toggle book failed", throwable.message.orEmpty())
                Uni.showFailToast("网络异常，请稍后再试")
            } finally {
                isOperating = false
                Uni.hideLoading()
            }
        }
    }

    // Same flow as toggleBookPermission but for a store. It blocks two roles before resolving the
    // store id and POSTs to SHOP_PERMISSION_API.
    fun toggleShopPermission(contact: AdjustPricePermissionContact) {
        if (contact.role == "管理员") {
            Uni.showToast("店铺创建人不可关闭")
            return
        }

        // The literal matches ROLE_SHOP_MANAGER; this role is refused as well as the creator role.
        if (contact.role == "管理者") {
            Uni.showToast("管理员不可关闭")
            return
        }

        // Uses the storeId kept by loadShopContacts when positive, else asks shopService again.
        val currentStoreId = storeId.takeIf { value -> value > 0L } ?: shopService.getStoreId()
        if (currentStoreId <= 0L) {
            Uni.showFailToast("店铺信息异常")
            return
        }

        // Marks the page busy so further taps are ignored until the finally block clears the flag.
        isOperating = true
        Uni.showLoading("正在修改")

        scope.launch {
            try {
                val result = withContext(Dispatchers.IO) {
                    httpManager.post<Map<String, Any?>>(
                        SHOP_PERMISSION_API,
                        mapOf(
                            "userId" to userService.getRuntimeUserId(),
                            "storeId" to currentStoreId,
                            "operateIds" to "[\"${contact.userId}\"]",
                            "isAdjustPrice" to if (!contact.isAdjustPrice) "1" else "0"
                        )
                    )
                }
                if (responseCode(result) == 200) {
                    val nextValue = !contact.isAdjustPrice
                    updateContact(contact.userId) { item ->
                        item.copy(isAdjustPrice = nextValue)
                    }
                    Uni.showSuccessToast(if (nextValue) "已开启权限" else "已关闭权限")
                } else {
                    Uni.showFailToast(responseMsg(result, "修改失败"))
                }
            } catch (throwable: Throwable) {
                logger.error("[AdjustPricePermission] toggle shop failed", throwable.message.orEmpty())
                Uni.showFailToast("网络异常，请稍后再试")
            } finally {
                isOperating = false
                Uni.hideLoading()
            }
        }
    }

    // Single entry for row taps. It ignores taps during any load or toggle and sends type 0 to the
    // book path and every other type to the shop path.
    fun onTogglePermission(contact: AdjustPricePermissionContact) {
        if (isLoading || isOperating) return

        if (type == 0) {
            toggleBookPermission(contact)
            return
        }

        toggleShopPermission(contact)
    }

    // Runs on first composition and again whenever routeState changes. It copies the route type
    // first so loadContacts picks the matching loader.
    LaunchedEffect(routeState) {
        type = routeState.type
        loadContacts(showLoading = true)
    }

    DisposableEffect(Unit) {
        onDispose { }
    }

    // Passes the onBack held at this composition and a reference to the local toggle function.
    AdjustPricePermissionContent(
        contactList = contactList,
        onBack = currentOnBack.value,
        onTogglePermission = ::onTogglePermission
    )
}

/**
 * Stateless layout with a nav bar above a scrolling list that fills the remaining height. Every
 * tap is reported upward with the tapped contact.
 */
@Composable
private fun AdjustPricePermissionContent(
    contactList: List<AdjustPricePermissionContact>,
    onBack: () -> Unit,
    onTogglePermission: (AdjustPricePermissionContact) -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.color_F0F0F0))
    ) {
        NavBar(title = "权限设置", onBackClick = onBack)

        LazyColumn(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .background(colorResource(R.color.color_F0F0F0))
        ) {
            // Item keys are built from userId, and LazyColumn requires keys to be unique, so each
            // userId must appear only once in the list. The divider is omitted for the last index
            // only; with one item, no divider is drawn.
            itemsIndexed(
                items = contactList,
                key = { _, item -> "adjust_price_permission_${item.userId}" }
            ) { index, contact ->
                AdjustPricePermissionMemberRow(
                    contact = contact,
                    showDivider = index != contactList.lastIndex,
                    onTogglePermission = { onTogglePermission(contact) }
                )
            }
        }
    }
}

/**
 * One 50dp row with an avatar, then name and role text, then a toggle image. The image is the only
 * clickable area, and it calls onTogglePermission.
 */
@Composable
private fun AdjustPricePermissionMemberRow(
    contact: AdjustPricePermissionContact,
    showDivider: Boolean,
    onTogglePermission: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(50.dp)
            .background(colorResource(R.color.color_FFFFFF)),
        verticalAlignment = Alignment.CenterVertically
    ) {
        AdjustPricePermissionAvatar(
            portrait = contact.portrait,
            modifier = Modifier.padding(start = 12.dp, end = 8.dp)
        )

        Column(
            modifier = Modifier
                .weight(1f)
                .height(50.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth().weight(1f),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(
                    modifier = Modifier.weight(1f),
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        text = contact.name,
                        color = colorResource(R.color.color_000000),
                        fontSize = displayService.getFontSize(13f).sp,
                        fontWeight = FontWeight.Bold,
                        lineHeight = displayService.getFontSize(13f).sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                    // Shows roleName and falls back to role when roleName is blank, so a blank
                    // roleName still yields text if role is set.
                    Text(
                        text = contact.roleName.ifBlank { contact.role },
                        color = colorResource(R.color.color_606060),
                        fontSize = displayService.getFontSize(10f).sp,
                        lineHeight = displayService.getFontSize(10f).sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                }

                Box(
                    modifier = Modifier
                        .width(50.dp)
                        .padding(end = 12.dp),
                    contentAlignment = Alignment.Center
                ) {
                    // The drawable is picked from contact.checked, with toggle2 when true and
                    // toggle1 otherwise; the click area is the 37.5 by 22.5 dp image.
                    Image(
                        painter = painterResource(
                            id = if (contact.checked) R.drawable.toggle2 else R.drawable.toggle1
                        ),
                        contentDescription = null,
                        modifier = Modifier
                            .width(37.5.dp)
                            .height(22.5.dp)
                            .clickable(onClick = onTogglePermission),
                        contentScale = ContentScale.Fit
                    )
                }
            }

            // The divider sits inside the text column, so it starts after the avatar rather than
            // at the row's left edge.
            if (showDivider) {
                HorizontalDivider(
                    thickness = 0.5.dp,
                    color = colorResource(R.color.color_F0F0F0)
                )
            }
        }
    }
}

/**
 * Draws a 35dp background frame with a 32dp clipped circle on top, filled from the portrait URL or
 * a default drawable.
 */
@Composable
private fun AdjustPricePermissionAvatar(
    portrait: String,
    modifier: Modifier = Modifier
) {
    Box(
        modifier = modifier.size(35.dp),
        contentAlignment = Alignment.Center
    ) {
        Image(
            painter = painterResource(id = R.drawable.portrait_bg),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Fit
        )

        Box(
            modifier = Modifier
                .size(32.dp)
                .clip(CircleShape)
                .background(colorResource(R.color.color_F0F0F0)),
            contentAlignment = Alignment.Center
        ) {
            // A blank or whitespace-only portrait shows the bundled default image and skips
            // loading.
            if (portrait.isBlank()) {
                Image(
                    painter = painterResource(id = R.drawable.portrait),
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )
            } else {
                // A 16dp corner radius is half of the 32dp box, so the thumbnail is drawn as a
                // full circle.
                ImageThumb(
                    src = portrait,
                    modifier = Modifier.fillMaxSize(),
                    imageBorderRadius = 16.dp,
                    objectFit = ContentScale.Crop
                )
            }
        }
    }
}

/**
 * Reads type from a nested "param" map when present (a Map, JSONObject or JSON string), otherwise
 * from the top-level params; a missing or unparsable type gives 0, the book type.
 */
private fun toAdjustPricePermissionRouteState(params: Map<String, Any?>): AdjustPricePermissionRouteState {
    val payload = asMap(params["param"]) ?: params
    return AdjustPricePermissionRouteState(
        type = asInt(payload["type"], 0)
    )
}

/**
 * Drops entries whose userId is exactly 0. Name falls back to nickname and roleName to role when
 * blank.
 */
private fun toAdjustPriceBookContacts(list: List<BookServiceBookContact>): List<AdjustPricePermissionContact> {
    return list.mapNotNull { item ->
        if (item.userId == 0L) return@mapNotNull null

        AdjustPricePermissionContact(
            userId = item.userId,
            name = item.name.ifBlank { item.nickname },
            portrait = item.portrait,
            role = item.role,
            roleName = item.roleName.ifBlank { item.role },
            isAdjustPrice = item.isAdjustPrice
        )
    }
}

/**
 * Builds contacts from raw store maps. userId may be a number, numeric string or boolean, and
 * entries that parse to 0 are dropped; a flag such as "1" or true becomes isAdjustPrice true.
 */
private fun toAdjustPriceStoreContacts(list: List<Map<String, Any?>>): List<AdjustPricePermissionContact> {
    return list.mapNotNull { item ->
        val userId = asLong(item["userId"], 0L)
        if (userId == 0L) return@mapNotNull null

        val role = asString(item["role"])
        AdjustPricePermissionContact(
            userId = userId,
            name = asString(item["name"]).ifBlank { asString(item["nickname"]) },
            portrait = asString(item["portrait"]),
            role = role,
            roleName = asString(item["roleName"]).ifBlank { role },
            isAdjustPrice = asFlag(item["isAdjustPrice"])
        )
    }
}

/**
 * Looks up data and then data.contacts; a missing or non-map data, or contacts that is not a list,
 * gives an empty list.
 */
private fun pickStoreContacts(result: Map<String, Any?>): List<Map<String, Any?>> {
    return asMapList(mapValue(result, "data")?.get("contacts"))
}

/**
 * Uses code when it parses, else status, else 0; for example {"code":"abc","status":200} returns
 * 200, and {"code":500,"status":200} returns 500.
 */
private fun responseCode(result: Map<String, Any?>): Int {
    return asInt(result["code"], asInt(result["status"], 0))
}

/**
 * Falls back when msg is missing, null or not a string, number or boolean, and also when msg is
 * blank.
 */
private fun responseMsg(result: Map<String, Any?>, fallback: String = "操作失败"): String {
    return asString(result["msg"], fallback).ifBlank { fallback }
}

private fun mapValue(source: Map<String, Any?>, key: String): Map<String, Any?>? {
    return asMap(source[key])
}

/**
 * Normalises a value to a string-keyed map. Map keys are stringified and nested JSON values are
 * converted, and a string is parsed as a JSON object. Any parse failure or other type yields null.
 */
private fun asMap(value: Any?): Map<String, Any?>? {
    return when (value) {
        null, JSONObject.NULL -> null
        is Map<*, *> -> value.entries.associate { (entryKey, entryValue) ->
            entryKey.toString() to toJsonValue(entryValue)
        }
        is JSONObject -> toMap(value)
        is String -> runCatching { toMap(JSONObject(value)) }.getOrNull()
        else -> null
    }
}

/**
 * Keeps only elements that asMap can turn into a map; for example [{"a":1}, 5, "x"] gives one map.
 */
private fun asMapList(value: Any?): List<Map<String, Any?>> {
    return when (value) {
        is List<*> -> value.mapNotNull { item -> asMap(item) }
        is JSONArray -> (0 until value.length()).mapNotNull { index ->
            asMap(value.opt(index))
        }
        else -> emptyList()
    }
}

/**
 * Numbers are truncated by toInt (3.9 becomes 3), strings are trimmed first (" 42 " becomes 42),
 * and booleans map to 1 or 0; anything else returns default.
 */
private fun asInt(value: Any?, default: Int = 0): Int {
    return when (value) {
        null, JSONObject.NULL -> default
        is Number -> value.toInt()
        is String -> value.trim().toIntOrNull() ?: default
        is Boolean -> if (value) 1 else 0
        else -> default
    }
}

/**
 * Same conversion rules as asInt but to Long, so large numeric ids in strings such as "9000000000"
 * parse without overflow.
 */
private fun asLong(value: Any?, default: Long = 0L): Long {
    return when (value) {
        null, JSONObject.NULL -> default
        is Number -> value.toLong()
        is String -> value.trim().toLongOrNull() ?: default
        is Boolean -> if (value) 1L else 0L
        else -> default
    }
}

/**
 * Numbers and booleans are stringified, for example 12 becomes "12". Maps, lists and JSON null
 * give the default.
 */
private fun asString(value: Any?, default: String = ""): String {
    return when (value) {
        null, JSONObject.NULL -> default
        is String -> value
        is Number, is Boolean -> value.toString()
        else -> default
    }
}

/**
 * Accepts true, non-zero numbers after toInt, and the strings "1", "true" and "是" in any case with
 * surrounding spaces trimmed; 0.5 truncates to 0 and so is false, and null is false.
 */
private fun asFlag(value: Any?): Boolean {
    return when (value) {
        is Boolean -> value
        is Number -> value.toInt() != 0
        is String -> value.trim().lowercase() in listOf("1", "true", "是")
        else -> false
    }
}

/**
 * Copies keys in iterator order into a linked map so insertion order is kept, converting nested
 * values recursively.
 */
private fun toMap(obj: JSONObject): Map<String, Any?> {
    val mapValue = linkedMapOf<String, Any?>()
    val keys = obj.keys()
    while (keys.hasNext()) {
        val key = keys.next()
        mapValue[key] = toJsonValue(obj.opt(key))
    }
    return mapValue
}

/**
 * Converts each element in index order, with nested objects and arrays converted recursively.
 */
private fun toListValue(array: JSONArray): List<Any?> {
    val result = ArrayList<Any?>(array.length())
    for (index in 0 until array.length()) {
        result += toJsonValue(array.opt(index))
    }
    return result
}

/**
 * Turns JSONObject.NULL into a real null so callers can use plain null checks; other values pass
 * through as they are.
 */
private fun toJsonValue(value: Any?): Any? {
    return when (value) {
        is JSONObject -> toMap(value)
        is JSONArray -> toListValue(value)
        JSONObject.NULL -> null
        else -> value
    }
}

/**
 * Relative endpoint paths handed to httpManager.post; the base address is resolved by httpManager.
 */
private const val BOOK_PERMISSION_API = "adjustPrice/book/permission/set"
private const val SHOP_PERMISSION_API = "adjustPrice/shop/permission/set"
private const val STORE_CONTACTS_API = "stores/get/contacts"
private const val TYPE_BOOK = 0
private const val TYPE_SHOP = 1
private const val ROLE_ADMIN = "管理员"
private const val ROLE_SHOP_MANAGER = "管理者"
