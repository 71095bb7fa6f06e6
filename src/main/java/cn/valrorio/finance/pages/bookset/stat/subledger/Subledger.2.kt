package cn.valrorio.finance.pages.bookset.stat.subledger

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.services.booksetManagerService
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import cn.valrorio.finance.pages.bookset.stat.subledger.components.item.SubledgerItemData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private fun readParam(state: MutableState<SubledgerParam>): SubledgerParam = state.value

private fun readItems(state: MutableState<List<SubledgerItemData>>): List<SubledgerItemData> = state.value

private fun readNames(state: MutableState<List<String>>): List<String> = state.value

private fun readLoading(state: MutableState<Boolean>): Boolean = state.value

private fun writeLoading(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readBusy(state: MutableState<Boolean>): Boolean = state.value

private fun writeBusy(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readText(state: MutableState<String>): String = state.value

private fun readBsId(state: MutableLongState): Long = state.longValue

private fun savePageState(
    bsIdState: MutableLongState,
    paramState: MutableState<SubledgerParam>,
    itemsState: MutableState<List<SubledgerItemData>>,
    keywordsState: MutableState<List<String>>
) {
    val bsId = readBsId(bsIdState)
    // A non-positive id means no bookset, so nothing is cached under it.
    if (bsId <= 0L) return
    SubledgerPageStateCache.save(
        SubledgerPageSnapshot(
            bsId,
            readParam(paramState),
            readItems(itemsState),
            readNames(keywordsState)
        )
    )
}

// Uses the active bookset, or falls back to the last stored bookset id.
private suspend fun ensureContext(bsIdState: MutableLongState): Long {
    val mgr = booksetManagerService
    val currentBsId = mgr.getCurrentBsId()
    if (currentBsId > 0L) {
        writeBsId(bsIdState, currentBsId)
        return currentBsId
    }
    // A failed storage read gives 0, which loadList treats as no bookset.
    val storedBsId = runCatching {
        StorageUtil.getInstance().getSync("lastBooksetId", 0L).asLong()
    }.getOrDefault(0L)
    writeBsId(bsIdState, storedBsId)
    return storedBsId
}

private suspend fun loadList(
    userId: Long,
    logger: Logger,
    bsIdState: MutableLongState,
    loadingState: MutableState<Boolean>,
    busyState: MutableState<Boolean>,
    itemsState: MutableState<List<SubledgerItemData>>,
    paramState: MutableState<SubledgerParam>,
    keywordsState: MutableState<List<String>>,
    showLoading: Boolean = false
) {
    // A positive id already in state skips the bookset lookup; otherwise ensureContext resolves
    // one and writes it back into state.
    val targetBsId = readBsId(bsIdState).takeIf { it > 0L } ?: ensureContext(bsIdState)
    // Without a valid user or bookset no request is sent: the list is cleared and both flags are
    // reset.
    if (userId <= 0L || targetBsId <= 0L) {
        writeLoading(loadingState, false)
        writeBusy(busyState, false)
        writeItems(itemsState, emptyList())
        return
    }

    if (showLoading) {
        Uni.showLoading()
    }

    writeLoading(loadingState, true)
    try {
        val body = withContext(Dispatchers.IO) {
            httpManager.post(
                "finance/stat/subledger/query",
                mapOf(
                    "uid" to userId,
                    "bsId" to targetBsId,
                    "sdate" to readParam(paramState).sdate,
                    "edate" to readParam(paramState).edate,
                    "keyword" to readParam(paramState).keyword
                )
            )
        }
        // On a non-200 response the previous items stay as they are; the finally block still
        // resets the flags.
        if (body.responseCode() != 200) {
            Uni.showToast(body["msg"].asString("加载失败"))
            return
        }
        val data = body["data"].asMap()
        // Entries that are not maps are dropped rather than failing the whole list.
        val next = data?.get("subledgers").asList().mapNotNull { it.asMap()?.toSubledgerItemData() }
        writeItems(itemsState, next)
        // A snapshot is saved only after a successful load, so it always matches what was fetched.
        savePageState(bsIdState, paramState, itemsState, keywordsState)
    } catch (e: Exception) {
        logger.error("[StatSubledger] getList failed", e.message ?: e)
        Uni.showToast("网络异常，请稍后再试")
    } finally {
        // Hidden only when shown above, keeping the indicator calls paired.
        if (showLoading) {
            Uni.hideLoading()
        }
        writeLoading(loadingState, false)
        writeBusy(busyState, false)
    }
}

private fun emptyCallback() = Unit

private fun ignoreChange(@Suppress("UNUSED_PARAMETER") value: String, @Suppress("UNUSED_PARAMETER") map: Map<String, Any>) = Unit
