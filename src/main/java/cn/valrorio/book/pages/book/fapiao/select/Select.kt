/*
 * Shows a picker of invoice types for one bill in one book, checks whether the current user may
 * issue each type, and on a tap either blocks with a dialog or fetches the bill's existing
 * invoices and navigates to an edit page, a list page or the invoice purchase pages. Incoming
 * route params are parsed into a SelectRouteState when the page starts; book permissions and the
 * user's authorized types are then loaded on the IO dispatcher, and loaded again on each resume
 * after that. The route state and the authorized-type list sit in two MutableState holders that
 * are handed to plain helper functions, so every check and request reads the values current at
 * that moment. The Any? conversion helpers at the end turn loose Map, JSONObject, JSONArray and
 * string values into typed values with defaults.
 */
package cn.valrorio.book.pages.book.fapiao.select

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

import cn.valrorio.book.R
import cn.valrorio.book.services.bookPermissionService
import cn.valrorio.common.components.Icon
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.bookService
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger

import java.util.LinkedHashMap
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

/**
 * Route paths are passed to onNavigate and API paths are posted through httpManager.
 */
private const val EDIT_ROUTE = "pages/book/fapiao/edit/edit"
private const val LIST_ROUTE = "pages/book/fapiao/select/list"
private const val INVOICE_PAGE_ROUTE = "pages/payment/invoice/invoice/invoice"
private const val INVOICES_ROUTE = "pages/payment/invoice/invoices/invoices"
private const val INVOICE_AUTH_ROUTE = "pages/payment/invoice/auth/auth"
private const val FAPIAO_AUTH_API = "book/fapiao/getAuth"
private const val INVOICE_AUTH_API = "invoiceBuy/getInvoices"
private const val GET_FAPIAO_API = "book/fapiao/getFapiao"

/**
 * The type codes 0 to 3 are what canMake checks, what picks the alert texts in onItem and what
 * fetchFapiao sends as billType.
 */
private data class FapiaoTypeOption(val type: Int, val title: String)

/**
 * A typed view of the incoming book record. raw keeps the whole record so that fields not modelled
 * here still reach the next page.
 */
private data class SelectBookInfo(
    val bookId: Long = 0L,
    val bookRole: String = "",
    val makeSg: Boolean = false,
    val makeXs: Boolean = false,
    val makeZzs: Boolean = false,
    val makeOw: Boolean = false,
    val raw: Map<String, Any?> = emptyMap()
) {
    /**
     * Typed fields overwrite raw, so parsed values win. For example, raw bookId "7" and bookId 7L
     * give a map holding 7L.
     */
    fun toRouteMap(): Map<String, Any?> {
        return raw.withDefaults(
            "bookId" to bookId,
            "bookRole" to bookRole,
            "makeSg" to makeSg,
            "makeXs" to makeXs,
            "makeZzs" to makeZzs,
            "makeOw" to makeOw
        )
    }
}

/**
 * A typed view of the bill record. raw is kept for forwarding, as in SelectBookInfo.
 */
private data class SelectBillInfo(
    val billId: Long = 0L,
    val billType: String = "",
    val getcarPersonId: Long = 0L,
    val salePersonId: Long = 0L,
    val closed: Boolean = false,
    val raw: Map<String, Any?> = emptyMap()
) {
    fun toRouteMap(): Map<String, Any?> {
        return raw.withDefaults(
            "billId" to billId,
            "billType" to billType,
            "getcarPersonId" to getcarPersonId,
            "salePersonId" to salePersonId,
            "closed" to closed
        )
    }
}

/**
 * target stays null when absent or empty. closed is true if either the top-level flag or the
 * bill's own flag is set.
 */
private data class SelectRouteState(
    val bill: SelectBillInfo = SelectBillInfo(),
    val book: SelectBookInfo = SelectBookInfo(),
    val target: Map<String, Any?>? = null,
    val closed: Boolean = false
)

private val selectLogger = Logger("FapiaoSelect")

/**
 * Both public entry points share one implementation with the same parameters.
 */
@Composable
fun BookFapiaoSelectSelectPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    CashbookFapiaoSelectSelectPage(params, onBack, onNavigate)
}

