/*
 * Loads balance-sheet rows for the active book set from the finance stat endpoint and writes them
 * into Compose state holders. Thin accessor functions wrap each state read and write. loadList
 * resolves the book set id, either from state or through ensureContext, and clears the list
 * without any request when the user or book set id is not positive. Otherwise it posts the query
 * built from balanceParam on the IO dispatcher. On a 200 response it replaces the balance rows and
 * subject options, then hands the whole page state to savePageState, which stores a
 * BalancePageSnapshot in BalancePageStateCache.
 */
package cn.valrorio.finance.pages.bookset.stat.balance

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.services.getBooksetManagerService
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.getHttpManager
import cn.valrorio.core.utils.Logger
import cn.valrorio.finance.pages.bookset.stat.balance.components.item.BalanceItemData
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private fun selectedCodesOf(state: MutableState<List<String>>): List<String> = state.value

internal fun balanceParamOf(state: MutableState<BalanceParam>): BalanceParam = state.value

private fun subjectOptionsOf(state: MutableState<List<SubjectOption>>): List<SubjectOption> = state.value

private fun selectedItemsOf(state: MutableState<List<SelectedItem>>): List<SelectedItem> = state.value

private fun balanceItemsOf(state: MutableState<List<BalanceItemData>>): List<BalanceItemData> = state.value

private fun loadingOf(state: MutableState<Boolean>): Boolean = state.value

internal fun setLoading(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun refreshingOf(state: MutableState<Boolean>): Boolean = state.value

internal fun setRefreshing(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun keywordOf(state: MutableState<String>): String = state.value

/**
 * Reads longValue, so the id stays a primitive Long rather than going through the boxed value
 * property.
 */
private fun bookSetIdOf(state: MutableLongState): Long = state.longValue

internal fun savePageState(
    bookSetIdState: MutableLongState,
    selectedCodes: MutableState<List<String>>,
    balanceParam: MutableState<BalanceParam>,
    subjectOptions: MutableState<List<SubjectOption>>,
    selectedItems: MutableState<List<SelectedItem>>,
    balanceItems: MutableState<List<BalanceItemData>>
) {
    val bookSetId = bookSetIdOf(bookSetIdState)
    // A non-positive id means no book set is known, so nothing is cached under an id of 0 or
    // below.
    if (bookSetId <= 0) return

    // The snapshot stores selectedCodes under dates, and each other state under its own field.
    BalancePageStateCache.save(
        BalancePageSnapshot(
            bsId = bookSetId,
            dates = selectedCodesOf(selectedCodes),
            balanceParam = balanceParamOf(balanceParam),
            subjectItems = subjectOptionsOf(subjectOptions),
            selectedList = selectedItemsOf(selectedItems),
            balances = balanceItemsOf(balanceItems),
        )
    )
}

// Uses the current book set, falling back to the last stored id (0 if it cannot be read).
internal suspend fun ensureContext(bookSetIdState: MutableLongState): Long {
    // A positive id from the manager wins and is written back into state, so later loadList calls
    // skip this lookup.
    val currentBsId = getBooksetManagerService().getCurrentBsId()
    if (currentBsId > 0) {
        setBookSetId(bookSetIdState, currentBsId)
        return currentBsId
    }

    // Any failure while reading storage becomes 0. That 0 is still written to state, so loadList
    // then treats the book set as invalid.
    val storedId = runCatching {
        StorageUtil.getInstance()
            .getSync("lastBooksetId", 0L)
            .asLong()
    }.getOrDefault(0L)
    setBookSetId(bookSetIdState, storedId)
    return storedId
}

/**
 * 查询余额表数据并更新页面状态；用户或账套无效时清空列表。
 */
suspend fun loadList(
    userId: Long,
    logger: Logger,
    bookSetIdState: MutableLongState,
    loading: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    balanceItems: MutableState<List<BalanceItemData>>,
    balanceParam: MutableState<BalanceParam>,
    subjectOptions: MutableState<List<SubjectOption>>,
    selectedCodes: MutableState<List<String>>,
    selectedItems: MutableState<List<SelectedItem>>,
    showLoading: Boolean,
) {
    // The id already in state is reused when positive; ensureContext runs only when state holds 0
    // or less.
    val bookSetId = run {
        val current = bookSetIdOf(bookSetIdState)
        if (current > 0L) current else ensureContext(bookSetIdState)
    }
    // With no valid user or book set, the flags are reset and the list is emptied silently, with
    // no request and no toast.
    if (userId <= 0 || bookSetId <= 0) {
        setLoading(loading, false)
        setRefreshing(refreshing, false)
        setBalanceItems(balanceItems, emptyList())
        return
    }

    // The global overlay is optional, but the loading flag is always set so the page can reflect
    // the in-flight request.
    if (showLoading) Uni.showLoading()
    setLoading(loading, true)
    try {
        // Query parameters are read from balanceParam when the request is built, so later edits do
        // not affect this call.
        val response = withContext(Dispatchers.IO) {
            getHttpManager().post<Map<String, Any?>>(
                "finance/stat/balance/query",
                mapOf(
                    "uid" to userId,
                    "bsId" to bookSetId,
                    "sdate" to balanceParamOf(balanceParam).sdate,
                    "edate" to balanceParamOf(balanceParam).edate,
                    "code" to balanceParamOf(balanceParam).subject.code,
                    "keyword" to balanceParamOf(balanceParam).keyword,
                ),
            )
        }

        // Only code 200 changes the lists; any other code keeps the previous rows and shows msg,
        // or "加载失败" by default.
        if (response.responseCode() == 200) {
            // Entries that are not maps, or whose conversion yields null, are dropped by
            // mapNotNull.
            setBalanceItems(balanceItems, response["data"].asMap()?.get("balances").asList()
                .mapNotNull { it.asMap()?.toBalanceItemData() })
            setSubjectOptions(subjectOptions, response["data"].asMap()?.get("items").asList()
                .mapNotNull { it.asMap()?.toSubjectOption() })
            // The snapshot is taken after both lists are replaced, so the cache matches this
            // response.
            savePageState(
                bookSetIdState = bookSetIdState,
                selectedCodes = selectedCodes,
                balanceParam = balanceParam,
                subjectOptions = subjectOptions,
                selectedItems = selectedItems,
                balanceItems = balanceItems,
            )
        } else {
            Uni.showToast(response["msg"].asString("加载失败"))
        }
    } catch (error: CancellationException) {
        // Rethrown so coroutine cancellation propagates instead of falling into the Exception
        // branch and showing a network-error toast.
        throw error
    } catch (error: Exception) {
        // Logs the exception itself when it has no message.
        logger.error("[StatBalance] getList failed", error.message ?: error)
        Uni.showToast("网络异常，请稍后再试")
    } finally {
        // Runs after success, error and cancellation alike, so the overlay and both flags never
        // stay on.
        if (showLoading) Uni.hideLoading()
        setLoading(loading, false)
        setRefreshing(refreshing, false)
    }
}

// Plain reads and writes of the page state that the handlers above go through.
private fun <T> setBalanceItems(state: androidx.compose.runtime.MutableState<T>, value: T) {
    state.value = value
}

/**
 * Works with MutableLongState because that type is also a MutableState<Long>.
 */
private fun <T> setBookSetId(state: androidx.compose.runtime.MutableState<T>, value: T) {
    state.value = value
}

private fun <T> setSubjectOptions(state: androidx.compose.runtime.MutableState<T>, value: T) {
    state.value = value
}
