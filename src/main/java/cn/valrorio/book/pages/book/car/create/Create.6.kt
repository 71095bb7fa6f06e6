package cn.valrorio.book.pages.book.car.create

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.book.services.BillService
import cn.valrorio.common.models.BillDetail
import cn.valrorio.common.services.bookService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Every field falls back to an empty string or false when the book is not found, so the map always
 * carries the same keys.
 */
private fun currentBookMap(map: Map<String, Any?>): Map<String, Any?> {
  val bookId = currentBookId(map)
  val book = bookService.getBook(bookId)
  return mapOf<String, Any?>(
    "bookId" to bookId,
    "bookName" to (book?.bookName ?: ""),
    "bookRole" to (book?.bookRole ?: ""),
    "roleName" to (book?.roleName ?: ""),
    "managerRole" to (book?.managerRole ?: false),
    "carAuthority" to (book?.carAuthority ?: false),
    "carProfit" to (book?.carProfit ?: false),
    "carAlarm" to (book?.carAlarm ?: false),
    "carCreate" to (book?.carCreate ?: false),
    "createAssess" to (book?.getAssess ?: false),
    "customItem" to (book?.addItem ?: false),
    "bookDetails" to (book?.bookDetails ?: false),
    "owner" to mapOf<String, Any?>(
      "vip" to (book?.owner?.vip ?: ""),
      "phone" to (book?.owner?.phone ?: "")
    )
  )
}

private fun currentBaseParams(
  service: BillService,
  tempRouteBillId: Long,
  routeBillId: MutableLongState,
  isAssess: Boolean,
  map: Map<String, Any?>
): Map<String, Any?> {
  val bill = service.bill
  val billId = currentRouteBillId(service, tempRouteBillId, routeBillId)
  return buildMap {
    put("billId", billId)
    // Both keys get the same resolved id.
    put("routeBillId", billId)
    put("bookId", currentBookId(map))
    put("bill", toCreatePlainMap(bill))
    put("billAuthority", toCreatePlainMap(bill.billAuthority))
    put("book", currentBookMap(map))
    put("closed", bill.closed)
    // The page counts as an assessment if either the route or the bill says so.
    put("isAssess", isAssess || bill.isAssess)
    put("overviewAuth", service.overviewAuth())
    // The target key is left out entirely when targetParams() returns null.
    service.targetParams()?.let { put("target", it) }
  }
}

private fun showReadonlyTip(service: BillService) {
  service.showReadonlyTip()
}

private fun ensureOverviewAuthForEdit(service: BillService): Boolean {
  if (service.overviewAuth()) return true
  showReadonlyTip(service)
  return false
}

/**
 * Sorting checks overviewAuth2, while editing checks overviewAuth.
 */
private fun ensureOverviewAuthForSort(service: BillService): Boolean {
  if (service.overviewAuth2()) return true
  showReadonlyTip(service)
  return false
}

private fun canModifyInfo(service: BillService): Boolean {
  return service.canModifyInfo()
}

private fun tabbarCanModifyInfo(service: BillService): Boolean {
  return service.canModifyInfo()
}

private fun showCostAddBtn(service: BillService): Boolean {
  return service.overviewAuth() && service.canAddCost()
}

private fun showSaleAddBtn(service: BillService): Boolean {
  return service.overviewAuth() && service.canAddSale()
}

private fun saveSuccessEvents(
  map: Map<String, Any?>,
  isAssess: Boolean,
  detail: BillDetail
) {
  val callbackId = asCreateString(map["callbackId"]).trim()
  // A non-blank callbackId takes precedence over saveEvent. If both are blank, no caller event
  // fires.
  val saveEvent = callbackId.ifBlank { asCreateString(map["saveEvent"]).trim() }
  if (saveEvent.isNotBlank()) EventUtil.fire(saveEvent, detail)
  // This event fires on every successful save, whatever the params.
  EventUtil.fire("customer.updateCustomer", detail)
  val citywideEvent = asCreateString(map["citywideEvent"]).trim()
  if (citywideEvent.isNotBlank()) EventUtil.fire(citywideEvent, detail)
  // Assessment listeners are notified when either the saved detail or the route marks the bill as
  // an assessment.
  if (detail.isAssess || isAssess) {
    EventUtil.fire("assess.reload", detail)
    EventUtil.fire(
      "assess.bill.updated",
      mapOf(
        "billId" to detail.billId,
        "bookId" to asCreateLong(map["bookId"], bookService.bookId),
        "estPrice" to detail.estPrice,
        "servCosts" to detail.servCosts,
        "assessPrice" to detail.assessPrice,
        "assessDate" to detail.assessDate,
        "assessStatus" to true
      )
    )
  }
  if (detail.exitStatus == 1) {
    EventUtil.fire("exit.reload", detail)
  }
}

