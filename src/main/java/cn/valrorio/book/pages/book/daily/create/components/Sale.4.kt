package cn.valrorio.book.pages.book.daily.create.components

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import cn.valrorio.common.components.ApprFlowController
import cn.valrorio.common.components.ApprFlowShowOptions
import cn.valrorio.common.components.KeyboardCustomController
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Handlers of the sale form for the pay-type row, the voucher files, the approval toggle and the
// voucher send toggle.
private fun onPayTypeRowSelected(
  state: MutableState<CostRefundDailyBillDetail>,
  onBillChange: (CostRefundDailyBillDetail) -> Unit,
  onDirty: () -> Unit,
  row: Map<String, Any?>,
) {
  // The name falls back from "itemName" to "name", then trims; a blank result becomes "其他", so "
  // " with name "A" gives "A".
  val selectedName = row["itemName"].asString(row["name"].asString()).trim().ifBlank { "其他" }
  var bill = readBill(state)
  bill = bill.copy(itemId = row["id"].asLong(), itemName = selectedName)
  emit(onBillChange, onDirty, state, bill)
}

private fun openVoucherFiles(
  manager: FocusManager,
  controller: KeyboardCustomController,
  onNavigate: (String, Map<String, Any?>) -> Unit,
  state: MutableState<CostRefundDailyBillDetail>,
  editable: Boolean,
  approvable: Boolean,
  sendable: Boolean,
  onBillChange: (CostRefundDailyBillDetail) -> Unit,
  onDirty: () -> Unit,
) {
  manager.clearFocus()
  Uni.hideKeyboard()
  controller.close()
  // Files are only viewable while approval is pending, the form is locked or a voucher already exists.
  val readOnly = readBill(state).approval.status == "待审批" || !canEditForm(editable, approvable, sendable, state) || readBill(state).voucher.vid > 0L
  // Read-only opening registers no callback and passes an empty id with look = true, so the file
  // page cannot write back.
  val callbackId = if (readOnly) {
    ""
  } else {
    registerCallback("voucher_file") { result ->
      val updatedVoucher = readBill(state).voucher.copy(files = result["files"].asAnyList())
      emit(onBillChange, onDirty, state, readBill(state).copy(voucher = updatedVoucher))
    }
  }
  onNavigate(
    "pages/bookset/add/file/file",
    mapOf(
      "files" to readBill(state).voucher.files,
      "pdfTitle" to "${readBill(state).itemName}[凭证文件]",
      "pdfContent" to readBill(state).remarks,
      "name" to "文件",
      "callbackId" to callbackId,
      "look" to readOnly,
    ),
  )
}

private fun toggleApproval(
  book: SaleDailyCreateBook,
  apprController: ApprFlowController,
  hasFlow: Boolean,
  manager: FocusManager,
  keyboardController: KeyboardCustomController,
  editable: Boolean,
  approvable: Boolean,
  sendable: Boolean,
  state: MutableState<CostRefundDailyBillDetail>,
  onBillChange: (CostRefundDailyBillDetail) -> Unit,
  onDirty: () -> Unit,
) {
  if (!guardEdit(manager, keyboardController, editable, approvable, sendable, state)) return
  // A second tap on a pending approval withdraws it, resetting the status to "未申请" with flow id 0
  // and an empty name.
  if (readBill(state).approval.status == "待审批") {
    val updatedApproval = readBill(state).approval.copy(status = "未申请", flowId = 0L, name = "")
    emit(onBillChange, onDirty, state, readBill(state).copy(approval = updatedApproval))
    return
  }
  if (book.bookId <= 0L) {
    Uni.showToast("账本信息异常")
    return
  }
  apprController.show(
    ApprFlowShowOptions(
      1,
      book.bookId.toInt(),
      if (hasFlow) readBill(state).approval.flowId.toInt() else 0,
      userService.runtimeUserId.toInt(),
      { result ->
        val approval = readBill(state).approval.copy(status = "待审批", flowId = result.flowId, name = result.flowName)
        emit(onBillChange, onDirty, state, readBill(state).copy(approval = approval))
      },
    ),
  )
}