@Composable
fun CashbookFapiaoSelectSelectPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    // The scope is tied to this composition, so its refreshes and fetches are cancelled when the
    // page leaves.
    val scope = rememberCoroutineScope()
    val owner = LocalLifecycleOwner.current
    // The state holders themselves, not snapshots, are passed to helpers, so a tap made after a
    // refresh sees the refreshed book and auths.
    val routeState = remember { mutableStateOf(SelectRouteState()) }
    val auths = remember { mutableStateOf<List<Int>>(emptyList()) }
    val didInitialLoad = remember { mutableStateOf(false) }

    // Runs again whenever params change. The refresh takes the freshly parsed state. The flag is
    // set only after that first refresh ends, so a resume during it does not start a second load.
    LaunchedEffect(params) {
        routeState.value = toSelectRouteState(params)
        routeState.value = refreshAuthAndPermission(auths, routeState.value)
        didInitialLoad.value = true
    }

    // Refresh permissions whenever the page resumes after the first load.
    DisposableEffect(owner, didInitialLoad.value) {
        // The flag is read when the event arrives, not when the observer is created.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME && didInitialLoad.value) {
                scope.launch {
                    routeState.value = refreshAuthAndPermission(auths, routeState.value)
                }
            }
        }
        // onDispose removes the observer before a re-keyed effect adds a new one, so only one
        // observer is registered at a time.
        owner.lifecycle.addObserver(observer)
        onDispose { owner.lifecycle.removeObserver(observer) }
    }

    DisposableEffect(Unit) {
        onDispose {}
    }

    // typeRows reads routeState.value during composition, so a change of bill type redraws the
    // rows.
    val rows = typeRows(routeState)
    // canMake runs for each row during composition and reads auths.value, so a finished auth load
    // recolours the rows.
    FapiaoSelectContent(
        rows = rows,
        canMake = { canMake(routeState, auths, it) },
        onBack = onBack,
        onItem = { onItem(auths, routeState, scope, onNavigate, it) }
    )
}

private suspend fun refreshAuthAndPermission(
    auths: MutableState<List<Int>>,
    routeState: SelectRouteState
): SelectRouteState {
    // With no positive book or user id, nothing is requested and auths keeps its previous value.
    if (routeState.book.bookId <= 0L || userService.user.userId <= 0L) return routeState
    // Permissions load first. The refreshed book is then used for the auth request.
    val nextBook = loadPermission(routeState.book)
    auths.value = loadAuth(nextBook)
    return routeState.copy(book = nextBook)
}

/**
 * Each flag falls back to the book's current value when the permission record lacks it. For
 * example, makeSg=0 with makeXs absent and book.makeXs true gives makeSg false and makeXs true.
 * bookRole falls back from the permission record to the stored book, then to the current role.
 */
private suspend fun loadPermission(book: SelectBookInfo): SelectBookInfo {
    if (book.bookId <= 0) return book
    return withContext(Dispatchers.IO) {
        val permission = bookPermissionService.getBookPermissions(book.bookId)
        val bookRole = permission.readField("bookRole").asText().ifBlank {
            bookService.getBookById(book.bookId)?.bookRole.orEmpty()
        }.ifBlank { book.bookRole }
        val makeSg = permission.readField("makeSg").asBoolean(book.makeSg)
        val makeXs = permission.readField("makeXs").asBoolean(book.makeXs)
        val makeZzs = permission.readField("makeZzs").asBoolean(book.makeZzs)
        val makeOw = permission.readField("makeOw").asBoolean(book.makeOw)
        // raw is rewritten with the same values so it matches the typed fields.
        book.copy(
            bookRole = bookRole,
            makeSg = makeSg,
            makeXs = makeXs,
            makeZzs = makeZzs,
            makeOw = makeOw,
            raw = book.raw.withDefaults(
                "bookRole" to bookRole,
                "makeSg" to makeSg,
                "makeXs" to makeXs,
                "makeZzs" to makeZzs,
                "makeOw" to makeOw
            )
        )
    }
}

/**
 * Returns the invoice types the user is authorized for in this book. A non-200 code or any
 * exception gives an empty list, which onItem treats as invoicing not being enabled.
 */
