package cn.valrorio.book.pages.book.common.filter

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/** DriveModeMultiFilterHandler 传递「驱动方式」多选筛选回调，并同步更新筛选与驱动方式列表。 */
internal class DriveModeMultiFilterHandler(
    private val driveModeList: MutableState<List<ChipItem>>,
    private val filter: MutableState<CommonFilterState>,
    private val scope: CoroutineScope,
    private val type: MutableState<String>,
    private val saleStatus: MutableState<String>,
    private val count: MutableState<String>,
    private val condition: MutableState<Map<String, Any?>>,
) : (Int) -> Unit {

    /** 处理驱动方式多选结果，并更新筛选字段与 driveModeList。 */
    override fun invoke(index: Int) {
        // Same flow as the seat handler. The list snapshot is read first, the index is applied to
        // it, and then the result goes to driveModeList and to a copied filter. Only driveModeList
        // changes, and in the copy only driveMode changes; other filter fields keep their current values.
        updateMultiFilter(
            scope = scope,
            type = type,
            filter = filter,
            saleStatus = saleStatus,
            count = count,
            condition = condition,
            currentList = readDriveModeList(driveModeList),
            index = index,
            onListUpdated = { list -> writeDriveModeList(driveModeList, list) },
            applyToFilter = { selected -> writeFilter(filter, filter.value.copy(driveMode = selected)) },
        )
    }
}
