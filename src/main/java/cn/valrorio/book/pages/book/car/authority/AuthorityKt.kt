/*
 * Backs a car's employee-authority page. It reads the route state to find the book and to decide
 * whether editing is allowed, loads authority maps and merges them into Compose state, and saves
 * them either as the book's default for new cars or onto every car in the book. The save paths
 * launch coroutines on the given scope, raise and clear a saving flag around each request, show
 * loading and toast feedback, and chain confirmation modals whose buttons decide whether the
 * default, all cars, or both are written. Loosely typed values from JSON or maps pass through the
 * as* readers, which turn JSONObject.NULL, wrong types and unparsable text into defaults.
 */
package cn.valrorio.book.pages.book.car.authority

import androidx.compose.runtime.MutableState
import cn.valrorio.common.services.bookManagerService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import androidx.compose.runtime.State
import cn.valrorio.book.services.BillService
import cn.valrorio.book.services.billRefreshService
import cn.valrorio.book.services.billService
import cn.valrorio.book.services.serviceRegistry
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import cn.valrorio.common.utils.UniShowModalResult
import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

private val logger = Logger("CarAuthority")

// Falls back to the currently selected book when the route carries no valid book id.
internal fun getBookId(
    routeState: MutableState<AuthorityRouteState>
): Long {
    // asLong accepts a number or a numeric string, so a bookId of "15" yields 15, while a missing,
    // blank or non-numeric value yields 0 and falls through to the current book.
    val fromBook = routeState.value.book["bookId"].asLong()
    if (fromBook > 0) return fromBook
    val current = bookManagerService.currentBookId
    // Returns 0 when neither source is positive; loadDefaultAuthority treats 0 as no book and
    // sends nothing.
    return if (current > 0) current else 0
}

internal fun hasTargetIdentity(
    routeState: MutableState<AuthorityRouteState>
): Boolean {
    return routeState.value.target.hasAuthorityTarget()
}

private fun targetName(
    routeState: MutableState<AuthorityRouteState>
): String {
    // A missing target or name reads as an empty string, so the identity modal then shows no name.
    return routeState.value.target?.get("name").asString()
}

private fun overviewAuth(
    routeState: MutableState<AuthorityRouteState>
): Boolean {
    // A closed car or a viewing identity always denies editing, even when an override is set; the
    // override only decides for open cars viewed as oneself.
    if (routeState.value.closed || hasTargetIdentity(routeState)) return false
    routeState.value.overviewAuthOverride?.let { return it }
    // Without an override, every book type except the overview book may be edited; a missing
    // bookType reads as "" and therefore allows editing.
    return routeState.value.book["bookType"].asString() != "总览账本"
}

internal fun checkOverviewAuth(
    routeState: MutableState<AuthorityRouteState>
): Boolean {
    // Shows one modal explaining the denial, checked in the same order as overviewAuth so the
    // message matches the reason: closed first, then identity, then the overview book.
    if (overviewAuth(routeState)) return true
    if (routeState.value.closed) {
        Uni.showModal(content = "该车辆已封账！仅限查看无法修改；如需修改请联系账本管理员解封之后再操作。", showCancel = false)
    } else if (hasTargetIdentity(routeState)) {
        Uni.showModal(content = "您正在以${targetName(routeState)}的身份查看车辆无法操作！", showCancel = false)
    } else {
        Uni.showModal(content = "总览账本仅可查看信息！如需修改/删除/新增信息请切换到对应的账本里操作。", showCancel = false)
    }
    return false
}

internal fun pageTitle(
    routeState: MutableState<AuthorityRouteState>
): String {
    // "设置" and "修改" share one title; any other type, including an empty one, gets the title for
    // new cars' default authority.
    return when (routeState.value.type) {
        "设置" -> "设置此车员工权限"
        "分享" -> routeState.value.book["bookName"].asString()
            .takeIf { it.isNotBlank() }?.let { "分享给 $it" } ?: "设置此车员工权限"
        "修改" -> "设置此车员工权限"
        else -> "新上架车辆的默认员工权限"
    }
}

