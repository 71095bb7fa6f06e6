/*
 * Renders one row of an indexed lazy list. It looks up the DailyItemData at the given index, shows
 * it with DailyItem, and gives the row an ItemClickAction click handler built from that data and
 * the shared search state. The Compose dirty flags decide whether the row body runs or the
 * previous output is reused. The click handler lives in a remembered slot and is rebuilt only when
 * one of its compared inputs changes. The replace group and the source-information markers must
 * stay paired around the body.
 */
package cn.valrorio.book.pages.book.daily.search

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import cn.valrorio.book.R
import cn.valrorio.book.pages.home.components.DailyItem
import cn.valrorio.book.services.DailyStatisticsData
import cn.valrorio.common.models.DailyFilterParams
import cn.valrorio.common.models.DailyItemData
import kotlinx.coroutines.CoroutineScope

private class IndexedItemContent(
    private val items: List<DailyItemData>,
    private val returnStateKey: String,
    private val backupParams: DailyFilterParams,
    private val listState: LazyListState,
    private val latestOnNavigate: State<(String, Map<String, Any?>) -> Unit>,
    private val scope: CoroutineScope,
    private val currentBookId: MutableState<Long?>,
    private val queryParams: MutableState<DailyFilterParams>,
    private val searchText: MutableState<String>,
    private val selectedList: MutableState<List<SearchDailySelectedTag>>,
    private val statisticsData: MutableState<DailyStatisticsData?>,
    private val billList: MutableState<List<DailyItemData>>,
    private val lastPage: MutableState<Boolean>,
    private val pageNum: MutableIntState,
    private val noMoreInDate: MutableState<Boolean>,
    private val childNavigationPending: MutableState<Boolean>,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(
        it: LazyItemScope,
        index: Int,
        composer: Composer,
        dirty: Int,
    ) {
        sourceInformation(composer, "CN(it)214@10668L26:LazyDsl.kt#428nma")
        // Mark the scope and index parameters as changed or unchanged for skipping
        var dirtyFlags = dirty
        // When the caller has not already settled the scope's bits, ask the composer: 0x4 means
        // changed and 0x2 means unchanged.
        if ((dirty and 0x6) == 0) {
            dirtyFlags = dirtyFlags or if (composer.changed(it)) {
                0x4
            } else {
                0x2
            }
        }
        // The index uses the next bit pair in the same way: 0x20 means changed and 0x10 means
        // unchanged.
        if ((dirty and 0x30) == 0) {
            dirtyFlags = dirtyFlags or if (composer.changed(index)) {
                0x20
            } else {
                0x10
            }
        }
        // The body runs unless the masked flags read exactly 0x92. For example, dirty 0 with
        // neither argument changed gives 0x12, which masks to 0x12, not 0x92, so the body still
        // runs.
        if (composer.shouldExecute((dirtyFlags and 0x93) != 0x92, dirtyFlags and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    2039820996,
                    dirtyFlags,
                    -1,
                    "androidx.compose.foundation.lazy.itemsIndexed.<anonymous> (LazyDsl.kt:214)"
                )
            }
            val currentComposer = composer
            // items[index] throws if the lazy list asks for an index past the end of items.
            val data = items[index]
            composer.startReplaceGroup(-454527595)
            sourceInformation(
                composer,
                "CN(item)*641@26250L35,642@26338L24,635@25918L478:Search.kt#euaq86"
            )
            // The modifier is rebuilt on every run of the body, with the background taken from a
            // color resource.
            val itemModifier = Modifier.fillMaxWidth()
                .background(colorResource(R.color.color_FFFFFF, composer, 0))
            sourceInformationMarkerStart(composer, -1538669848, "CC(remember):Search.kt#9igjgp")
            // The cached handler is dropped if returnStateKey, backupParams, listState,
            // latestOnNavigate, scope or this row's data differs from the last composition.
            // Because data is compared, the handler always wraps the item shown in this row.
            val invalid = (((currentComposer.changed(returnStateKey) or currentComposer.changedInstance(
                backupParams
            )
                    ) or currentComposer.changed(listState)
                    ) or currentComposer.changed(latestOnNavigate)
                    ) or currentComposer.changedInstance(scope) or currentComposer.changedInstance(
                data
            )
            val rememberedValue = composer.rememberedValue()
            val onClick: ((DailyItemData) -> Unit)
            // Empty means nothing has been stored in this slot yet, as on the first composition of
            // the row.
            if (invalid || rememberedValue == Composer.Companion.Empty) {
                onClick = ItemClickAction(
                    item = data,
                    scope = scope,
                    returnStateKey = returnStateKey,
                    backupParams = backupParams,
                    listState = listState,
                    currentBookId = currentBookId,
                    queryParams = queryParams,
                    searchText = searchText,
                    selectedList = selectedList,
                    statisticsData = statisticsData,
                    billList = billList,
                    lastPage = lastPage,
                    pageNum = pageNum,
                    noMoreInDate = noMoreInDate,
                    childNavigationPending = childNavigationPending,
                    latestOnNavigate = latestOnNavigate
                )
                // Storing the new handler here is what lets a later run take the else branch.
                composer.updateRememberedValue(onClick)
            } else {
                // The slot holds only values written by the branch above, so it is cast back to
                // the handler type.
                onClick = rememberedValue as ((DailyItemData) -> Unit)
            }
            sourceInformationMarkerEnd(composer)
            // Every row is drawn with isFirstItem and isLastItem false, whatever its position in
            // items.
            DailyItem(
                data = data,
                isFirstItem = false,
                isLastItem = false,
                modifier = itemModifier,
                onClick = onClick,
                composer = composer,
                changed = DailyItemData.`$stable` or 0xd80,
                dirty = 0x12
            )
            // Closes the group opened by startReplaceGroup above, and must run whenever the body
            // ran.
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // When the body is skipped, the composer keeps the row's previous output.
            composer.skipToGroupEnd()
        }
    }
}
