package cn.valrorio.book.pages.book.statistics.profits.bills

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.components.DatePickerBothConfig
import cn.valrorio.common.components.LabelPickerOptions
import cn.valrorio.common.models.BrandFilterInfo
import cn.valrorio.common.models.SoldFilterParams
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

//region Default callbacks

/** 可选回调的默认空实现。 */
private val defaultOnParamsChange: (SoldFilterParams) -> Unit = {}

private val defaultOnReloadNeeded: () -> Unit = {}

private val defaultOnPersistDateSelection: (SoldFilterParams) -> Unit = {}

private val defaultOnNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> }

private val defaultOnDatePickerOpen: (DatePickerBothConfig) -> Unit = {}

private val defaultOnLabelPickerOpen: (LabelPickerOptions) -> Unit = {}

//endregion
//region State helpers

/** 读取当前筛选参数。 */
fun readParams(state: MutableState<SoldFilterParams>): SoldFilterParams {
  return state.value
}

/** 读取搜索框文本。 */
private fun readSearchText(state: MutableState<String>): String {
  return state.value
}

/** 读取当前选中的标签页下标。 */
private fun readStatusTabIndex(state: MutableIntState): Int {
  return state.intValue
}

//endregion

/**
 * 提交新的筛选参数：页码重置为 1，同步搜索文本，通知参数变化，
 * 按需持久化日期选择，最后触发重新加载。
 */
private fun commitParams(
  onParamsChange: (SoldFilterParams) -> Unit,
  onPersistDateSelection: (SoldFilterParams) -> Unit,
  onReloadNeeded: () -> Unit,
  activeParams: MutableState<SoldFilterParams>,
  searchText: MutableState<String>,
  params: SoldFilterParams,
  persist: Boolean = false
) {
  // Any filter change invalidates the current paging, so every commit restarts from page 1.
  activeParams.value = params.copy(page = 1)
  // The search box follows the committed params, so restoring defaults also clears or resets the
  // visible search text.
  searchText.value = readParams(activeParams).search
  onParamsChange(readParams(activeParams))
  if (persist) {
    onPersistDateSelection(readParams(activeParams))
  }
  // Reload runs last, after the new params are stored, reported and optionally persisted.
  onReloadNeeded()
}

/** 点击已选标签的删除：按标签类型清空对应的筛选条件后重新提交。 */
private fun onRemoveSelectedClick(
  selectedItems: List<SoldSelectedItem>,
  activeParams: MutableState<SoldFilterParams>,
  onParamsChange: (SoldFilterParams) -> Unit,
  onPersistDateSelection: (SoldFilterParams) -> Unit,
  onReloadNeeded: () -> Unit,
  searchText: MutableState<String>,
  index: Int
) {
  // An out-of-range index does nothing and commits nothing.
  val item = selectedItems.getOrNull(index) ?: return
  val currentParams = readParams(activeParams)

  // Unknown tag types fall through unchanged but are still committed, which resets the page to 1
  // and reloads.
  val nextParams = when (item.type) {
    // 车辆品牌
    "车辆品牌" -> currentParams.copy(
      brandId = "全部",
      brandInfo = BrandFilterInfo()
    )
    // 车辆标签
    "车辆标签" -> currentParams.copy(carTagNames = emptyList())
    // 收车渠道
    "收车渠道" -> currentParams.copy(incomeSource = emptyList())
    // 收车人
    "收车人" -> currentParams.copy(getcarPersons = emptyList())
    // 车库位置
    "车库位置" -> currentParams.copy(showWareHouseNames = emptyList())
    // 检测报告
    "检测报告" -> currentParams.copy(checkTypes = emptyList())
    // 收支项目
    "收支项目" -> currentParams.copy(incomeCateIds = emptyList())
    // 收支账户
    "收支账户" -> currentParams.copy(incomeBookIds = emptyList())
    // 客户来源
    "客户来源" -> currentParams.copy(customerFrom = emptyList())
    // 开票过户
    "开票过户" -> currentParams.copy(transfer = emptyList())
    // 销售人
    "销售人" -> currentParams.copy(sellPersons = emptyList())
    // 合车人
    "合车人" -> currentParams.copy(partnerPersons = emptyList())
    // 筛选
    "筛选" -> currentParams.copy(carFilter = emptyList())
    // 销售方式
    "销售方式" -> currentParams.copy(
      saleModeName = "",
      saleMode = emptyList()
    )
    // 利润分配
    "利润分配" -> currentParams.copy(carProfitType = "全部")
    // 出入库状态
    "出入库状态" -> currentParams.copy(carStatus = emptyList())
    // 排序方式
    "排序方式" -> currentParams.copy(saleDateSortType = "销售日期从近到远")
    // 总览关联账本
    "总览关联账本" -> currentParams.copy(linkBookId = emptyList())
    else -> currentParams
  }

  commitParams(
    onParamsChange,
    onPersistDateSelection,
    onReloadNeeded,
    activeParams,
    searchText,
    nextParams,
    persist = false
  )
}

