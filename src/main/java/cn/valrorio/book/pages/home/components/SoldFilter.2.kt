package cn.valrorio.book.pages.home.components

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import cn.valrorio.book.services.billRefreshService
import cn.valrorio.book.services.bookSoldBillService
import cn.valrorio.common.components.DatePickerBothConfig
import cn.valrorio.common.components.LabelPickerOptions
import cn.valrorio.common.models.BrandFilterInfo
import cn.valrorio.common.models.SoldFilterParams
import cn.valrorio.common.services.bookManagerService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private fun emptyCallback() {}

private fun ignoreSearchChange(value: String, params: Map<String, Any>) {}

private fun ignoreDatePick(data: DatePickerBothConfig) {}

private fun emptyActionCallback() {}

private fun ignoreLabelPick(data: LabelPickerOptions) {}

private fun recompose(recomposeCount: MutableIntState) {
  recomposeCount.intValue += 1
}

private fun triggerReload(recomposeCount: MutableIntState, isKeyword: Boolean = false) {
  // The flag is set before the reload so that reload sees it.
  bookSoldBillService.setSoldKeywordSearchOnly(isKeyword)
  recompose(recomposeCount)
  billRefreshService.reloadSold("loading")
}

private fun editParams(recomposeCount: MutableIntState, edit: (target: SoldFilterParams) -> Unit) {
  bookSoldBillService.editSoldParams(edit)
  recompose(recomposeCount)
}

private fun openFilterRoute(onNavigate: (String, Map<String, Any>) -> Unit, url: String, params: Map<String, Any>) {
  onNavigate(url, params)
}

private fun clearSelectedParams(target: SoldFilterParams, isChair: Boolean) {

  target.positive = "销售日期从近到远"
  target.filters = emptyList()
  target.carports = emptyList()
  target.getcarChannels = emptyList()
  target.customerSources = emptyList()
  target.brand = "全部"
  target.brandInfo = BrandFilterInfo()
  target.getcarPersons = emptyList()
  target.salePersons = emptyList()
  target.carLabels = emptyList()
  target.links = emptyList()
  target.kaipiaos = emptyList()
  target.payAccounts = emptyList()
  target.churus = emptyList()
  target.reports = emptyList()
  target.items = emptyList()
  target.saletype = ""
  target.loan = emptyList()
  target.hechePersons = emptyList()
  // Profit is reset only for chair users.
  if (isChair) {
    target.profit = "全部"
  }
  target.pageIndex = 1
}

private fun onSearchSubmit(recomposeCount: MutableIntState, searchText: MutableState<String>, value: String) {
  editParams(recomposeCount) { p ->
    clearSelectedParams(p, false)
    p.search = value
  }
  searchText.value = value
  // Keyword-only mode is on only for non-blank text; clearing the search turns it off.
  triggerReload(recomposeCount, value.isNotBlank())
}

private fun onSearchFocus(onFocus: () -> Unit, searchText: MutableState<String>) {
  // Focus restores the stored keyword, discarding any unsubmitted text.
  searchText.value = bookManagerService.book.soldParams.search
  onFocus()
}

private fun onSearchBlur(searchText: MutableState<String>, recomposeCount: MutableIntState, value: String) {
  // Blur with unchanged text does nothing; otherwise it would clear every filter and reload.
  if (value == searchText.value) return
  onSearchSubmit(recomposeCount, searchText, value)
}

private fun onRemoveSelectedClick(selectedItems: List<SoldSelectedItem>, recomposeCount: MutableIntState, index: Int) {
  // An out-of-range index is ignored.
  val item = selectedItems.getOrNull(index) ?: return
  editParams(recomposeCount) { p ->
    when (item.type) {
      "出入库状态" -> p.churus = emptyList()
      "总览关联账本" -> p.links = emptyList()
      "筛选" -> p.filters = emptyList()
      "合车人" -> p.hechePersons = emptyList()
      "收车人" -> p.getcarPersons = emptyList()
      "销售人" -> p.salePersons = emptyList()
      "利润分配" -> p.profit = "全部"
      "客户来源" -> p.customerSources = emptyList()
      "开票过户" -> p.kaipiaos = emptyList()
      "排序方式" -> p.positive = "销售日期从近到远"
      "收支账户" -> p.payAccounts = emptyList()
      "收支项目" -> p.items = emptyList()
      "收车渠道" -> p.getcarChannels = emptyList()
      "检测报告" -> p.reports = emptyList()
      "车库位置" -> p.carports = emptyList()
      "车辆品牌" -> {
        p.brand = "全部"
        p.brandInfo.brand = ""
        p.brandInfo.carBrandId = ""
        p.brandInfo.series = ""
        p.brandInfo.carSeriesId = ""
      }
      "车辆标签" -> p.carLabels = emptyList()
      "销售方式" -> {
        p.saletype = ""
        // Clearing the sale type also clears its loan options.
        p.loan = emptyList()
      }
    }
    // Every removal returns to page 1; an unknown type only resets the page and reloads.
    p.pageIndex = 1
  }

  triggerReload(recomposeCount)
}

private fun onGetcarPersonClick(
  coroutineScope: CoroutineScope,
  params: SoldFilterParams,
  recomposeCount: MutableIntState,
  onNavigate: (String, Map<String, Any>) -> Unit
) {
  coroutineScope.launch {
    Uni.showLoading(timeout = 5000L)
    val list = try {
      withContext(Dispatchers.IO) { loadGetcarPersons() }
    } catch (e: CancellationException) {
      // Cancellation is rethrown so a cancelled scope stops here instead of showing the failure
      // toast.
      throw e
    } catch (e: Exception) {
      Uni.showFailToast("加载失败，请重试")
      return@launch
    } finally {
      // Runs on success, failure and cancellation, so the loading indicator never stays up.
      Uni.hideLoading()
    }
    // The timestamp makes the id unique per opening, so a listener left from an earlier opening
    // cannot take this result.
    val callbackId = "sold_getcarPersons_cb_${System.currentTimeMillis()}"
    // Declared before the listener so the lambda can pass its own registered name to off().
    var callbackName = ""
    // The picker page reports its result once; the listener unregisters itself afterwards.
    callbackName = EventUtil.on(callbackId) { result ->
      val picked = result.toPersonFilterRefList()
      editParams(recomposeCount) { p ->
        p.getcarPersons = picked
        p.pageIndex = 1
      }

      triggerReload(recomposeCount)
      EventUtil.off(callbackId, callbackName)
    }
    openFilterRoute(
      onNavigate,
      "pages/book/common/muti_contact/muti_contact",
      mapOf(
        "title" to "选择收车人",
        "itemList" to list.map { it.toMapValue() },
        "curList" to params.getcarPersons.map { it.toMapValue() },
        "callbackId" to callbackId,
        "bookId" to bookManagerService.currentBookId
      )
    )
  }
}
