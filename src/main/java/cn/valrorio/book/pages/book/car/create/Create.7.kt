package cn.valrorio.book.pages.book.car.create

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.book.pages.book.car.create.components.BillMenuItem
import cn.valrorio.book.services.BillService
import cn.valrorio.book.services.serviceRegistry
import cn.valrorio.common.services.bookService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Action handlers of the car create page: assess to stock, delete bill, exit stock, sale status,
// price, and contract selection or authentication. Members used here and declared elsewhere in this file:
// fun BookCarCreateCreatePagecurrentBookId(map: Map<String, Any?>): Long
// fun BookCarCreateCreatePagecurrentRouteBillId(service: BillService, billId: Long, routeBillId: MutableLongState): Long
// fun BookCarCreateCreatePagecurrentBookMap(map: Map<String, Any?>): Map<String, Any?>
// fun BookCarCreateCreatePageensureOverviewAuthForEdit(service: BillService): Boolean
// fun Any?.asCreateLong(defaultValue: Long): Long
// fun BookCarCreateCreatePagenavigateToChild(...)

private fun BookCarCreateCreatePageonAssessToStockClick(
  service: BillService,
  scope: CoroutineScope,
  loading: MutableState<Boolean>,
  saving: MutableState<Boolean>,
  onRefresh: State<() -> Unit>
) {
  // Every handler here first calls this check and returns at once when it fails, before any
  // permission or confirm modal is shown.
  if (!BookCarCreateCreatePageensureOverviewAuthForEdit(service)) return
  val book = service.currentBook()
  // A null current book compares unequal to true, so a missing book is treated as lacking the send
  // permission.
  val canSend = book?.carCreate == true
  if (!canSend) {
    Uni.showModal(message = "您暂无权限发送到账本里！如有需要，请联系账本管理员给您开通上架车辆权限即可。", showCancel = false)
    return
  }
  // The stock task is launched only when the user confirms; cancelling leaves the bill untouched.
  Uni.showModal(
    message = "确定发送到库存吗？",
    confirmText = "确定",
    success = { confirmRes ->
      if (confirmRes.confirm) scope.launch { onAssessToStockClickTask(service, loading, saving, onRefresh) }
    }
  )
}

private fun BookCarCreateCreatePageonDeleteBillClick(
  service: BillService,
  scope: CoroutineScope,
  loading: MutableState<Boolean>,
  saving: MutableState<Boolean>,
  onRefresh: State<() -> Unit>
) {
  if (!BookCarCreateCreatePageensureOverviewAuthForEdit(service)) return
  val bill = service.bill
  // Delete permission is checked only after the overview check passes, and the delete task runs
  // only on confirmation.
  if (!service.canDeleteCar()) {
    Uni.showModal(message = "您暂无权限删除账单，请联系账本管理员开通权限", showCancel = false)
    return
  }
  Uni.showModal(
    message = "确定删除此车所有信息吗？",
    confirmText = "确定删除",
    success = { confirmRes ->
      if (confirmRes.confirm) {
        scope.launch { onDeleteBillTask(service, loading, saving, onRefresh) }
      }
    }
  )
}

private fun BookCarCreateCreatePageonExitStockClick(
  service: BillService,
  scope: CoroutineScope,
  loading: MutableState<Boolean>,
  saving: MutableState<Boolean>,
  onRefresh: State<() -> Unit>
) {
  if (!BookCarCreateCreatePageensureOverviewAuthForEdit(service)) return
  if (!service.canModifyInfo()) {
    Uni.showModal(message = "您暂无权限退库，请联系账本管理员开通权限", showCancel = false)
    return
  }
  // Staff are refused even when canModifyInfo passes; the generic permission message is checked
  // first, so staff with that permission see this shorter refusal instead.
  if (service.isStaff()) {
    Uni.showModal(message = "抱歉！您暂无权限退库", showCancel = false)
    return
  }
  val bill = service.bill
  // An exitStatus of 0 means the car is still listed, so the action is an exit; any other value
  // makes the same button a restore.
  val isExitStock = bill.exitStatus == 0
  val content =
    if (isExitStock) {
      // A blank saleStatus counts as stock here and in the restore message, so an unset status
      // never reads as sold.
      val st = bill.saleStatus.ifBlank { "库存" }
      if (st == "已售") {
        "“退库”不等于“改成库存”车辆，如需改成库存车辆请选择“改成库存”；确定退库吗？"
      } else {
        "退库的车辆统一在账本首页右上角“更多”→“退库车辆”里，确定退库吗？"
      }
    } else {
      "确定还原成${bill.saleStatus.ifBlank { "库存" }}吗？"
    }
  Uni.showModal(
    message = content,
    confirmText = if (isExitStock) "确定退库" else "确定还原",
    success = { confirmRes ->
      if (confirmRes.confirm) {
        scope.launch { onExitStockClickTask(isExitStock, service, loading, saving, onRefresh) }
      }
    }
  )
}

