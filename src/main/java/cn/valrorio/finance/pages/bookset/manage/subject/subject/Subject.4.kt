package cn.valrorio.finance.pages.bookset.manage.subject.subject

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import cn.valrorio.common.services.booksetManagerService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import cn.valrorio.finance.R
import cn.valrorio.finance.pages.bookset.manage.subject.subject.components.tree.SubjectTreeNode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Opens the add page for a new top-level subject with a suggested next code and an empty parent
 * node.
 */
private fun onAddRootSubject(
    onNavigate: (String, Map<String, Any?>) -> Unit,
    actionState: MutableIntState,
    tabItems: MutableState<List<SubjectTabItem>>,
    tabIndex: MutableIntState,
    levelIds: MutableState<List<Int>>,
    subjectsFlat: MutableState<List<SubjectTreeNode>>,
    searchText: MutableState<String>,
    bsId: MutableLongState
) {
    // The add action is only available when the action state equals 1; any other value ignores the
    // tap.
    if (subjectPageLambda10(actionState) != 1) {
        return
    }
    val type = subjectPageGetCurrentTabType(tabItems, tabIndex)
    // Code length for the new root: second entry minus one when positive, otherwise 1
    val targetLevelId = subjectPageLambda13(levelIds).getOrNull(1)
    // With a second entry of 4 the default root length is 3; an absent, zero or negative entry
    // gives 1.
    val defaultLevel = targetLevelId
        ?.takeIf { it > 0 }
        ?.minus(1)
        ?: 1
    // Only roots visible under the current tab and search text count when computing the next code.
    val allRoots = subjectPageGetCurrentFlatList(tabItems, tabIndex, subjectsFlat, searchText)
        .filter { it.parent.isBlank() }
    val nextCode = makeNextCode(
        allRoots.sortedWith(subjectCodeComparator()),
        defaultLevel
    )
    val newNode = SubjectTreeNode(
        bsId = subjectPageLambda7(bsId),
        type = type
    )
    // The route receives the full unfiltered flat list, not the tab- and search-filtered one used
    // for the next code.
    val listData = subjectPageLambda25(subjectsFlat).map { it.toRouteMap() }
    onNavigate(
        "pages/bookset/manage/subject/add/add",
        mapOf(
            "event" to "subject.type",
            "list" to listData,
            "item" to mapOf(
                "isAdd" to true,
                "isDel" to false,
                "parent" to newNode.toRouteMap(),
                "level" to 0,
                "used" to false,
                "acUsed" to false,
                "next" to nextCode
            )
        )
    )
}

/**
 * Checks on the IO dispatcher whether the subject is in use, then opens the edit page with flags
 * for deletion and usage.
 */
private fun onSubjectClick(
    scope: CoroutineScope,
    userId: Long,
    onNavigate: (String, Map<String, Any?>) -> Unit,
    logger: Logger,
    bsId: MutableLongState,
    subjectsFlat: MutableState<List<SubjectTreeNode>>,
    clickedNode: SubjectTreeNode
) {
    scope.launch {
        // Fall back to the service's current bookset when none is stored yet
        val bid = subjectPageLambda7(bsId).takeIf { it > 0L }
            ?: booksetManagerService.currentBsId
        subjectPageLambda8(bsId, bid)
        // The id is written back before validation, so a non-positive fallback is stored too and
        // the toast path still runs.
        if (userId <= 0L || bid <= 0L) {
            Uni.showToast("网络异常，请稍后再试")
            return@launch
        }
        try {
            Uni.showLoading()
            val resp: Map<String, Any?> = withContext(Dispatchers.IO) {
                booksetManagerService.getSubjectUsed(userId, bid, clickedNode)
            }
            // Any code other than 200 shows the server message, or a generic failure text when
            // none is present.
            if (resp.responseCode() == 200) {
                val data = resp["data"].asMap()
                val flat = subjectPageLambda25(subjectsFlat)
                // A root node finds no parent here, so an empty string is passed as its parent.
                val parentNode = flat.firstOrNull { it.code == clickedNode.parent }
                onNavigate(
                    "pages/bookset/manage/subject/edit/edit",
                    mapOf(
                        "event" to "subject.type",
                        "list" to subjectPageLambda25(subjectsFlat).map { it.toRouteMap() },
                        "item" to mapOf(
                            "isAdd" to false,
                            "isDel" to clickedNode.canDeleteIn(flat),
                            "parent" to (parentNode?.toRouteMap() ?: ""),
                            "subject" to clickedNode.toRouteMap(),
                            "level" to clickedNode.levelIn(flat, isAdd = false),
                            "used" to data?.get("used").asBoolean(false),
                            "acUsed" to data?.get("acUsed").asBoolean(false)
                        )
                    )
                )
            } else {
                Uni.showToast(resp["msg"].asString("加载失败"))
            }
        } catch (err: Exception) {
            logger.error("[BooksetSubject] open subject failed", err.message ?: "")
            Uni.showToast("网络异常，请稍后再试")
        } finally {
            // Runs on success, failure and exception alike, so every showLoading above is paired
            // with a hide.
            Uni.hideLoading()
        }
    }
}

private fun subjectPageLambda61Lambda60(
    scope: CoroutineScope,
    state: State<suspend () -> Unit>,
    effectScope: DisposableEffectScope
): DisposableEffectResult {
    // Both events trigger the same reload held in state, read at event time so the latest lambda
    // is used.
    val typeToken = EventUtil.on("subject.type") { _ ->
        scope.launch {
            state.value()
        }
    }
    val editToken = EventUtil.on("subject.edittype") { _ ->
        scope.launch {
            state.value()
        }
    }
    // Drop both event subscriptions when the effect leaves the composition
    return effectScope.onDispose {
        EventUtil.off(typeToken)
        EventUtil.off(editToken)
    }
}

private fun subjectPageLambda63Lambda62(state: MutableState<String>, text: String) {
    subjectPageLambda23(state, text)
}

@Composable
fun ColumnScope.subjectPageLambda70(
    state: PagerState,
    scope: CoroutineScope,
    logger: Logger,
    onNavigate: (String, Map<String, Any?>) -> Unit,
    tabItems: MutableState<List<SubjectTabItem>>,
    expandedCodes: MutableState<Set<String>>,
    bsId: MutableLongState,
    subjectsFlat: MutableState<List<SubjectTreeNode>>,
    searchText: MutableState<String>,
    userId: Long,
    selectedId: MutableLongState,
    levelIds: MutableState<List<Int>>,
    subjectsTree: MutableState<List<SubjectTreeNode>>
) {
    // Each page is one subject tab; the pager takes the remaining column height.
    HorizontalPager(
        state = state,
        modifier = Modifier
            .weight(1f)
            .fillMaxWidth()
            .background(colorResource(R.color.color_F0F0F0))
    ) { page ->
        subjectPageLambda70Lambda69(
            scope, logger,
            onNavigate, tabItems,
            expandedCodes, bsId,
            subjectsFlat, searchText,
            userId, selectedId,
            levelIds, subjectsTree,
            this, page
        )
    }
}
