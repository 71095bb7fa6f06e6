package cn.valrorio.book.pages.book.common.sold

import androidx.compose.runtime.MutableState
import cn.valrorio.book.services.SoldCondition
import cn.valrorio.common.models.BrandFilterInfo
import cn.valrorio.common.models.SoldFilterParams
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private fun onRemoveSelectedClick(selectedItems: (List<SoldSelectedItem>), paramsState: (MutableState<SoldFilterParams>), onParamsChanged: (SoldFilterParams) -> Unit, onParamsCommitted: (SoldFilterParams) -> Unit, onDismiss: () -> Unit, keywordState: MutableState<String>, index: Int) {
	// An index outside the list makes this a no-op, and nothing is committed.
	val item = selectedItems.getOrNull(index) ?: return
	var current = paramsState.value
	// Matching is on the Chinese label. A type not listed leaves the params unchanged, but they
	// are still committed below. Brand and sales method each reset two fields together, and sort
	// order returns to the same default used in the keyword search.
	when (item.type) {
		"出入库状态" -> current = current.copy(outInStockTypeIds = emptyList())
		"总览关联账本" -> current = current.copy(linkBooks = emptyList())
		"筛选" -> current = current.copy(filterTypes = emptyList())
		"收车人" -> current = current.copy(getcarPersons = emptyList())
		"销售人" -> current = current.copy(salePersons = emptyList())
		"合车人" -> current = current.copy(combineCars = emptyList())
		"车库位置" -> current = current.copy(companyIds = emptyList())
		"车辆品牌" -> current = current.copy(carBrandType = "全部", carBrand = BrandFilterInfo())
		"车辆标签" -> current = current.copy(tagIds = emptyList())
		"销售方式" -> current = current.copy(salesTypeId = "", salesAttachmentIds = emptyList())
		"利润分配" -> current = current.copy(originProfitShareType = "全部")
		"客户来源" -> current = current.copy(customerSourceIds = emptyList())
		"收车渠道" -> current = current.copy(getcarChannelIds = emptyList())
		"检测报告" -> current = current.copy(checkReportIds = emptyList())
		"开票过户" -> current = current.copy(invoiceTransferIds = emptyList())
		"收支账户" -> current = current.copy(accountIds = emptyList())
		"收支项目" -> current = current.copy(payIds = emptyList())
		"排序方式" -> current = current.copy(positive = "销售日期从近到远")
	}
	// Always commits, even if no field changed.
	commitParams(onParamsChanged, onParamsCommitted, onDismiss, paramsState, keywordState, current)
}
private fun onSearchSubmit(onParamsChanged: (SoldFilterParams) -> Unit, onParamsCommitted: (SoldFilterParams) -> Unit, onDismiss: () -> Unit, paramsState: (MutableState<SoldFilterParams>), keywordState: MutableState<String>, s: String) {
	// Whitespace-only input counts as empty.
	val s = s.trim()
	if (s.isEmpty()) {
		// An empty search replaces every field with the default params instead of clearing
		// individual filters.
		commitParams(onParamsChanged, onParamsCommitted, onDismiss, paramsState, keywordState, createDefaultSoldParams())
		return
	}
	val current = paramsState.value
	// A keyword search clears the other filters and keeps only the keyword.
	commitParams(onParamsChanged, onParamsCommitted, onDismiss, paramsState, keywordState, current.copy(companyIds = emptyList(), getcarChannelIds = emptyList(), customerSourceIds = emptyList(), accountIds = emptyList(), payIds = emptyList(), carBrandType = "全部", carBrand = BrandFilterInfo(), getcarPersons = emptyList(), salePersons = emptyList(), outInStockTypeIds = emptyList(), checkReportIds = emptyList(), tagIds = emptyList(), positive = "销售日期从近到远", filterTypes = emptyList(), salesTypeId = "", salesAttachmentIds = emptyList(), linkBooks = emptyList(), invoiceTransferIds = emptyList(), combineCars = emptyList(), keyword = s))
}
private fun onGetcarPersonClick(scope: CoroutineScope, onNavigate: (String, Map<String, Any?>) -> Unit, getcarEvent: String, activeBookId: Long, activeParams: MutableState<SoldFilterParams>) { scope.launch {
	Uni.showLoading()
	// The list is fetched on the IO dispatcher, and the code resumes in the caller's scope before
	// touching the UI.
	val options = withContext(Dispatchers.IO) { fetchGetcarPersonList(activeBookId, activeParams) }
	Uni.hideLoading()
	// Params are read after the fetch, so the preselected list reflects any change made while
	// loading.
	val params = activeParams.value
	// The same event string is passed as both event and callbackId.
	onNavigate("pages/book/common/muti_contact/muti_contact", mapOf("title" to "选择收车人", "itemList" to options.map { it.toMapValue() }, "curList" to params.getcarPersons.map { it.toMapValue() }, "event" to getcarEvent, "callbackId" to getcarEvent, "bookId" to activeBookId))
} }
private fun onSalePersonClick(scope: CoroutineScope, onNavigate: (String, Map<String, Any?>) -> Unit, saleEvent: String, activeBookId: Long, activeParams: MutableState<SoldFilterParams>) { scope.launch {
	Uni.showLoading()
	val options = withContext(Dispatchers.IO) { fetchSalePersonList(activeBookId, activeParams) }
	Uni.hideLoading()
	val params = activeParams.value
	onNavigate("pages/book/common/muti_contact/muti_contact", mapOf("title" to "选择销售人", "itemList" to options.map { it.toMapValue() }, "curList" to params.salePersons.map { it.toMapValue() }, "event" to saleEvent, "callbackId" to saleEvent, "bookId" to activeBookId))
} }
private fun onSortClick(condition: SoldCondition, onNavigate: (String, Map<String, Any?>) -> Unit, event: String, paramsState: (MutableState<SoldFilterParams>)) {
	// If the condition's sort list is empty, the default condition's list is used.
	val list = condition.positive.takeIf { it.isNotEmpty() } ?: defaultSoldFilterCondition().positive
	// A blank stored value preselects the same default order that the reset paths set.
	val selectValue = paramsState.value.positive.takeIf { it.isNotBlank() } ?: "销售日期从近到远"
	onNavigate("pages/book/common/search_selector/search_selector", mapOf(
		"title" to "排序方式",
		"list" to list,
		"value" to selectValue,
		"event" to event,
		"callbackId" to event,
	))
}