private suspend fun loadAuth(book: SelectBookInfo): List<Int> {
    if (userService.user.userId <= 0 || book.bookId <= 0) return emptyList()
    return try {
        val response = withContext(Dispatchers.IO) {
            httpManager.post<Map<String, Any?>>(FAPIAO_AUTH_API, mapOf("userId" to userService.user.userId, "bookId" to book.bookId))
        }
        if (response.responseCode() == 200) {
            // Entries go through asInt and duplicates are dropped. Data that is neither a list nor
            // a JSON array string gives an empty list.
            response["data"].asResponseList().map { it.asInt() }.distinct()
        } else {
            emptyList()
        }
    } catch (error: Exception) {
        selectLogger.error("[FapiaoSelect] getAuth error", error.message ?: "unknown")
        emptyList()
    }
}

/**
 * The source is the "param" record if present, else "data", else params itself. Top-level bookId
 * and billId replace the nested ones only when positive. For example, {book:{bookId:5},
 * bookId:"9"} gives bookId 9, while bookId "0" keeps 5.
 */
private fun toSelectRouteState(params: Map<String, Any?>): SelectRouteState {
    val source = params["param"].asRecord() ?: params["data"].asRecord() ?: params
    val book = toSelectBookInfo(source["book"].asRecord())
    val bill = toSelectBillInfo(source["bill"].asRecord())
    val bookId = source["bookId"].asLong()
    val billId = source["billId"].asLong()
    return SelectRouteState(
        book = if (bookId > 0L) book.copy(bookId = bookId) else book,
        bill = if (billId > 0L) bill.copy(billId = billId) else bill,
        target = source["target"].asRecord()?.takeIf { it.isNotEmpty() },
        closed = source["closed"].asBoolean() || bill.closed
    )
}

/**
 * A null record gives all defaults with an empty raw map.
 */
private fun toSelectBookInfo(record: Map<String, Any?>?): SelectBookInfo {
    val source = record ?: emptyMap()
    return SelectBookInfo(
        bookId = source.readField("bookId").asLong(),
        bookRole = source.readField("bookRole").asText(),
        makeSg = source.readField("makeSg").asBoolean(),
        makeXs = source.readField("makeXs").asBoolean(),
        makeZzs = source.readField("makeZzs").asBoolean(),
        makeOw = source.readField("makeOw").asBoolean(),
        raw = source
    )
}

private fun toSelectBillInfo(record: Map<String, Any?>?): SelectBillInfo {
    val source = record ?: emptyMap()
    return SelectBillInfo(
        billId = source.readField("billId").asLong(),
        billType = source.readField("billType").asText(),
        getcarPersonId = source.readField("getcarPersonId").asLong(),
        salePersonId = source.readField("salePersonId").asLong(),
        closed = source.readField("closed").asBoolean(),
        raw = source
    )
}

/**
 * An admin role passes every canMake check. With no auths at all, an admin goes straight to the
 * purchase flow.
 */
private val SelectBookInfo.isAdmin: Boolean
    get() = bookRole == "管理员"

/**
 * A new-car bill offers only type 3 and is fetched with extra fields.
 */
private val SelectBillInfo.isNewCar: Boolean
    get() = billType == "新车"

private fun List<Int>.hasAuth(type: Int): Boolean {
    return contains(type)
}

/**
 * Admins always pass. Anyone else needs the type among the authorized types, and then either the
 * book-wide flag or makeOw plus being the person on the bill. Type 0 checks getcarPersonId; types
 * 1 to 3 check salePersonId, with type 3 using makeXs. For example, makeXs false, makeOw true and
 * salePersonId equal to the user id allow type 1.
 */
private fun SelectBookInfo.canMake(
    bill: SelectBillInfo,
    auths: List<Int>,
    type: Int
): Boolean {
    if (isAdmin) return true
    if (!auths.hasAuth(type)) return false
    val uid = userService.user.userId
    return when (type) {
        0 -> makeSg || (makeOw && bill.getcarPersonId == uid)
        1 -> makeXs || (makeOw && bill.salePersonId == uid)
        2 -> makeZzs || (makeOw && bill.salePersonId == uid)
        3 -> makeXs || (makeOw && bill.salePersonId == uid)
        else -> false
    }
}