internal fun visibleRows(
    routeState: MutableState<AuthorityRouteState>
): List<AuthorityRowConfig?> {
    // Only the label of the visibility row depends on isAssess; authorityRows builds the rest of
    // the list from it.
    return authorityRows(
        if (routeState.value.isAssess) "允许在评估里查看此车" else "允许在库存里查看此车"
    )
}

internal fun applyAuthority(
    authority: MutableState<Map<String, Any?>>,
    roles: MutableState<List<AuthorityRoleState>>,
    cachedRoles: MutableState<List<AuthorityRoleState>>,
    nextAuth: Map<String, Any?>
) {
    // The page-level map is merged onto the current one rather than replacing it, so the result
    // depends on both the old and the new values.
    authority.value = mergeAuthority(authority.value, nextAuth)
    val nextRoles = nextAuth["roles"].asMapList().mapNotNull { item ->
        val id = item["id"].asLong()
        // Entries without a positive id are dropped; an id given as the string "7" is still
        // accepted through asLong.
        if (id <= 0) return@mapNotNull null
        AuthorityRoleState(
            id = id,
            role = item["role"].asString(),
            auth = mergeAuthority(defaultRoleAuth(), item["auth"].asMap() ?: emptyMap())
        )
    }
    // roles is replaced even when the response lists none, which leaves the page with an empty
    // list.
    roles.value = nextRoles
    // cachedRoles is only synced with a non-empty list, so a response without roles keeps the
    // cached ones.
    if (nextRoles.isNotEmpty()) {
        cachedRoles.value = syncRolesWithAuth(cachedRoles.value, nextRoles)
    }
}

internal suspend fun loadDefaultAuthority(
    routeState: MutableState<AuthorityRouteState>,
    authority: MutableState<Map<String, Any?>>,
    roles: MutableState<List<AuthorityRoleState>>,
    cachedRoles: MutableState<List<AuthorityRoleState>>
) {
    val bookId = getBookId(routeState)
    // Without a book id no request is sent and the state stays as it was.
    if (bookId <= 0) return
    try {
        // The post runs on the IO dispatcher; the result is applied after returning to the
        // caller's context, where the Compose state is written.
        val res = withContext(Dispatchers.IO) {
            httpManager.post<Map<String, Any?>>(
                "bill/get/default/authority",
                mapOf("bookId" to bookId)
            )
        }
        // Any code other than 200 leaves the state untouched without a message, as does a 200
        // whose data is not a parsable map.
        if (res.responseCode() == 200) {
            res["data"].asMap()?.let { applyAuthority(authority, roles, cachedRoles, it) }
        }
    } catch (e: Exception) {
        logger.error("[CarAuthority] getDefaultAuthority error", e.message)
    }
}


// Writes the saved authority into the bill data, updates the route state and refreshes the bill.
internal suspend fun syncSavedAuthority(
    routeState: MutableState<AuthorityRouteState>,
    authorityMap: Map<String, Any?>,
    fallbackBillData: Map<String, Any?>? = null
) {
    // Bill data passed in takes precedence over the copy in the route state; when both are null
    // the route is left unchanged and only the detail reload below can run.
    val sourceBillData = fallbackBillData ?: routeState.value.billData
    val updatedBillData = sourceBillData?.toMutableMap()?.apply {
        put("billAuthority", authorityMap)
    }
    // A billId in the bill data wins; when it is absent or unparsable the route's billId is kept,
    // e.g. a route with 42 and no billId key gives 42.
    val billId = asLong(updatedBillData?.get("billId"), routeState.value.billId)
    if (updatedBillData != null) {
        routeState.value = routeState.value.copy(
            carSystem = asString(updatedBillData["carSystem"], routeState.value.carSystem),
            billId = billId,
            billData = updatedBillData
        )
        // saleStatus "已售" updates the sold list; any other status, including a missing one,
        // updates stock.
        if (asString(updatedBillData["saleStatus"]) == "已售") {
            billRefreshService.uptBillSold(updatedBillData)
        } else {
            billRefreshService.uptBillStock(updatedBillData)
        }
        if (billId > 0) {
            billRefreshService.refreshBill(billId)
        }
    }
    // Without a positive bill id there is nothing to reload, so the detail fetch, registration and
    // event are all skipped.
    if (billId <= 0) return
    // Uses a service already registered for this bill when there is one, otherwise the shared
    // billService.
    val refreshBillService: BillService = serviceRegistry.getBillService(billId)
        ?: serviceRegistry.getBillService(routeState.value.billId)
        ?: billService
    withContext(Dispatchers.IO) {
        // Runs on IO for the current user and book, and the service is registered only after this
        // request returns.
        refreshBillService.getBillDetail(billId, userService.getUser().userId, getBookId(routeState))
    }
    serviceRegistry.setBillService(billId, refreshBillService)
    // The timestamp token makes each fired event carry a distinct value, alongside force set to
    // true.
    EventUtil.fire("refreshBill", mapOf("billId" to billId, "force" to true, "token" to System.currentTimeMillis()))
}

