/*
 * Shows the balances of one assisted-check type's items for a period handed in through params, and
 * opens an item's subject details when it is tapped. A LaunchedEffect copies the type, dates and
 * keyword into remembered states and calls loadList, which posts them to the balance query on the
 * IO dispatcher. loadList writes its results back into those same state objects. Response rows
 * become AssistcheckBalanceItem through toAssistcheckBalanceItem and then ItemBalanceData for
 * ItemBalance, so the three field lists must stay in the same order.
 */
package cn.valrorio.finance.pages.bookset.stat.assistcheck.components.balance

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.colorResource
import cn.valrorio.common.services.booksetManagerService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import cn.valrorio.finance.R
import cn.valrorio.finance.pages.bookset.stat.assistcheck.components.itembalance.ItemBalance
import cn.valrorio.finance.pages.bookset.stat.assistcheck.components.itembalance.ItemBalanceData
import cn.valrorio.finance.pages.bookset.stat.components.BooksetStatEmptyState
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Route passed to onNavigate when an item row is tapped.
 */
private const val ROUTE_AC_SUBJECT = "pages/bookset/stat/assistcheck/acsubject"

/**
 * The balance tab of one assisted-check type: the period and keyword come from the host page,
 * which hides its own filters; tapping an item opens its subject details for the same period.
 */
@Composable
fun AssistcheckBalance(
    params: Map<String, Any?> = emptyMap(),
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    val logger = remember { Logger("AssistcheckBalance") }
    // Read once and kept by remember, so a user change after the first composition is not seen
    // here.
    val userId = remember { userService.getRuntimeUserId() }
    // A reported width of 0 or less falls back to 375.
    val screenWidthVp = LocalConfiguration.current.screenWidthDp.toFloat().takeIf { it > 0f } ?: 375f
    // Only a starting value; loadList reads the service again whenever this holds 0 or less.
    val bsId = remember { mutableLongStateOf(booksetManagerService.getCurrentBsId()) }
    // True only while a request started by loadList is in flight; the empty state receives it.
    val isLoading = remember { mutableStateOf(false) }
    val balances = remember { mutableStateOf<List<AssistcheckBalanceItem>>(emptyList()) }
    // Kept untyped and passed on unchanged to both the query and the subject route.
    val typeId = remember { mutableStateOf<Any?>(null) }
    val sdate = remember { mutableStateOf("") }
    val edate = remember { mutableStateOf("") }
    val keyword = remember { mutableStateOf("") }

    // A new period, keyword or search version from the host page reloads the list.
    LaunchedEffect(params["typeId"], params["sdate"], params["edate"], params["keyword"], params["searchVersion"]) {
        // These writes run before loadList, which reads the states rather than params.
        typeId.value = params["typeId"]
        // A missing value becomes an empty string, and a non-string value is sent as its toString
        // form.
        sdate.value = params["sdate"]?.toString().orEmpty()
        edate.value = params["edate"]?.toString().orEmpty()
        keyword.value = params["keyword"]?.toString().orEmpty()
        // false skips the global loading overlay, so only isLoading and the empty state reflect
        // progress.
        loadList(userId, logger, bsId, isLoading, balances, typeId, sdate, edate, keyword, false)
    }

    if (balances.value.isEmpty()) {
        BooksetStatEmptyState(isLoading = isLoading.value)
    } else {
        LazyColumn(Modifier.fillMaxSize().background(colorResource(R.color.color_F0F0F0))) {
            // Missing or unparsable ids all become 0, so the index is appended to keep keys
            // unique: two id-0 rows get "0_0" and "0_1".
            itemsIndexed(balances.value, key = { index, item -> "${item.id}_$index" }) { _, item ->
                ItemBalance(item.toItemBalanceData(), screenWidthVp = screenWidthVp) {
                    // Reads the states at tap time, so the subject page gets the period last
                    // copied from params.
                    onNavigate(
                        ROUTE_AC_SUBJECT,
                        mapOf(
                            "typeId" to typeId.value,
                            "itemId" to item.id,
                            "itemName" to item.name,
                            "sdate" to sdate.value,
                            "edate" to edate.value
                        )
                    )
                }
            }
        }
    }
}