/**
 * Reads the current bill type to choose between the single new-car row and the three ordinary
 * rows.
 */
private fun typeRows(routeState: MutableState<SelectRouteState>): List<FapiaoTypeOption> {
    if (routeState.value.bill.isNewCar) {
        return listOf(FapiaoTypeOption(3, "机动车销售发票"))
    }
    return listOf(
        FapiaoTypeOption(0, "收购发票"),
        FapiaoTypeOption(1, "销售发票"),
        FapiaoTypeOption(2, "增值税发票")
    )
}

/**
 * Reads both holders at call time so that rows and taps use the latest state.
 */
private fun canMake(
    routeState: MutableState<SelectRouteState>,
    auths: MutableState<List<Int>>,
    type: Int
): Boolean {
    return routeState.value.book.canMake(routeState.value.bill, auths.value, type)
}

/**
 * With no auths at all, an admin opens the purchase flow directly, while others get a dialog whose
 * confirm button opens it. Otherwise a type missing from auths shows the first text, even to
 * admins, and a type present but failing canMake shows the second. Unknown types skip both checks.
 */
private fun onItem(
    auths: MutableState<List<Int>>,
    routeState: MutableState<SelectRouteState>,
    scope: CoroutineScope,
    onNavigate: (String, Map<String, Any?>) -> Unit,
    type: Int
) {
    if (auths.value.isEmpty()) {
        if (routeState.value.book.isAdmin) {
            openInvoiceAuth(scope, onNavigate)
            return
        }
        Uni.showModal(
            content = "该账本暂未开通开票宝，请联系该账本管理员开通开票宝之后再使用",
            showCancel = true,
            cancelText = "取消",
            confirmText = "了解开票宝",
            success = { result ->
                if (result.confirm) openInvoiceAuth(scope, onNavigate)
            }
        )
        return
    }

    // The first text says the book has not enabled this type; the second says the user lacks
    // permission for it.
    val permissionAlerts = when (type) {
        0 -> Pair("该账本暂未开通收购发票开具功能，请联系账本管理员开通之后再使用", "您暂无权限新开收购发票，请联系账本管理员开通权限")
        1 -> Pair("该账本暂未开通销售发票开具功能，请联系账本管理员开通之后再使用", "您暂无权限新开销售发票，请联系账本管理员开通权限")
        2 -> Pair("该账本暂未开通增值税发票开具功能，请联系账本管理员开通之后再使用", "您暂无权限新开增值税发票，请联系账本管理员开通权限")
        3 -> Pair("该账本暂未开通机动车发票开具功能，请联系账本管理员开通之后再使用", "您暂无权限新开机动车发票，请联系账本管理员开通权限")
        else -> null
    }
    if (permissionAlerts != null) {
        if (!auths.value.hasAuth(type)) {
            showAlert(permissionAlerts.first)
            return
        }
        if (!canMake(routeState, auths, type)) {
            showAlert(permissionAlerts.second)
            return
        }
    }
    openFapiao(scope, routeState, onNavigate, type)
}

/**
 * Every id must be positive or a toast appears and nothing is requested. Loading is hidden on both
 * the success and the failure path before any toast or navigation.
 */
private fun openFapiao(
    scope: CoroutineScope,
    routeState: MutableState<SelectRouteState>,
    onNavigate: (String, Map<String, Any?>) -> Unit,
    type: Int
) {
    if (userService.user.userId <= 0 || routeState.value.book.bookId <= 0L || routeState.value.bill.billId <= 0L) {
        Uni.showFailToast("参数异常，请返回重试")
        return
    }
    scope.launch {
        Uni.showLoading("加载中...")
        try {
            val response = withContext(Dispatchers.IO) {
                fetchFapiao(type, routeState)
            }
            Uni.hideLoading()
            if (response.responseCode() != 200) {
                Uni.showFailToast(response.responseMessage("网络异常，请稍后再试"))
                return@launch
            }
            val list = response["data"].asResponseList()
            // No invoice yet opens the edit page for a new one.
            if (list.isEmpty()) {
                openEdit(onNavigate, routeState, type)
                return@launch
            }
            val fapiao = list.first().asRecord() ?: emptyMap()
            // Exactly one record with a blank controlCode reopens it in the edit page. One record
            // with controlCode "A1", or any two records, go to the list.
            if (list.size == 1 && fapiao.readField("controlCode").asText().trim().isEmpty()) {
                openEdit(onNavigate, routeState, type, fapiao)
            } else {
                openList(onNavigate, routeState, type, list)
            }
        } catch (error: Exception) {
            Uni.hideLoading()
            selectLogger.error("[FapiaoSelect] openFapiao error", error.message ?: "unknown")
            Uni.showFailToast("网络异常，请稍后再试")
        }
    }
}

