/*
 * Handles the sold-car filter: applyX functions turn a picker's untyped result into a copy of the
 * current SoldFilterParams and hand it to commitParams, the single place that stores it, syncs the
 * search text and fires the callbacks. The suspend request functions fetch option lists for those
 * pickers and fall back to empty values when the user or book id is not positive or a call fails.
 * applyProfit joins both halves, using canModifyAllProfit before a confirmation modal for the bulk
 * profit change.
 */
package cn.valrorio.book.pages.book.common.sold

import androidx.compose.runtime.MutableState
import cn.valrorio.common.components.DatePickerBothConfig
import cn.valrorio.common.components.LabelPickerOptions
import cn.valrorio.common.models.BrandFilterInfo
import cn.valrorio.common.models.SoldFilterParams
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.text.isBlank
import kotlin.text.trim
import cn.valrorio.book.services.SoldDelFilters
import cn.valrorio.book.services.SoldHechePersonRef
import cn.valrorio.common.models.PersonFilterRef
import cn.valrorio.common.services.getBookManagerService
import cn.valrorio.common.services.getBookService
import cn.valrorio.common.services.getUserService
import cn.valrorio.core.services.getHttpManager
import cn.valrorio.core.utils.Logger

private val EmptySoldFilterParamsCallback: (SoldFilterParams) -> Unit = {}

private val EmptyUnitCallback: () -> Unit = {}

private val EmptyStringMapCallback: (String, Map<String, Any?>) -> Unit = { _, _ -> }

private val EmptyDatePickerCallback: (DatePickerBothConfig) -> Unit = {}

private val EmptyLabelPickerCallback: (LabelPickerOptions) -> Unit = {}

internal fun commitParams(
    onParamsChange: (SoldFilterParams) -> Unit,
    onPersistDateSelection: (SoldFilterParams) -> Unit,
    onReloadNeeded: () -> Unit,
    activeParams: MutableState<SoldFilterParams>,
    searchText: MutableState<String>,
    params: SoldFilterParams,
    persistDateSelection: Boolean = false,
) {
    // Every change of the filter starts again at the first page
    val next = params.copy(pageIndex = 1)
    // next always has pageIndex 1, so a call whose only difference is the page still commits:
    // active params on page 3 with identical filters differ from next and get reset to page 1,
    // while a repeat on page 1 returns here without any callback or reload.
    if (next == activeParams.value) return
    activeParams.value = next
    // Keeps the search box text in step with the stored params, so a committed filter also
    // overwrites whatever was typed.
    searchText.value = activeParams.value.search
    onParamsChange(activeParams.value)
    // Date persistence is opt-in; with the default false only onParamsChange and the reload run.
    if (persistDateSelection) {
        onPersistDateSelection(activeParams.value)
    }
    // Reload comes last so it sees the already stored params.
    onReloadNeeded()
}

internal fun applyGetcarPerson(
    activeParams: MutableState<SoldFilterParams>,
    onParamsChange: (SoldFilterParams) -> Unit,
    onPersistDateSelection: (SoldFilterParams) -> Unit,
    onReloadNeeded: () -> Unit,
    searchText: MutableState<String>,
    any: Any?,
) {
    // Replaces the whole getcar person list with whatever the picker returned; a null result is
    // passed straight to toPersonFilterRefList.
    commitParams(
        onParamsChange = onParamsChange,
        onPersistDateSelection = onPersistDateSelection,
        onReloadNeeded = onReloadNeeded,
        activeParams = activeParams,
        searchText = searchText,
        params = activeParams.value.copy(getcarPersons = any.toPersonFilterRefList()),
    )
}