/** 提交搜索：空文本恢复默认参数，否则清空其它筛选条件，只按关键字搜索。 */
private fun onSearchSubmit(
  onParamsChange: (SoldFilterParams) -> Unit,
  onPersistDateSelection: (SoldFilterParams) -> Unit,
  onReloadNeeded: () -> Unit,
  activeParams: MutableState<SoldFilterParams>,
  searchText: MutableState<String>,
  search: String
) {
  val trimmed = search.trim()
  // Blank or whitespace-only input restores the default params instead of searching for an empty
  // keyword.
  if (trimmed.isEmpty()) {
    commitParams(
      onParamsChange,
      onPersistDateSelection,
      onReloadNeeded,
      activeParams,
      searchText,
      createDefaultSoldParams()
    )
    return
  }
  val currentParams = readParams(activeParams)
  // Keyword search drops the listed filters; carProfitType and any field not listed, such as page
  // or dates, keeps its current value until commitParams resets page.
  commitParams(
    onParamsChange,
    onPersistDateSelection,
    onReloadNeeded,
    activeParams,
    searchText,
    currentParams.copy(
      showWareHouseNames = emptyList(),
      incomeSource = emptyList(),
      customerFrom = emptyList(),
      incomeBookIds = emptyList(),
      incomeCateIds = emptyList(),
      brandId = "全部",
      brandInfo = BrandFilterInfo(),
      getcarPersons = emptyList(),
      sellPersons = emptyList(),
      carStatus = emptyList(),
      checkTypes = emptyList(),
      carTagNames = emptyList(),
      saleDateSortType = "销售日期从近到远",
      carFilter = emptyList(),
      saleModeName = "",
      saleMode = emptyList(),
      linkBookId = emptyList(),
      transfer = emptyList(),
      partnerPersons = emptyList(),
      search = trimmed
    ),
    persist = false
  )
}

/** 打开收车人多选页，选择结果通过一次性事件回传并写入筛选参数。 */
private fun onGetcarPersonClick(
  scope: CoroutineScope,
  onNavigate: (String, Map<String, Any>) -> Unit,
  activeBookId: Long,
  activeParams: MutableState<SoldFilterParams>,
  onParamsChange: (SoldFilterParams) -> Unit,
  onPersistDateSelection: (SoldFilterParams) -> Unit,
  onReloadNeeded: () -> Unit,
  searchText: MutableState<String>
) {
  scope.launch {
    Uni.showLoading()
    // The list is loaded off the main thread, using the params as they are when the coroutine
    // starts.
    val sources = withContext(Dispatchers.IO) {
      loadGetcarPersons(activeBookId, readParams(activeParams))
    }
    Uni.hideLoading()

    // The timestamp gives each opening its own event name, so a result can't reach a listener from
    // an earlier opening.
    val callbackId = "sold_getcarPersons_cb_${System.currentTimeMillis()}"
    // off is declared first so the listener can pass its own handle to EventUtil.off.
    var off = ""
    off = EventUtil.on(callbackId) { result ->
      // 回调结果转成收车人列表
      commitParams(
        onParamsChange,
        onPersistDateSelection,
        onReloadNeeded,
        activeParams,
        searchText,
        readParams(activeParams).copy(getcarPersons = result.toPersonFilterRefList()),
        persist = false
      )
      // Unregistering after the first result makes the listener one-shot.
      EventUtil.off(callbackId, off)
    }

    onNavigate(
      "pages/book/common/muti_contact/muti_contact",
      mapOf(
        "title" to "选择收车人",
        "itemList" to sources.map { it.toMapValue() },
        "curList" to readParams(activeParams).getcarPersons.map { it.toMapValue() },
        "event" to callbackId,
        "callbackId" to callbackId,
        "bookId" to activeBookId
      )
    )
  }
}