/**
 * Queries the balances of the type's items for the period. Without a user or bookset nothing is
 * sent; a failed request keeps the rows already shown.
 */
internal suspend fun loadList(
    userId: Long,
    logger: Logger,
    bsId: MutableLongState,
    isLoading: MutableState<Boolean>,
    balances: MutableState<List<AssistcheckBalanceItem>>,
    typeId: MutableState<Any?>,
    sdate: MutableState<String>,
    edate: MutableState<String>,
    keyword: MutableState<String>,
    showLoading: Boolean,
) {
    // Retries the current bookset when the remembered id is not positive.
    if (bsId.longValue <= 0L) bsId.longValue = booksetManagerService.getCurrentBsId()
    // Returns before isLoading is set, so the rows stay as they are and no toast appears.
    if (userId <= 0L || bsId.longValue <= 0L) return
    isLoading.value = true
    if (showLoading) Uni.showLoading()
    try {
        // Only the request runs on IO; the state writes below happen back on the caller's context.
        val response = withContext(Dispatchers.IO) {
            httpManager.post<Map<String, Any?>>(
                "finance/stat/assistcheck/balance/query",
                mapOf(
                    "uid" to userId,
                    "bsId" to bsId.longValue,
                    "typeId" to typeId.value,
                    "sdate" to sdate.value,
                    "edate" to edate.value,
                    "keyword" to keyword.value
                )
            )
        }
        // Going through Double accepts 200, "200" and 200.0 alike; "status" is used only when
        // "code" is missing or unparsable.
        val code = response["code"]?.toString()?.toDoubleOrNull()?.toInt()
            ?: response["status"]?.toString()?.toDoubleOrNull()?.toInt()
        if (code == 200) {
            // A missing "data" or "balances", or one of the wrong type, yields an empty list that
            // clears the rows shown.
            val rows = ((response["data"] as? Map<*, *>)?.get("balances") as? List<*>).orEmpty()
            // Entries that are not maps are dropped rather than failing the load.
            balances.value = rows.mapNotNull { (it as? Map<*, *>)?.toAssistcheckBalanceItem() }
        } else {
            Uni.showToast(response["msg"]?.toString()?.takeIf { it.isNotBlank() } ?: "加载失败")
        }
    } catch (e: CancellationException) {
        // Rethrown so that a cancelled LaunchedEffect (keys changed) is not reported as a network
        // error; finally still runs.
        throw e
    } catch (e: Exception) {
        // Falls back to the exception itself when it has no message.
        logger.error("[AssistcheckBalance] getList failed", e.message ?: e)
        Uni.showToast("网络异常，请稍后再试")
    } finally {
        // Runs on success, server error, failure and cancellation alike once loading has been set.
        isLoading.value = false
        // Hidden only when this call showed it, keeping show and hide paired.
        if (showLoading) Uni.hideLoading()
    }
}

/**
 * Parsing through Double turns "12.0" into 12 and a missing id into 0; other fields are passed on
 * as returned, with "" when absent.
 */
private fun Map<*, *>.toAssistcheckBalanceItem(): AssistcheckBalanceItem = AssistcheckBalanceItem(
    id = get("id")?.toString()?.toDoubleOrNull()?.toLong() ?: 0L,
    num = get("num") ?: "",
    name = get("name")?.toString().orEmpty(),
    sjie = get("sjie") ?: "",
    sdai = get("sdai") ?: "",
    cjie = get("cjie") ?: "",
    cdai = get("cdai") ?: "",
    ejie = get("ejie") ?: "",
    edai = get("edai") ?: "",
)

/**
 * Positional, so the order must match ItemBalanceData's constructor parameters.
 */
private fun AssistcheckBalanceItem.toItemBalanceData(): ItemBalanceData =
    ItemBalanceData(id, num, name, sjie, sdai, cjie, cdai, ejie, edai)