internal fun applySalePerson(
    activeParams: MutableState<SoldFilterParams>,
    onParamsChange: (SoldFilterParams) -> Unit,
    onPersistDateSelection: (SoldFilterParams) -> Unit,
    onReloadNeeded: () -> Unit,
    searchText: MutableState<String>,
    any: Any?,
) {
    // Same flow as applyGetcarPerson, but for salePersons.
    commitParams(
        onParamsChange = onParamsChange,
        onPersistDateSelection = onPersistDateSelection,
        onReloadNeeded = onReloadNeeded,
        activeParams = activeParams,
        searchText = searchText,
        params = activeParams.value.copy(salePersons = any.toPersonFilterRefList()),
    )
}

internal fun applySort(
    activeParams: MutableState<SoldFilterParams>,
    onParamsChange: (SoldFilterParams) -> Unit,
    onPersistDateSelection: (SoldFilterParams) -> Unit,
    onReloadNeeded: () -> Unit,
    searchText: MutableState<String>,
    any: Any?,
) {
    // A null or blank sort value is ignored, leaving the current sort and avoiding a reload.
    val value = any?.toString().orEmpty()
    if (value.isBlank()) return
    commitParams(
        onParamsChange = onParamsChange,
        onPersistDateSelection = onPersistDateSelection,
        onReloadNeeded = onReloadNeeded,
        activeParams = activeParams,
        searchText = searchText,
        params = activeParams.value.copy(positive = value),
    )
}

internal fun applyFilter(
    activeParams: MutableState<SoldFilterParams>,
    onParamsChange: (SoldFilterParams) -> Unit,
    onPersistDateSelection: (SoldFilterParams) -> Unit,
    onReloadNeeded: () -> Unit,
    searchText: MutableState<String>,
    any: Any?,
) {
    // A non-map result is treated as an empty map, which changes nothing, so commitParams returns
    // early unless the page was not 1.
    val values = any.asMap() ?: emptyMap()
    var params = activeParams.value
    // Each key is applied only when present with a non-null value; absent or null keys keep the
    // current field, so a picker can send just the groups it edited.
    values["filters"]?.let { params = params.copy(filters = it.asStringList()) }
    values["getcarChannels"]?.let { params = params.copy(getcarChannels = it.asStringList()) }
    values["customerSources"]?.let { params = params.copy(customerSources = it.asStringList()) }
    values["carLabels"]?.let { params = params.copy(carLabels = it.asStringList()) }
    values["carports"]?.let { params = params.copy(carports = it.asStringList()) }
    values["payAccounts"]?.let { params = params.copy(payAccounts = it.asStringList()) }
    // saletype is a single string, unlike the list-valued fields around it.
    values["saletype"]?.let { params = params.copy(saletype = it.toString()) }
    values["loan"]?.let { params = params.copy(loan = it.asStringList()) }
    values["churus"]?.let { params = params.copy(churus = it.asStringList()) }
    values["items"]?.let { params = params.copy(items = it.asStringList()) }
    values["reports"]?.let { params = params.copy(reports = it.asStringList()) }
    values["links"]?.let { params = params.copy(links = it.toLinkBookFilterRefList()) }
    values["kaipiaos"]?.let { params = params.copy(kaipiaos = it.asStringList()) }
    val brand = values["brand"]?.toBrandFilterInfo()
    if (brand != null) {
        // A brand without id resets the selection to "all"
        params = if (brand.carBrandId.isNotBlank()) {
            // The label joins brand and series and trims, so brand "A" with an empty series is
            // stored as "A", not "A ".
            params.copy(brand = "${brand.brand} ${brand.series}".trim(), brandInfo = brand)
        } else {
            params.copy(brand = "全部", brandInfo = BrandFilterInfo())
        }
    }
    // Unlike the keys above, hechePersons uses containsKey, so a key present with a null value is
    // still converted and replaces the list.
    if (values.containsKey("hechePersons")) {
        params = params.copy(hechePersons = values["hechePersons"].toPersonFilterRefList())
    }
    commitParams(
        onParamsChange = onParamsChange,
        onPersistDateSelection = onPersistDateSelection,
        onReloadNeeded = onReloadNeeded,
        activeParams = activeParams,
        searchText = searchText,
        params = params,
    )
}