/**
 * New-car bills always send billType 3 with bookId and userId, whatever type is passed. Other
 * bills send the tapped type and billId only.
 */
private suspend fun fetchFapiao(
    type: Int,
    routeState: MutableState<SelectRouteState>
): Map<String, Any?> {
    val state = routeState.value
    if (state.bill.isNewCar) {
        return httpManager.post(
            GET_FAPIAO_API,
            mapOf(
                "billType" to 3,
                "billId" to state.bill.billId,
                "bookId" to state.book.bookId,
                "userId" to userService.user.userId
            )
        )
    }
    return httpManager.post(
        GET_FAPIAO_API,
        mapOf("billType" to type, "billId" to state.bill.billId)
    )
}

private fun showAlert(content: String) {
    Uni.showModal(content = content, showCancel = false, confirmText = "确定")
}

/**
 * Needs a positive user id. An empty result opens the authorization page. Exactly one invoice with
 * status 1 opens that invoice. Any other result, such as a single invoice with status 0, opens the
 * invoices list.
 */
private fun openInvoiceAuth(
    scope: CoroutineScope,
    onNavigate: (String, Map<String, Any?>) -> Unit
) {
    if (userService.user.userId <= 0) {
        Uni.showFailToast("用户信息异常")
        return
    }
    scope.launch {
        Uni.showLoading("加载中...")
        try {
            val response = withContext(Dispatchers.IO) { fetchInvoiceAuth() }
            Uni.hideLoading()
            if (response.responseCode() != 200) {
                Uni.showFailToast(response.responseMessage("网络异常，请稍后再试"))
                return@launch
            }
            val list = response["data"].asResponseList()
            if (list.isEmpty()) {
                onNavigate(INVOICE_AUTH_ROUTE, emptyMap())
                return@launch
            }
            if (list.size == 1) {
                val invoice = list.first().asRecord() ?: emptyMap()
                if (invoice.readField("status").asInt() == 1) {
                    onNavigate(INVOICE_PAGE_ROUTE, mapOf("invoice" to invoice))
                    return@launch
                }
            }
            onNavigate(INVOICES_ROUTE, mapOf("invoices" to list))
        } catch (error: Exception) {
            Uni.hideLoading()
            selectLogger.error("[FapiaoSelect] onInvoice error", error.message ?: "unknown")
            Uni.showFailToast("网络异常，请稍后再试")
        }
    }
}

/**
 * Full bill and book maps are forwarded. The "fapiao" key is present only when an existing record
 * is reopened.
 */
private fun openEdit(
    onNavigate: (String, Map<String, Any?>) -> Unit,
    routeState: MutableState<SelectRouteState>,
    type: Int,
    fapiao: Map<String, Any?>? = null
) {
    val params = mutableMapOf<String, Any?>(
        "bill" to routeState.value.bill.toRouteMap(),
        "book" to routeState.value.book.toRouteMap(),
        "type" to type,
        "target" to routeState.value.target,
        "closed" to routeState.value.closed
    )
    fapiao?.let { params["fapiao"] = it }
    onNavigate(EDIT_ROUTE, params)
}

/**
 * The response list is forwarded as it was returned, without conversion.
 */