private fun BookCarCreateCreatePageopenSaleStatusPage(
  service: BillService,
  scope: CoroutineScope,
  loading: MutableState<Boolean>,
  saving: MutableState<Boolean>,
  onRefresh: State<() -> Unit>,
  billId: Long,
  routeBillId: MutableLongState,
  bookMap: Map<String, Any?>,
  readOnly: MutableState<Boolean>,
  scrollState: ScrollState,
  tabIndex: MutableIntState,
  showPopup: MutableState<Boolean>,
  title: MutableState<String>,
  subtitle: MutableState<String>,
  showBottomBar: MutableState<Boolean>,
  menuItems: MutableState<List<List<BillMenuItem>>>,
  menuSelection: MutableIntState,
  menuPage: MutableIntState,
  showConfirm: MutableState<Boolean>,
  scrollTarget: MutableIntState,
  pendingIndex: MutableIntState,
  anchorIndex: MutableIntState,
  focusIndex: MutableIntState,
  navigate: State<(String, Map<String, Any?>) -> Unit>
) {
  if (!BookCarCreateCreatePageensureOverviewAuthForEdit(service)) return
  val bill = service.bill
  // True when the user may not switch the sale status, in either direction.
  val isChangeStock = !service.canSwitchSaleStatus()
  // The target is always the opposite of the current status, e.g. blank or stock gives sold and
  // sold gives stock.
  val nextStatus = if (bill.saleStatus.ifBlank { "库存" } == "库存") "已售" else "库存"
  if (isChangeStock) {
    Uni.showModal(message = "您暂无权限把车辆改成$nextStatus，请联系账本管理员开通权限", showCancel = false)
    return
  }
  // Leaving sold only needs a confirm and the background task; moving from stock goes to the sale
  // page instead.
  val isToStock = bill.saleStatus.ifBlank { "库存" } != "库存"
  if (isToStock) {
    Uni.showModal(
      message = "确定改成库存车辆吗？",
      confirmText = "确定",
      success = { confirmRes ->
        if (confirmRes.confirm) {
          scope.launch { openSaleStatusTask(service, loading, saving, onRefresh) }
        }
      }
    )
  } else {
    // The route bill id is resolved before the sale params are built, so the child page receives
    // the same id that navigation uses.
    val finalRouteBillId = BookCarCreateCreatePagecurrentRouteBillId(service, billId, routeBillId)
    val finalBookId = BookCarCreateCreatePagecurrentBookId(bookMap)
    val route =
      CreateMenuRouteParams.buildSaleRouteParams(
        service,
        finalRouteBillId,
        finalBookId
      )
    BookCarCreateCreatePagenavigateToChild(
      service, saving, routeBillId, billId,
      readOnly, scrollState, tabIndex, showPopup, title, subtitle, showBottomBar,
      menuItems, menuSelection, menuPage, showConfirm, scrollTarget, pendingIndex, anchorIndex, focusIndex, navigate,
      "pages/book/car/sale/sale",
      route
    )
  }
}

private fun BookCarCreateCreatePageopenCarPricePage(
  service: BillService,
  billId: Long,
  bookMap: Map<String, Any?>,
  isHidePrice: Boolean,
  callbackId: String,
  loading: MutableState<Boolean>,
  routeBillId: MutableLongState,
  readOnly: MutableState<Boolean>,
  scrollState: ScrollState,
  tabIndex: MutableIntState,
  showPopup: MutableState<Boolean>,
  title: MutableState<String>,
  subtitle: MutableState<String>,
  showBottomBar: MutableState<Boolean>,
  menuItems: MutableState<List<List<BillMenuItem>>>,
  menuSelection: MutableIntState,
  menuPage: MutableIntState,
  showConfirm: MutableState<Boolean>,
  scrollTarget: MutableIntState,
  pendingIndex: MutableIntState,
  anchorIndex: MutableIntState,
  focusIndex: MutableIntState,
  navigate: State<(String, Map<String, Any?>) -> Unit>
) {
  val bill = service.bill
  // A bill without a positive id falls back to the route id, and the same id keys the registry and
  // is sent as billId, so the price page looks up the service it was given.
  val finalBillId = if (bill.billId > 0) bill.billId else billId
  val overviewAuth2 = service.overviewAuth2()
  // Register the service so the price page can reach it by bill id
  serviceRegistry.setBillService(finalBillId, service)
  // Staff see prices only while the bill has no positive id, and isHidePrice hides them for
  // everyone; e.g. staff with bill id 12 get false, and a non-staff user without isHidePrice gets
  // true.
  BookCarCreateCreatePagenavigateToChild(
    service, loading, routeBillId, billId,
    readOnly, scrollState, tabIndex, showPopup, title, subtitle, showBottomBar,
    menuItems, menuSelection, menuPage, showConfirm, scrollTarget, pendingIndex, anchorIndex, focusIndex, navigate,
    "pages/book/car/price/price",
    mapOf(
      "bookId" to bookMap["bookId"].asCreateLong(bookService.bookId),
      "billId" to finalBillId,
      "modifyPrice" to service.canModifyPrice(),
      "canModifyBasicInfo" to service.canModifyBasicInfo(),
      "canModifyInfo" to service.canModifyInfo(),
      "modifyMaintenance" to service.canModifyMaintenance(),
      "showSaleMoney" to true,
      "showPrice" to ((!service.isStaff() || bill.billId <= 0) && !isHidePrice),
      "overviewAuth" to overviewAuth2,
      "closed" to bill.closed,
      "bill" to bill,
      "target" to service.targetParams(),
      "event" to callbackId,
      "callbackId" to callbackId
    )
  )
}

