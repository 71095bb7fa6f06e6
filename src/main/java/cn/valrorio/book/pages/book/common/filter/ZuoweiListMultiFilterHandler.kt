package cn.valrorio.book.pages.book.common.filter

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/** ZuoweiListMultiFilterHandler 传递「座位」多选筛选回调，并同步更新筛选与座位列表。 */
internal class ZuoweiListMultiFilterHandler(
    private val zuoweiList: MutableState<List<ChipItem>>,
    private val filter: MutableState<CommonFilterState>,
    private val scope: CoroutineScope,
    private val type: MutableState<String>,
    private val saleStatus: MutableState<String>,
    private val count: MutableState<String>,
    private val condition: MutableState<Map<String, Any?>>,
) : (Int) -> Unit {

    /** 处理座位多选结果，并更新筛选字段与 zuoweiList。 */
    override fun invoke(index: Int) {
        // The list is read before the update and passed in as the current state, so the selection
        // at index is applied against this snapshot. The chosen items are then written back both
        // to zuoweiList and to the zuowei field of a copied filter.
        updateMultiFilter(
            scope = scope,
            type = type,
            filter = filter,
            saleStatus = saleStatus,
            count = count,
            condition = condition,
            currentList = readZuoweiList(zuoweiList),
            index = index,
            onListUpdated = ZuoweiListHandler(zuoweiList),
            applyToFilter = { selected -> writeFilter(filter, filter.value.copy(zuowei = selected)) },
        )
    }
}