private fun openList(
    onNavigate: (String, Map<String, Any?>) -> Unit,
    routeState: MutableState<SelectRouteState>,
    type: Int,
    list: List<Any?>
) {
    onNavigate(
        LIST_ROUTE,
        mapOf(
            "bill" to routeState.value.bill.toRouteMap(),
            "book" to routeState.value.book.toRouteMap(),
            "type" to type,
            "list" to list,
            "target" to routeState.value.target,
            "closed" to routeState.value.closed
        )
    )
}

/**
 * Given pairs overwrite existing keys in a copy, and the receiver is left unchanged. For example,
 * {a:1}.withDefaults(a to 2, b to 3) gives {a:2, b:3}.
 */
internal fun Map<String, Any?>.withDefaults(vararg defaults: Pair<String, Any?>): Map<String, Any?> {
    val map = toMutableMap()
    defaults.forEach { (key, value) -> map[key] = value }
    return map
}

// Looks the field up under its plain, "__" and "__ob_" keys.
private fun Map<String, Any?>.readField(name: String): Any? {
    // Because of ?:, a key present with a null value falls through to the next alias.
    return this[name] ?: this["__$name"] ?: this["__ob_$name"]
}

// Prefers "code" and falls back to "status".
private fun Map<String, Any?>.responseCode(): Int {
    // The sentinel separates a missing or unparseable code from a real 0. For example,
    // {"status":200} and {"code":"abc","status":200} both give 200.
    val code = this["code"].asLong(Long.MIN_VALUE)
    if (code != Long.MIN_VALUE) return code.toInt()
    return this["status"].asInt()
}

private fun Map<String, Any?>.responseMessage(defaultValue: String): String {
    // A missing or blank msg gives the default.
    return this["msg"].asText(defaultValue).ifBlank { defaultValue }
}

/**
 * Map keys are turned into strings. JSON object strings are parsed. Blank or invalid text and any
 * other type give null.
 */
private fun Any?.asRecord(): Map<String, Any?>? {
    if (this == null || this == JSONObject.NULL) return null
    return when (this) {
        is Map<*, *> -> entries.associate { (key, value) -> key.toString() to value }
        is JSONObject -> toMapValue()
        is String -> {
            val text = trim()
            if (text.isEmpty()) null else runCatching { JSONObject(text).toMapValue() }.getOrNull()
        }
        else -> null
    }
}

/**
 * Accepts lists, arrays and JSON array strings. For objects or object strings, it falls back to
 * their "data" or "list" field.
 */
private fun Any?.asAnyList(): List<Any?> {
    if (this == null || this == JSONObject.NULL) return emptyList()
    return when (this) {
        is List<*> -> this
        is JSONArray -> toListValue()
        is String -> {
            val text = trim()
            if (text.isEmpty()) {
                emptyList()
            } else {
                runCatching { JSONArray(text).toListValue() }.getOrElse {
                    runCatching { JSONObject(text).toMapValue() }.getOrNull()?.nestedListValue() ?: emptyList()
                }
            }
        }
        else -> asRecord()?.nestedListValue() ?: emptyList()
    }
}

/**
 * Stricter than asAnyList: maps, objects and unparseable strings all give an empty list.
 */
private fun Any?.asResponseList(): List<Any?> {
    return when (this) {
        is List<*> -> this
        is JSONArray -> toListValue()
        is String -> runCatching { JSONArray(trim()).toListValue() }.getOrDefault(emptyList())
        else -> emptyList()
    }
}

/**
 * An empty "data" falls through to "list". If both are empty, the result is empty.
 */
private fun Map<String, Any?>.nestedListValue(): List<Any?> {
    val data = this["data"].asAnyList()
    if (data.isNotEmpty()) return data
    val list = this["list"].asAnyList()
    if (list.isNotEmpty()) return list
    return emptyList()
}

/**
 * Only strings, numbers and booleans convert. Maps and lists give the default rather than their
 * toString.
 */
private fun Any?.asText(defaultValue: String = ""): String {
    if (this == null || this == JSONObject.NULL) return defaultValue
    return when (this) {
        is String -> this
        is Number, is Boolean -> toString()
        else -> defaultValue
    }
}

/**
 * Doubles are truncated. A string like "12.5" fails toLongOrNull and gives the default. true gives
 * 1.
 */
