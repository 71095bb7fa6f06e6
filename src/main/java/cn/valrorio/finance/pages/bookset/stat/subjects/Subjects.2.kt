package cn.valrorio.finance.pages.bookset.stat.subjects

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.services.booksetManagerService
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.database.dbManager
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private fun readPageIndex(state: MutableIntState): Int {
    return state.intValue
}

private fun readTabItems(state: MutableState<List<SubjectTabItem>>): List<SubjectTabItem> {
    return state.value
}

private fun readStringList(state: MutableState<List<String>>): List<String> {
    return state.value
}

private fun readParam(state: MutableState<SubjectParam>): SubjectParam {
    return state.value
}

private fun readString(state: MutableState<String>): String {
    return state.value
}

private fun readLoadToken(state: MutableIntState): Int {
    return state.intValue
}

private fun readFlag(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readLongState(state: MutableLongState): Long {
    return state.longValue
}

fun tabCount(tabsState: MutableState<List<SubjectTabItem>>): Int {
    return readTabItems(tabsState).size
}

fun doNothing() {
    // No-op callback.
}

fun ignoreResult(type: String, payload: Map<*, *>) {
    // No-op callback; both arguments are ignored.
}

private fun savePageState(
    bsIdState: MutableLongState,
    pageIndexState: MutableIntState,
    tabsState: MutableState<List<SubjectTabItem>>,
    datesState: MutableState<List<String>>,
    paramState: MutableState<SubjectParam>,
) {
    // A snapshot is only cached for a positive bookset id. Without one it is skipped, so no entry
    // is ever keyed by 0.
    val bsId = readLongState(bsIdState).takeIf { it > 0L } ?: return
    SubjectsPageStateCache.save(
        SubjectsPageSnapshot(
            bsId = bsId,
            pageIndex = readPageIndex(pageIndexState),
            tabs = readTabItems(tabsState),
            dates = readStringList(datesState),
            param = readParam(paramState),
        ),
    )
}

/**
 * Resolves the bookset id from the service first, then from storage. It always writes the result
 * into bsIdState, even when that result is 0.
 */
private suspend fun ensureContext(bsIdState: MutableLongState): Long {
    val manager = booksetManagerService
    val contextBsId = manager.getCurrentBsId()
    if (contextBsId > 0) {
        setLongState(bsIdState, contextBsId)
        return contextBsId
    }

    // Fall back to the last bookset id kept in storage.
    val storedBsId = runCatching {
        StorageUtil.getInstance().getSync("lastBooksetId", 0L).asLong()
    }.getOrDefault(0L)
    setLongState(bsIdState, storedBsId)
    return storedBsId
}

private suspend fun loadBooksetRule(
    logger: Logger,
    bsIdState: MutableLongState,
    userId: Long,
): Int {
    // A stored id is reused only when it is positive. Otherwise the id is resolved again.
    val targetBsId = readLongState(bsIdState)
        .takeIf { it > 0L } ?: ensureContext(bsIdState)
    if (targetBsId <= 0L) return 0

    val cachedConfig = booksetManagerService.getBookset()
    // A rule of 0 counts as not loaded. The cached config is used only for the same bookset with a
    // non-zero rule.
    if (cachedConfig.bsId == targetBsId && cachedConfig.rule != 0) {
        return cachedConfig.rule
    }

    return try {
        val entities = withContext(Dispatchers.IO) {
            dbManager.listBooksetEntities()
        }
        // The entity belonging to this user is preferred. With userId <= 0 any owner matches. If
        // no entity matches the user, the first entity with the bookset id is used.
        val target = entities.firstOrNull {
            it.bsId == targetBsId && (userId <= 0L || it.userId == userId)
        } ?: entities.firstOrNull { it.bsId == targetBsId }
        target?.jsonData.parseRule()
    } catch (e: Exception) {
        logger.error("[StatSubjects] load bookset rule failed", e.message ?: e)
        0
    }
}

private fun requestLoad(
    tabsState: MutableState<List<SubjectTabItem>>,
    reloadState: MutableState<Boolean>,
    loadTokenState: MutableIntState,
    reload: Boolean,
) {
    // With no tabs, nothing is requested, and the flag and token stay unchanged.
    if (readTabItems(tabsState).isEmpty()) return
    setFlag(reloadState, reload)
    // Each request raises the token by one, so two requests in a row still give distinct values.
    setIntState(loadTokenState, readLoadToken(loadTokenState) + 1)
}

private suspend fun loadDates(
    userId: Long,
    logger: Logger,
    bsIdState: MutableLongState,
    datesState: MutableState<List<String>>,
    pageIndexState: MutableIntState,
    tabsState: MutableState<List<SubjectTabItem>>,
    paramState: MutableState<SubjectParam>,
    reloadState: MutableState<Boolean>,
    loadTokenState: MutableIntState,
    onDatesLoaded: ((List<String>) -> Unit)?,
) {
    val targetBsId = readLongState(bsIdState)
        .takeIf { it > 0L } ?: ensureContext(bsIdState)
    // Both a user and a bookset id are required. Otherwise nothing is fetched and the dates stay
    // as they were.
    if (userId <= 0L || targetBsId <= 0L) return

    try {
        val response = withContext(Dispatchers.IO) {
            httpManager.post(
                "finance/voucher/date/get",
                mapOf("uid" to userId, "bsId" to targetBsId),
            )
        }
        // On a non-200 code the server's message is shown, or a default text, and the dates are
        // kept.
        if (response.responseCode() != 200) {
            Uni.showToast(response["msg"].asString("加载失败"))
            return
        }

        val data = response["data"].asMap()
        val dates = data?.get("dates").asStringList()
        // The dates are stored before the callback and the snapshot, so both see the new list.
        setStringList(datesState, dates)
        onDatesLoaded?.invoke(dates)

        savePageState(bsIdState, pageIndexState, tabsState, datesState, paramState)
        // The load runs only after the dates and snapshot are updated, and it is never a forced
        // reload.
        requestLoad(tabsState, reloadState, loadTokenState, reload = false)
    } catch (e: Exception) {
        logger.error("[StatSubjects] getDate failed", e.message ?: e)
        Uni.showToast("网络异常，请稍后再试")
    }
}