private fun applyDefaultAndAll(
    scope: CoroutineScope,
    saving: MutableState<Boolean>,
    routeState: MutableState<AuthorityRouteState>,
    latestOnBack: State<() -> Unit>,
    authority: Map<String, Any?>,
    delta: Int
) {
    // The saving flag is raised inside the coroutine and cleared in finally on every exit,
    // including the early returns and cancellation.
    scope.launch {
        setSaving(saving, true)
        Uni.showLoading("正在设置...")
        try {
            // The default is written first; if that fails, no car is changed.
            if (!updateDefaultAuthority(routeState, authority)) {
                Uni.hideLoading()
                return@launch
            }

            // A null authority is passed on once the default has been stored, as setDefault also
            // does.
            if (!updateAllBillAuthority(routeState, null)) {
                Uni.hideLoading()
                return@launch
            }
            Uni.hideLoading()
            Uni.showSuccessToast("设置成功")
            finishAfterSuccess(scope, latestOnBack, delta)
        } catch (e: Exception) {
            Uni.hideLoading()
            // Loading is hidden before a cancellation is rethrown, so a cancelled save does not
            // leave the spinner up; other errors show a network toast.
            if (e is CancellationException) throw e
            logger.error("[CarAuthority] applyDefaultAndAll error", e.message)
            Uni.showFailToast("网络异常，请稍后再试")
        } finally {
            setSaving(saving, false)
        }
    }
}


private fun applyAllDirect(
    scope: CoroutineScope,
    saving: MutableState<Boolean>,
    routeState: MutableState<AuthorityRouteState>,
    latestOnBack: State<() -> Unit>,
    authority: Map<String, Any?>?,
    delta: Int
) {
    scope.launch {
        setSaving(saving, true)
        Uni.showLoading("正在设置...")
        try {
            // setDefault passes null here after saving the default, while setAll passes the map it
            // built.
            val success = updateAllBillAuthority(routeState, authority)
            Uni.hideLoading()
            // On failure only the loading is hidden; no success toast or navigation follows.
            if (success) {
                Uni.showSuccessToast("设置成功")
                finishAfterSuccess(scope, latestOnBack, delta)
            }
        } catch (e: Exception) {
            Uni.hideLoading()
            if (e is CancellationException) throw e
            logger.error("[CarAuthority] applyAllDirect error", e.message)
            Uni.showFailToast("网络异常，请稍后再试")
        } finally {
            setSaving(saving, false)
        }
    }
}