private suspend fun finishSaveNavigation(
  map: Map<String, Any?>,
  isLeavingPage: MutableState<Boolean>,
  navigatingToChild: MutableState<Boolean>,
  latestOnBack: State<() -> Unit>,
  latestOnNavigate: State<(String, Map<String, Any?>) -> Unit>,
  detail: BillDetail
) {
  // The success toast is already showing; the page leaves 600 ms later.
  delay(600)
  // If goHome is absent, it defaults to false and the page goes back normally.
  if (!asCreateBoolean(map["goHome"], false)) {
    leavePage(isLeavingPage, navigatingToChild, latestOnBack)
    return
  }
  // Go back to the main page, then switch to the tab matching the sale status.
  navigatingToChild.value = false
  // The cached page state for this bill is released before leaving for the main page.
  releaseCarCreatePageState(detail.billId)
  latestOnNavigate.value("pages/MainPage", mapOf("index" to 0))
  // The tab event fires 500 ms after navigating. A status equal to "已售" selects tab 3, and any
  // other status selects tab 2.
  delay(500)
  EventUtil.fire(
    "book.tabIndex",
    mapOf("index" to if (detail.saleStatus == "已售") 3 else 2)
  )
}

private fun onSaveClick(
  service: BillService,
  scope: CoroutineScope,
  modifyBillState: MutableState<Boolean>,
  tempRouteBillId: Long,
  routeBillId: MutableLongState,
  params: Map<String, Any?>,
  routeIsAssess: Boolean,
  navigatingToChild: MutableState<Boolean>,
  isLeavingPage: MutableState<Boolean>,
  latestOnBack: State<() -> Unit>,
  latestOnNavigate: State<(String, Map<String, Any?>) -> Unit>
) {
  if (!ensureOverviewAuthForEdit(service)) return
  // Saving needs overview auth plus at least one of the info or person modify permissions.
  if (!canModifyInfo(service) && !service.canModifyPerson()) {
    Uni.showModal(content = "您暂无权限修改车辆基础信息，请联系账本管理员开通权限", showConfirm = false)
    return
  }
  scope.launch {
    Uni.showLoading(title = "正在保存账单")
    // The save runs on IO. The loading dialog is hidden before the result is checked, so it closes
    // on both success and failure.
    val result = withContext(Dispatchers.IO) {
      saveBill(service)
    }
    Uni.hideLoading()
    if (!result.success) {
      Uni.showFailToast(result.message.ifBlank { "保存失败" })
      return@launch
    }

    // The modified flag is cleared only after a successful save.
    setIsModifyBill(modifyBillState, false)
    // If no bill is returned, registration and events are skipped, but the toast and navigation
    // still run using service.bill.
    result.bill?.let { savedBill ->
      registerBillService(
        service = service,
        tempRouteBillId = tempRouteBillId,
        routeBillId = routeBillId,
        detail = savedBill
      )
      saveSuccessEvents(params, routeIsAssess, savedBill)
    }
    Uni.showSuccessToast("保存成功")
    finishSaveNavigation(
      map = params,
      navigatingToChild = navigatingToChild,
      isLeavingPage = isLeavingPage,
      latestOnBack = latestOnBack,
      latestOnNavigate = latestOnNavigate,
      detail = result.bill ?: service.bill
    )
  }
}

private fun requestLeavePage(
  service: BillService,
  modifyBillState: MutableState<Boolean>,
  isLeavingPage: MutableState<Boolean>,
  navigatingToChild: MutableState<Boolean>,
  latestOnBack: State<() -> Unit>,
  leaveDialogShowing: MutableState<Boolean>,
  scope: CoroutineScope,
  tempRouteBillId: Long,
  routeBillId: MutableLongState,
  params: Map<String, Any?>,
  routeIsAssess: Boolean,
  latestOnNavigate: State<(String, Map<String, Any?>) -> Unit>
) {
  Uni.hideKeyboard()
  EventUtil.fire("keyboard.close.global", Unit)
  // The page counts as modified if either the local flag or the service reports changes.
  val panelModified = isModifyBill(modifyBillState) || service.isModifyBill()
  if (!service.hasUnsavedChanges(panelModified)) {
    setIsModifyBill(modifyBillState, false)
    leavePage(isLeavingPage, navigatingToChild, latestOnBack)
    return
  }
  // While the dialog is open, repeated back requests do nothing.
  if (isLeaveDialogShowing(leaveDialogShowing)) return
  setLeaveDialogShowing(leaveDialogShowing, true)
  Uni.showModal(
    content = "需要保存此次修改吗？",
    showCancel = true,
    showConfirm = true,
    cancelText = "不保存",
    confirmText = "保存",
    onFail = {
      setLeaveDialogShowing(leaveDialogShowing, false)
    },
    onSuccess = { res ->
      if (res.confirm) {
        // Choosing save goes through the same permission checks, so a refused save keeps the page
        // open.
        onSaveClick(
          service = service,
          scope = scope,
          modifyBillState = modifyBillState,
          tempRouteBillId = tempRouteBillId,
          routeBillId = routeBillId,
          params = params,
          routeIsAssess = routeIsAssess,
          navigatingToChild = navigatingToChild,
          isLeavingPage = isLeavingPage,
          latestOnBack = latestOnBack,
          latestOnNavigate = latestOnNavigate
        )
      } else if (res.cancel) {
        // Choosing "don't save" discards both modified flags before leaving.
        setIsModifyBill(modifyBillState, false)
        service.clearModified()
        leavePage(isLeavingPage, navigatingToChild, latestOnBack)
      }
    }
  )
}