internal fun applyProfit(
    mainScope: CoroutineScope,
    activeParams: MutableState<SoldFilterParams>,
    onParamsChange: (SoldFilterParams) -> Unit,
    onPersistDateSelection: (SoldFilterParams) -> Unit,
    onReloadNeeded: () -> Unit,
    searchText: MutableState<String>,
    bookId: Long,
    any: Any?,
) {
    val selectedLabel = any?.toString().orEmpty()
    if (selectedLabel.isBlank()) return
    // Every label except this fixed one is stored as the profit filter; this one triggers the bulk
    // change below instead.
    if (selectedLabel != "把所有车辆改成\"利润已分\"状态") {
        commitParams(
            onParamsChange = onParamsChange,
            onPersistDateSelection = onPersistDateSelection,
            onReloadNeeded = onReloadNeeded,
            activeParams = activeParams,
            searchText = searchText,
            params = activeParams.value.copy(profit = selectedLabel),
        )
        return
    }

    // This option is an action rather than a filter: mark all cars as profit-shared after confirmation
    mainScope.launch {
        // The permission check runs on the IO dispatcher; any thrown error counts as no
        // permission.
        val canModify = withContext(Dispatchers.IO) {
            runCatching { canModifyAllProfit(bookId) }.getOrDefault(false)
        }
        // Without permission only a toast is shown and no modal opens.
        if (!canModify) {
            Uni.showToast("您暂无修改权限")
            return@launch
        }

        Uni.showModal(
            content = "确定全部改为利润已分吗？\n\n(温馨提示：每辆车里也可以单独设置利润已分)",
            cancelText = "取消",
            confirmText = "确定",
        ) { result: UniShowModalResult ->
            if (!result.confirm) return@showModal
            // The modal callback is not suspending, so the change is launched again in mainScope
            // with the same book id.
            mainScope.launch {
                applyProfitChange(
                    activeBookId = bookId,
                    activeParams = activeParams,
                    onParamsChange = onParamsChange,
                    onPersistDateSelection = onPersistDateSelection,
                    onReloadNeeded = onReloadNeeded,
                    searchText = searchText,
                )
            }
        }
    }
}

// Suspending requests that load sold-filter data from the server and report whether profit may be changed.

private val logger = Logger("CommonSoldFilter")

/**
 * Returns every person entry for the given endpoint, sending 1 and 1000 as the extra request
 * arguments; a missing user or book returns empty without any network call.
 */
internal suspend fun requestSoldPersonList(api: String, bookId: Long, params: SoldFilterParams): List<PersonFilterRef> {
    val userId = getUserService().getUser().userId
    if (userId <= 0L || bookId <= 0L) return emptyList()
    val result = try {
        // Network errors and parsing errors are caught separately, but both are only logged and
        // give an empty list, so callers cannot tell a failure from no data.
        getHttpManager().post(api, params.toRequestBody(userId, bookId, 1, 1000))
    } catch (e: Exception) {
        logger.error("[CommonSoldFilter] requestSoldPersonList error", e.message)
        return emptyList()
    }
    return try {
        (result.mapValue("data")?.listValue("list") ?: emptyList()).map { it.toPersonFilterRef() }
    } catch (e: Exception) {
        logger.error("[CommonSoldFilter] requestSoldPersonList error", e.message)
        emptyList()
    }
}

/**
 * Fetches the deleted-filter options for sold cars; every failure path returns a default
 * SoldDelFilters.
 */