private fun BookCarCreateCreatePageshowContractAuthDialog(
  scope: CoroutineScope,
  map: Map<String, Any?>,
  service: BillService,
  loading: MutableState<Boolean>,
  routeBillId: MutableLongState,
  billId: Long,
  readOnly: MutableState<Boolean>,
  scrollState: ScrollState,
  tabIndex: MutableIntState,
  showPopup: MutableState<Boolean>,
  title: MutableState<String>,
  subtitle: MutableState<String>,
  showBottomBar: MutableState<Boolean>,
  menuItems: MutableState<List<List<BillMenuItem>>>,
  menuSelection: MutableIntState,
  menuPage: MutableIntState,
  showConfirm: MutableState<Boolean>,
  scrollTarget: MutableIntState,
  pendingIndex: MutableIntState,
  anchorIndex: MutableIntState,
  focusIndex: MutableIntState,
  navigate: State<(String, Map<String, Any?>) -> Unit>
) {
  // Authentication starts only on confirm; dismissing the dialog does nothing.
  Uni.showModal(
    message = "您暂未实名认证电子合同，请先认证之后再使用！",
    confirmText = "去认证",
    success = { confirmRes ->
      if (confirmRes.confirm) {
        scope.launch {
          showContractAuthTask(
            map,
            service, loading, routeBillId, billId,
            readOnly, scrollState, tabIndex, showPopup, title, subtitle, showBottomBar,
            menuItems, menuSelection, menuPage, showConfirm, scrollTarget, pendingIndex, anchorIndex, focusIndex, navigate
          )
        }
      }
    }
  )
}

private fun BookCarCreateCreatePageopenContractSelectPage(
  service: BillService,
  map: Map<String, Any?>,
  loading: MutableState<Boolean>,
  routeBillId: MutableLongState,
  billId: Long,
  readOnly: MutableState<Boolean>,
  scrollState: ScrollState,
  tabIndex: MutableIntState,
  showPopup: MutableState<Boolean>,
  title: MutableState<String>,
  subtitle: MutableState<String>,
  showBottomBar: MutableState<Boolean>,
  menuItems: MutableState<List<List<BillMenuItem>>>,
  menuSelection: MutableIntState,
  menuPage: MutableIntState,
  showConfirm: MutableState<Boolean>,
  scrollTarget: MutableIntState,
  pendingIndex: MutableIntState,
  anchorIndex: MutableIntState,
  focusIndex: MutableIntState,
  navigate: State<(String, Map<String, Any?>) -> Unit>,
  permissions: List<String>
) {
  val bill = service.bill
  // The user id prefers runtimeUserId when it is positive and otherwise uses the logged-in user's
  // id. The book id comes from the page map, unlike the price page, which defaults to
  // bookService.bookId.
  BookCarCreateCreatePagenavigateToChild(
    service, loading, routeBillId, billId,
    readOnly, scrollState, tabIndex, showPopup, title, subtitle, showBottomBar,
    menuItems, menuSelection, menuPage, showConfirm, scrollTarget, pendingIndex, anchorIndex, focusIndex, navigate,
    "pages/book/contract/select/select",
    mapOf(
      "userId" to (userService.runtimeUserId.takeIf { it > 0 } ?: userService.user.userId),
      "permissions" to permissions,
      "bookId" to BookCarCreateCreatePagecurrentBookId(map),
      "billId" to bill.billId,
      "book" to BookCarCreateCreatePagecurrentBookMap(map),
      "target" to service.targetParams(),
      "closed" to bill.closed
    )
  )
}