private fun toggleVoucherSend(
  scope: CoroutineScope,
  manager: FocusManager,
  controller: KeyboardCustomController,
  editable: Boolean,
  approvable: Boolean,
  sendable: Boolean,
  state: MutableState<CostRefundDailyBillDetail>,
  onBillChange: (CostRefundDailyBillDetail) -> Unit,
  onDirty: () -> Unit,
  book: SaleDailyCreateBook,
  onNavigate: (String, Map<String, Any?>) -> Unit,
  bindItems: List<SaleDailySubjectBindItem>,
  booksetState: MutableState<SaleDailyLinkedBookset?>,
  localSubjects: MutableState<List<SaleDailySubjectItem>>,
) {
  if (!guardEdit(manager, controller, editable, approvable, sendable, state)) return
  if (readBill(state).voucher.send) {
    // Turning sending off also drops the target bookset and voucher id, so the next enable
    // resolves them again.
    val updatedVoucher = readBill(state).voucher.copy(send = false, bsId = 0L, vid = 0L)
    emit(onBillChange, onDirty, state, readBill(state).copy(voucher = updatedVoucher))
    return
  }
  scope.launch {
    // The linked bookset is fetched only on a cache miss, and the result is cached even when it is
    // null.
    val linked = readBookset(booksetState) ?: withContext(Dispatchers.IO) {
      loadLinkedBookset(book)
    }.also { writeBookset(booksetState, it) }
    if (linked == null || linked.bsId <= 0L) {
      // Employee roles cannot link a bookset and only get a toast; other roles are sent to the
      // link page.
      if (book.bookRole == "员工" || book.bookRole == "核心员工") {
        Uni.showToast("当前账本暂未绑定会计账套，请联系账本管理员设置")
        return@launch
      }
      onNavigate("pages/book/manage/linkbookset/linkbookset", emptyMap())
      return@launch
    }
    val itemName = normalizeItemName(readBill(state).itemName)
    val sendBinding = bindItems.firstOrNull { it.item == itemName }
    // A binding for the normalized item name overrides the target bookset only when its bsId is
    // positive.
    val targetBsId = sendBinding?.bsId?.takeIf { it > 0L } ?: linked.bsId
    // Subjects of the linked bookset are cached locally; other booksets are always fetched.
    val sendSubjects = if (targetBsId == linked.bsId && readSubjects(localSubjects).isNotEmpty()) {
      readSubjects(localSubjects)
    } else {
      withContext(Dispatchers.IO) { loadSubjectList(targetBsId) }.toSaleSubjects().also {
        // Only the linked bookset's subjects are written to the cache.
        if (targetBsId == linked.bsId) writeSubjects(localSubjects, it)
      }
    }
    val debitSubject = resolveVoucherSubject(
      currentCode = readBill(state).voucher.jie,
      currentName = readBill(state).voucher.jieName,
      bindCode = sendBinding?.jie.orEmpty(),
      bindName = sendBinding?.jieName.orEmpty(),
      list = sendSubjects,
    )
    val creditSubject = resolveVoucherSubject(
      currentCode = readBill(state).voucher.dai,
      currentName = readBill(state).voucher.daiName,
      bindCode = sendBinding?.dai.orEmpty(),
      bindName = sendBinding?.daiName.orEmpty(),
      list = sendSubjects,
    )
    val targetBookName = if (targetBsId == linked.bsId) {
      linked.booksetName
    } else {
      withContext(Dispatchers.IO) { loadBooksetName(targetBsId) }
    }
    // The amount and date are taken when sending is switched on. Later changes to money do not
    // update them here.
    val updatedVoucher = readBill(state).voucher.copy(
      send = true,
      jie = debitSubject.code,
      jieName = debitSubject.name,
      dai = creditSubject.code,
      daiName = creditSubject.name,
      amount = readBill(state).money,
      date = nowDate(),
      bsId = targetBsId,
      auto = true,
      bookName = targetBookName,
    )
    emit(onBillChange, onDirty, state, readBill(state).copy(voucher = updatedVoucher))
  }
}