internal suspend fun requestDelFilters(bookId: Long): SoldDelFilters {
    val userId = getUserService().getUser().userId
    if (userId <= 0L || bookId <= 0L) return SoldDelFilters()
    val result = try {
        // Unlike the other requests, the body is built by hand with a fixed sale status, not from
        // the current params.
        getHttpManager().post(
            "bill/get/delFilters",
            mapOf(
                "userId" to userId,
                "bookId" to bookId,
                "saleStatus" to "已售",
            )
        )
    } catch (e: Exception) {
        logger.error("[CommonSoldFilter] requestDelFilters error", e.message)
        return SoldDelFilters()
    }
    return try {
        result.mapValue("data")?.toSoldDelFilters() ?: SoldDelFilters()
    } catch (e: Exception) {
        logger.error("[CommonSoldFilter] requestDelFilters error", e.message)
        SoldDelFilters()
    }
}

/**
 * Loan options follow the current filter params; the data field is read directly as a string list.
 */
internal suspend fun requestSoldLoans(bookId: Long, params: SoldFilterParams): List<String> {
    val userId = getUserService().getUser().userId
    if (userId <= 0L || bookId <= 0L) return emptyList()
    val result = try {
        getHttpManager().post(
            "bill/get/sold/loans?",
            params.toRequestBody(userId, bookId, 1, 1),
        )
    } catch (e: Exception) {
        logger.error("[CommonSoldFilter] requestSoldLoans error", e.message)
        return emptyList()
    }
    return try {
        result["data"].asStringList()
    } catch (e: Exception) {
        logger.error("[CommonSoldFilter] requestSoldLoans error", e.message)
        emptyList()
    }
}

/**
 * Hechè person options are requested with 1 and 20 as the extra arguments, so at most what the
 * server returns for those values is listed.
 */
internal suspend fun requestSoldHechePersonList(bookId: Long, params: SoldFilterParams): List<SoldHechePersonRef> {
    val userId = getUserService().getUser().userId
    if (userId <= 0L || bookId <= 0L) return emptyList()
    val result = try {
        getHttpManager().post(
            "bill/get/sold/hechePersons",
            params.toRequestBody(userId, bookId, 1, 20)
        )
    } catch (e: Exception) {
        logger.error("[CommonSoldFilter] requestSoldHechePersonList error", e.message)
        return emptyList()
    }
    return try {
        (result.mapValue("data")?.listValue("list") ?: emptyList()).map { it.toSoldHechePersonRef() }
    } catch (e: Exception) {
        logger.error("[CommonSoldFilter] requestSoldHechePersonList error", e.message)
        emptyList()
    }
}

/**
 * A non-positive bookId falls back to the current book; if that is also not positive the answer is
 * false without a lookup.
 */
internal suspend fun canModifyAllProfit(bookId: Long): Boolean {
    val currentBookId = bookId.takeIf { it > 0L } ?: getBookManagerService().getCurrentBookId()
    if (currentBookId <= 0L) return false
    return try {
        // An unknown book gives an empty role, and the trimmed role must exactly match one of the
        // two labels for true.
        val role = getBookService().getBookById(currentBookId)?.bookRole.orEmpty().trim()
        role == "管理员" || role == "合伙人"
    } catch (e: Exception) {
        logger.error("[CommonSoldFilter] canModifyAllProfit error", e.message)
        false
    }
}

/**
 * Sends the bulk profit change for the current filter params and reports success as a boolean.
 */
internal suspend fun modifyProfit(
    bookId: Long,
    params: SoldFilterParams,
): Boolean {
    val userId = getUserService().getUser().userId
    if (userId <= 0L || bookId <= 0L) return false
    val result = try {
        getHttpManager().post(
            "bill/modify/profit?",
            params.toRequestBody(userId, bookId, 1, 20),
        )
    } catch (e: Exception) {
        logger.error("[CommonSoldFilter] modifyProfit error", e.message)
        return false
    }
    return try {
        // Only a response code of exactly 200 counts as success; any other code or an error
        // reading it gives false.
        result.responseCode() == 200
    } catch (e: Exception) {
        logger.error("[CommonSoldFilter] modifyProfit error", e.message)
        false
    }
}