private fun Any?.asLong(defaultValue: Long = 0L): Long {
    if (this == null || this == JSONObject.NULL) return defaultValue
    return when (this) {
        is Long -> this
        is Int -> toLong()
        is Number -> toLong()
        is String -> trim().toLongOrNull() ?: defaultValue
        is Boolean -> if (this) 1L else 0L
        else -> defaultValue
    }
}

/**
 * Numbers are narrowed with toInt, so a Long above the Int range wraps.
 */
private fun Any?.asInt(defaultValue: Int = 0): Int {
    if (this == null || this == JSONObject.NULL) return defaultValue
    return when (this) {
        is Number -> toInt()
        is String -> trim().toIntOrNull() ?: defaultValue
        is Boolean -> if (this) 1 else 0
        else -> defaultValue
    }
}

/**
 * A string other than "1", "true" or "yes" gives false, not the default. Numbers are truncated
 * first, so 0.5 gives false.
 */
private fun Any?.asBoolean(defaultValue: Boolean = false): Boolean {
    if (this == null || this == JSONObject.NULL) return defaultValue
    return when (this) {
        is Boolean -> this
        is Number -> toInt() != 0
        is String -> {
            val text = trim().lowercase(Locale.ROOT)
            text == "1" || text == "true" || text == "yes"
        }
        else -> defaultValue
    }
}

/**
 * LinkedHashMap keeps the JSON key order. Nested values are converted recursively.
 */
private fun JSONObject.toMapValue(): Map<String, Any?> {
    val map = LinkedHashMap<String, Any?>()
    val iterator = keys()
    while (iterator.hasNext()) {
        val key = iterator.next()
        map[key] = opt(key).toJsonValue()
    }
    return map
}

private fun JSONArray.toListValue(): List<Any?> {
    val length = length()
    // The list is presized to the array length.
    val list = ArrayList<Any?>(length)
    for (index in 0 until length) {
        list.add(opt(index).toJsonValue())
    }
    return list
}

/**
 * JSONObject.NULL becomes null. Nested objects and arrays become maps and lists.
 */
private fun Any?.toJsonValue(): Any? {
    if (this == null || this == JSONObject.NULL) return null
    return when (this) {
        is JSONObject -> toMapValue()
        is JSONArray -> toListValue()
        else -> this
    }
}

/**
 * Every row stays clickable. Availability only changes the text colour, and the real gating
 * happens in onItem.
 */
@Composable
private fun FapiaoSelectContent(
    rows: List<FapiaoTypeOption>,
    canMake: (Int) -> Boolean,
    onBack: () -> Unit,
    onItem: (Int) -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.color_F0F0F0))
    ) {
        NavBar(title = "选择发票", onBackClick = onBack)
        // weight(1F) lets the scrolling body fill the space below the nav bar.
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            modifier = Modifier
                .fillMaxWidth()
                .weight(1F)
                .background(colorResource(R.color.color_F0F0F0))
                .verticalScroll(rememberScrollState())
        ) {
            rows.forEach { row ->
                FapiaoTypeRow(
                    title = row.title,
                    available = canMake(row.type),
                    modifier = Modifier.padding(top = 10.dp),
                    onTap = { onItem(row.type) }
                )
            }
            Spacer(modifier = Modifier.height(20.dp))
        }
    }
}

@Composable
private fun FapiaoTypeRow(
    title: String,
    available: Boolean,
    modifier: Modifier = Modifier,
    onTap: () -> Unit
) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = modifier
            .fillMaxWidth()
            .height(55.dp)
            .background(colorResource(R.color.color_FFFFFF))
            .clickable(onClick = onTap)
            .padding(start = 15.dp, end = 15.dp)
    ) {
        Text(
            text = title,
            color = colorResource(if (available) R.color.color_000000 else R.color.color_A9A9A9),
            fontSize = displayService.getFontSize(15F).sp,
            lineHeight = displayService.getFontSize(17F).sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        // The weighted spacer pushes the icon to the row's end.
        Spacer(modifier = Modifier.weight(1F))
        Icon(symbol = "\uEAC3", iconSize = 15F, iconColor = colorResource(R.color.color_A9A9A9))
    }
}