internal fun setDefault(
    scope: CoroutineScope,
    authorityState: MutableState<Map<String, Any?>>,
    roleStates: MutableState<List<AuthorityRoleState>>,
    saving: MutableState<Boolean>,
    routeState: MutableState<AuthorityRouteState>,
    latestOnBack: State<() -> Unit>
) {
    // The authority is built before launching, so edits made while the request runs are not
    // included.
    val authority = buildBillAuthority(authorityState, roleStates)
    scope.launch {
        setSaving(saving, true)
        Uni.showLoading("正在设置...")
        try {
            val success = updateDefaultAuthority(routeState, authority)
            Uni.hideLoading()
            if (!success) {
                return@launch
            }

            // Confirming ("否") keeps only the new default; cancelling asks to apply it to all cars.
            Uni.showModal(
                title = "设置成功",
                content = "新上车辆默认权限已设置成功！\n是否把此账本内所有车辆全部改成当前默认权限？",
                showCancel = true,
                cancelText = "全部修改",
                confirmText = "否"
            ) { result ->
                if (result.confirm) {
                    Uni.showSuccessToast("保存成功")
                    // Keeping only the new default finishes with delta 1.
                    finishAfterSuccess(scope, latestOnBack, 1)
                } else {
                    Uni.showModal(
                        title = "⚠重要提示",
                        content = "确定把此账本内所有车辆全部改成当前默认权限吗?",
                        showCancel = true,
                        cancelText = "取消",
                        confirmText = "确定"
                    ) { second ->
                        if (second.confirm) {
                            // Applying to all cars from here also finishes with delta 1, unlike
                            // the delta 2 used on the setAll path.
                            applyAllDirect(scope, saving, routeState, latestOnBack, null, 1)
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Uni.hideLoading()
            if (e is CancellationException) throw e
            logger.error("[CarAuthority] setDefault error", e.message)
            Uni.showFailToast("网络异常，请稍后再试")
        } finally {
            setSaving(saving, false)
        }
    }
}

private fun setAllConfirmSecond(
    scope: CoroutineScope,
    saving: MutableState<Boolean>,
    routeState: MutableState<AuthorityRouteState>,
    latestOnBack: State<() -> Unit>,
    authority: Map<String, Any?>?,
    second: UniShowModalResult
) {
    if (second.confirm) {
        // Uses delta 2, matching applyDefaultAndAll on the first modal's other button.
        applyAllDirect(scope, saving, routeState, latestOnBack, authority, 2)
    }
}

private fun setAllConfirmFirst(
    scope: CoroutineScope,
    saving: MutableState<Boolean>,
    routeState: MutableState<AuthorityRouteState>,
    latestOnBack: State<() -> Unit>,
    authority: Map<String, Any?>,
    first: UniShowModalResult
) {
    // The cancel button ("确定并设为默认") also stores the authority as the default.
    if (!first.confirm) {
        // Skips the second confirmation: applyDefaultAndAll writes the default and then all cars.
        applyDefaultAndAll(scope, saving, routeState, latestOnBack, authority, 2)
        return
    }
    Uni.showModal(
        title = "⚠重要提示",
        content = "确定把此账本内已经录入的所有车辆全部改成当前权限吗?",
        showCancel = true,
        cancelText = "取消",
        confirmText = "确定"
    ) { second ->
        setAllConfirmSecond(scope, saving, routeState, latestOnBack, authority, second)
    }
}

internal fun setAll(
    routeState: MutableState<AuthorityRouteState>,
    authorityState: MutableState<Map<String, Any?>>,
    roleStates: MutableState<List<AuthorityRoleState>>,
    savingState: MutableState<Boolean>,
    scope: CoroutineScope,
    saving: MutableState<Boolean>,
    latestOnBack: State<() -> Unit>
) {
    // Denied users only see the explanation modal; no authority is built and no flag is set.
    if (!checkOverviewAuth(routeState)) return

    val authority = buildBillAuthority(authorityState, roleStates)

    // savingState is raised before the first modal opens; the coroutines launched later raise and
    // clear saving.
    setSaving(savingState, true)
    Uni.showModal(
        title = "提示",
        content = "确定设置为所有车辆权限吗？",
        showCancel = true,
        cancelText = "确定并设为默认",
        confirmText = "确定"
    ) { result ->
        setAllConfirmFirst(scope, saving, routeState, latestOnBack, authority, result)
    }
}

/**
 * Returns a new list; an index outside 0 until size changes nothing, e.g. replaceAt(5, x) on three
 * items gives an equal copy.
 */
internal fun <T> List<T>.replaceAt(index: Int, value: T): List<T> = mapIndexed { idx, item ->
    if (idx == index) value else item
}

@Suppress("UNCHECKED_CAST")
internal fun setSaving(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// The same readers in receiver form, as most of the page calls them.
@JvmName("asMapOf") internal fun Any?.asMap(): Map<String, Any?>? = asMap(this)
@JvmName("asMapListOf") internal fun Any?.asMapList(): List<Map<String, Any?>> = asMapList(this)
@JvmName("asStringOf") internal fun Any?.asString(defaultValue: String = ""): String = asString(this, defaultValue)
@JvmName("asBooleanOf") internal fun Any?.asBoolean(defaultValue: Boolean = false): Boolean = asBoolean(this, defaultValue)
@JvmName("asIntOf") internal fun Any?.asInt(defaultValue: Int = 0): Int = asInt(this, defaultValue)
@JvmName("asLongOf") internal fun Any?.asLong(defaultValue: Long = 0L): Long = asLong(this, defaultValue)

internal fun asMap(value: Any?): Map<String, Any?>? {
    // Both Kotlin null and JSONObject.NULL read as absent.
    if (value == null || value == JSONObject.NULL) return null
    return when (value) {
        is Map<*, *> -> value.entries.associate { (k, v) -> k.toString() to normalizeJsonValue(v) }
        is JSONObject -> toMapValue(value)
        is String -> runCatching { JSONObject(value.trim()) }
            .getOrNull()
            ?.let(::toMapValue)
        else -> null
    }
}

internal fun asMapList(value: Any?): List<Map<String, Any?>> {
    if (value == null || value == JSONObject.NULL) return emptyList()
    return when (value) {
        is List<*> -> value.mapNotNull(::asMap)
        is JSONArray -> (0 until value.length()).mapNotNull { idx -> asMap(value.opt(idx)) }
        is String -> runCatching { JSONArray(value.trim()) }
            .getOrNull()
            ?.let(::asMapList)
            ?: emptyList()
        else -> asMap(value)?.let { listOf(it) } ?: emptyList()
    }
}

internal fun asString(value: Any?, defaultValue: String = ""): String {
    if (value == null || value == JSONObject.NULL) return defaultValue
    return when (value) {
        is String -> value.trim().ifBlank { defaultValue }
        is Number -> value.toString()
        is Boolean -> value.toString()
        else -> defaultValue
    }
}

internal fun asBoolean(value: Any?, defaultValue: Boolean = false): Boolean {
    if (value == null || value == JSONObject.NULL) return defaultValue
    return when (value) {
        is Boolean -> value
        is Number -> value.toInt() == 1
        is String -> when (value.trim().lowercase(Locale.ROOT)) {
            "1", "true", "是" -> true
            "0", "false", "否" -> false
            else -> defaultValue
        }
        else -> defaultValue
    }
}

private fun asInt(value: Any?, defaultValue: Int = 0): Int {
    if (value == null || value == JSONObject.NULL) return defaultValue
    return when (value) {
        is Number -> value.toInt()
        is String -> value.trim().toIntOrNull() ?: defaultValue
        else -> defaultValue
    }
}

internal fun asLong(value: Any?, defaultValue: Long = 0L): Long {
    if (value == null || value == JSONObject.NULL) return defaultValue
    return when (value) {
        is Number -> value.toLong()
        is String -> value.trim().toLongOrNull() ?: defaultValue
        else -> defaultValue
    }
}

private fun toMapValue(json: JSONObject): Map<String, Any?> =
    json.keys().asSequence().associateWith { key ->
        normalizeJsonValue(json.opt(key))
    }

private fun normalizeJsonValue(value: Any?): Any? {
    if (value == null || value == JSONObject.NULL) return null
    return when (value) {
        is JSONObject -> toMapValue(value)
        is JSONArray -> (0 until value.length()).map { normalizeJsonValue(value.opt(it)) }
        else -> value
    }
}

internal fun titleColumnWidth() = 125.dp

/**
 * Exactly four roles get 60.869568.dp per column; any other count, including zero, gets 65.dp.
 */
internal fun roleColumnWidth(roleCount: Int) = if (roleCount == 4) 60.869568f.dp else 65.dp

internal fun customColumnWidth() = 75.dp
