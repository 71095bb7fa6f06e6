package cn.valrorio.finance.pages.bookset.stat.assistcheck.components.subject

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.services.booksetManagerService
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private const val TAG = "AssistcheckSubject"
fun noopAction() { }

fun noopRouteAction(action: String, params: Map<*, *>) { Unit }

// True once the list has scrolled past its first item or by at least 50px.
fun isListScrolled(state: LazyListState) =
    state.firstVisibleItemIndex > 0 || state.firstVisibleItemScrollOffset >= 50

/**
 * Each value defaults to its current state, so callers pass only the values they want to override.
 */
private fun assistcheckSubjectSaveTabState(
    bsIdState: MutableLongState,
    subjectTypeState: MutableState<Any?>,
    queryParamState: MutableState<SubjectQueryParam>,
    pageInfoState: MutableState<SubjectPageInfo>,
    listState: MutableState<List<SubjectRow>>,
    typeListState: MutableState<List<SubjectCategoryItem>>,
    itemListState: MutableState<List<String>>,
    bsId: Long = bsIdState.longValue,
    subjectType: Any? = subjectTypeState.value,
    queryParam: SubjectQueryParam = queryParamState.value,
    pageInfo: SubjectPageInfo = pageInfoState.value,
    list: List<SubjectRow> = listState.value,
    typeList: List<SubjectCategoryItem> = typeListState.value,
    itemList: List<String> = itemListState.value
) {
    // Snapshots are only cached under a positive account-book id.
    if (bsId <= 0L) return
    SubjectTabStateCache.save(
        SubjectTabSnapshot(
            bsId = bsId,
            subjectType = subjectType.asDisplayText(),
            queryParam = queryParam,
            pageInfo = pageInfo,
            list = list,
            typeList = typeList,
            itemList = itemList
        )
    )
}

private suspend fun assistcheckSubjectEnsureContext(bsIdState: MutableLongState): Long {
    val currentBsId = booksetManagerService.currentBsId
    if (currentBsId > 0L) {
        bsIdState.longValue = currentBsId
        return currentBsId
    }

    // fallback: when global currentBsId is not set, read the last picked account-book id from storage.
    val storageBsId = runCatching {
        // A failed storage read counts as 0, which means no account-book context.
        StorageUtil.getInstance().getSync("lastBooksetId", 0L).asLong()
    }.getOrDefault(0L)

    // The state is updated even when the id is 0.
    bsIdState.longValue = storageBsId

    return storageBsId
}

private fun assistcheckSubjectUpdateList(
    pageInfoState: MutableState<SubjectPageInfo>,
    listState: MutableState<List<SubjectRow>>,
    bsIdState: MutableLongState,
    subjectTypeState: MutableState<Any?>,
    queryParamState: MutableState<SubjectQueryParam>,
    typeListState: MutableState<List<SubjectCategoryItem>>,
    itemListState: MutableState<List<String>>,
    reqType: String,
    data: Map<String, Any?>?
) {
    // Entries that are not maps are dropped rather than failing the whole page.
    val rows = data?.get("subjects").asList().mapNotNull { it.asMap()?.toSubjectRow() }
    val pageInfoMap = data?.get("pageInfo").asMap()
    // Without a pageInfo map, the page info resets but keeps the current page size, so later page
    // numbers stay consistent.
    val pageInfo = pageInfoMap?.toSubjectPageInfo() ?: SubjectPageInfo(pageSize = pageInfoState.value.pageSize)

    // Refresh and reload replace the list; any other request type merges the new rows into the
    // existing list.
    val mergedRows = when (reqType) {
        "refresh", "reload" -> rows
        else -> mergeSubjects(listState.value, rows)
    }
    listState.value = mergedRows

    pageInfoState.value = pageInfo
    assistcheckSubjectSaveTabState(
        bsIdState = bsIdState,
        subjectTypeState = subjectTypeState,
        queryParamState = queryParamState,
        pageInfoState = pageInfoState,
        listState = listState,
        typeListState = typeListState,
        itemListState = itemListState,
        pageInfo = pageInfo,
        list = listState.value
    )
}

private suspend fun assistcheckSubjectGetList(
    uid: Long,
    logger: Logger,

    bsIdState: MutableLongState,
    listState: MutableState<List<SubjectRow>>,
    pageInfoState: MutableState<SubjectPageInfo>,
    subjectTypeState: MutableState<Any?>,
    queryParamState: MutableState<SubjectQueryParam>,
    typeListState: MutableState<List<SubjectCategoryItem>>,
    itemListState: MutableState<List<String>>,
    reqType: String
): Boolean {
    // Only look up the context when the state has no positive account-book id yet.
    val bsId = bsIdState.longValue.takeIf { it > 0L } ?: assistcheckSubjectEnsureContext(bsIdState)
    // Without a positive user id and account-book id, no request is sent.
    if (uid <= 0L || bsId <= 0L) return false

    // Refresh and reload always ask for page 1; other request types derive the next page from how
    // many rows are already loaded and the current page size.
    val pageNum = when (reqType) {
        "refresh", "reload" -> 1
        else -> listState.value.size.floorPage(pageInfoState.value.pageSize) + 1
    }

    // The page number is stored before the request, so it stays set even when the request fails.
    pageInfoState.value = pageInfoState.value.copy(pageNum = pageNum)
    try {
        val res = withContext(Dispatchers.IO) {
            httpManager.post(
                "finance/stat/assistcheck/subject/query",
                mapOf(
                    "uid" to uid,
                    "bsId" to bsId,
                    "typeId" to subjectTypeState.value,
                    "itemId" to queryParamState.value.itemId,
                    "keyword" to queryParamState.value.keyword,
                    "sdate" to queryParamState.value.sdate,
                    "edate" to queryParamState.value.edate,
                    "pageNum" to pageNum,
                    "pageSize" to pageInfoState.value.pageSize
                )
            )
        }
        // On a non-200 response, the list and cache stay unchanged.
        if (res.responseCode() != 200) return false

        assistcheckSubjectUpdateList(
            pageInfoState = pageInfoState,
            listState = listState,
            bsIdState = bsIdState,
            subjectTypeState = subjectTypeState,
            queryParamState = queryParamState,
            typeListState = typeListState,
            itemListState = itemListState,
            reqType = reqType,
            data = res["data"].asMap()
        )
        return true
    } catch (e: Exception) {
        logger.error("[$TAG] getList failed", e.message ?: e)
    }
    return false
}
