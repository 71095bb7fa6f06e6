package cn.valrorio.finance.pages.bookset.stat.vouchers

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.components.LabelPickerController
import cn.valrorio.common.components.LabelPickerOptions
import cn.valrorio.common.components.PickerItem
import cn.valrorio.common.components.PickerResult
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import cn.valrorio.finance.pages.bookset.stat.vouchers.components.item.VoucherItemData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private fun statVouchersPageOnSortChange(
  paramState: MutableState<VoucherParam>,
  scope: CoroutineScope,
  loadingState: MutableState<Boolean>,
  pageState: androidx.compose.runtime.MutableIntState,
  listState: MutableState<List<VoucherItemData>>,
  userId: Long,
  logger: Logger,
  bsIdState: MutableLongState,
  vouchersPageInfo: MutableState<VouchersPageInfo>,
  smartPage: MutableState<Boolean>,
) {
  // Flips the sort direction, then reloads from the first page.
  statVouchersPageLambda17(paramState, statVouchersPageLambda16(paramState).copy(asc = !statVouchersPageLambda16(paramState).asc))
  statVouchersPageReload(scope, loadingState, pageState, listState, userId, logger, bsIdState, vouchersPageInfo, paramState, smartPage, reset = true)
}

private fun statVouchersPageOnItem(navigateTo: (String, Map<String, Any?>?) -> Unit, item: VoucherItemData) {
  // Entries without a positive id have no voucher page to open.
  if (item.id <= 0L) {
    return
  }
  navigateTo("pages/bookset/voucher/voucher", mapOf("id" to item.id))
}

// Event type 0 refetches the changed voucher and replaces it in the list; type 1 removes it.
suspend fun statVouchersPageOnVoucherUpdate(
  userId: Long,
  logger: Logger,
  bsIdState: MutableLongState,
  paramState: MutableState<VoucherParam>,
  listState: MutableState<List<VoucherItemData>>,
  sig: Any?,
) {
  val event = asMap(sig) ?: return
  val action = asInt(event["type"])
  val voucherId = asLong(event["id"])
  if (voucherId <= 0L) {
    return
  }
  if (action == 0) {
    // Falls back to resolving the book set when none is held yet; without a positive user and book
    // set the refetch is skipped.
    val bsId = statVouchersPageLambda9(bsIdState).takeIf { it > 0L } ?: statVouchersPageEnsureContext(bsIdState)
    if (userId <= 0L || bsId <= 0L) {
      return
    }
    try {
      val res = withContext(Dispatchers.IO) {
        // The id is sent as a one-element JSON array, so the query targets just this voucher.
        httpManager.post("finance/stat/voucher/query", statVouchersPageBuildRequest(userId, bsIdState, paramState, "[${voucherId}]", 1, 1))
      }
      if (responseCode(res) != 200) {
        return
      }
      val data = asMap(res["data"])
      val updated = asList(data?.get("vouchers")).mapNotNull { item ->
        val map = asMap(item) ?: return@mapNotNull null
        toVoucherItemData(map)
      }.firstOrNull() ?: return
      // Only an entry already in the list is replaced; a voucher not shown is never added.
      statVouchersPageLambda23(listState, statVouchersPageLambda22(listState).map { if (it.id == voucherId) updated else it })
    } catch (e: Exception) {
      // On failure the list keeps its old entry and the error is only logged.
      logger.error("[StatVouchers] onVoucherUpdate query failed", e.message ?: e)
    }
    return
  }
  // Any type other than 0 or 1 is ignored.
  if (action != 1) {
    return
  }
  statVouchersPageLambda23(listState, statVouchersPageLambda22(listState).filterNot { it.id == voucherId })
}

private fun statVouchersPageOnSearch(
  paramState: MutableState<VoucherParam>,
  scope: CoroutineScope,
  loadingState: MutableState<Boolean>,
  pageState: androidx.compose.runtime.MutableIntState,
  listState: MutableState<List<VoucherItemData>>,
  userId: Long,
  logger: Logger,
  bsIdState: MutableLongState,
  vouchersPageInfo: MutableState<VouchersPageInfo>,
  smartPage: MutableState<Boolean>,
  v: String,
) {
  // Surrounding spaces are dropped and a blank entry clears the keyword filter.
  statVouchersPageLambda17(paramState, statVouchersPageLambda16(paramState).copy(keyword = v.trim().ifBlank { "" }))
  statVouchersPageReload(scope, loadingState, pageState, listState, userId, logger, bsIdState, vouchersPageInfo, paramState, smartPage, reset = true)
}

private fun statVouchersPageOpenDatePicker(
  controller: LabelPickerController,
  statOptionsState: MutableState<List<String>>,
  statPickerTargetState: MutableState<String>,
  paramState: MutableState<VoucherParam>,
  scope: CoroutineScope,
  loadingState: MutableState<Boolean>,
  pageState: androidx.compose.runtime.MutableIntState,
  listState: MutableState<List<VoucherItemData>>,
  userId: Long,
  logger: Logger,
  bsIdState: MutableLongState,
  vouchersPageInfo: MutableState<VouchersPageInfo>,
  smartPage: MutableState<Boolean>,
  target: String,
) {
  Uni.hideKeyboard()
  val options = toDateOptions(statVouchersPageLambda12(statOptionsState))
  // With no date options the picker is not opened and the parameters stay as they are.
  if (options.isEmpty()) {
    return
  }
  // The target is stored in state and read back in onConfirm, so the confirm handler updates
  // whichever field was opened last.
  statVouchersPageLambda35(statPickerTargetState, target)
  val current = if (target == "sdate") statVouchersPageLambda16(paramState).sdate else statVouchersPageLambda16(paramState).edate
  controller.open(LabelPickerOptions(
    items = options,
    selected = resolvePickerIndexes(current, options),
    onConfirm = { result: PickerResult ->
      val picked = toPickedYearMonth(result, options) ?: return@LabelPickerOptions
      val value = "${picked.first}-${padMonth(picked.second)}"
      val next = when (statVouchersPageLambda34(statPickerTargetState)) {
        "sdate" -> {
          // Picking a start month later than the current end month sets the start to the end
          // month, so the range never inverts.
          val start = if (compareYearMonth(value, statVouchersPageLambda16(paramState).edate) > 0) statVouchersPageLambda16(paramState).edate else value
          statVouchersPageLambda16(paramState).copy(sdate = start)
        }
        "edate" -> {
          // Picking an end month earlier than the current start month sets the end to the start
          // month, keeping start no later than end.
          val end = if (compareYearMonth(statVouchersPageLambda16(paramState).sdate, value) > 0) statVouchersPageLambda16(paramState).sdate else value
          statVouchersPageLambda16(paramState).copy(edate = end)
        }
        else -> statVouchersPageLambda16(paramState)
      }
      statVouchersPageLambda17(paramState, next)
      statVouchersPageReload(scope, loadingState, pageState, listState, userId, logger, bsIdState, vouchersPageInfo, paramState, smartPage, reset = true)
    },
  ))
}

private fun statVouchersPageOpenStatusPicker(
  controller: LabelPickerController,
  statPickerTargetState: MutableState<String>,
  paramState: MutableState<VoucherParam>,
  scope: CoroutineScope,
  loadingState: MutableState<Boolean>,
  pageState: androidx.compose.runtime.MutableIntState,
  listState: MutableState<List<VoucherItemData>>,
  userId: Long,
  logger: Logger,
  bsIdState: MutableLongState,
  vouchersPageInfo: MutableState<VouchersPageInfo>,
  smartPage: MutableState<Boolean>,
) {
  Uni.hideKeyboard()
  statVouchersPageLambda35(statPickerTargetState, "appr")
  controller.open(LabelPickerOptions(
    items = listOf(PickerItem(label = "全部", value = "0"), PickerItem(label = "已审核", value = "1"), PickerItem(label = "待审核", value = "2")),
    selected = listOf(statVouchersPageLambda16(paramState).appr.coerceIn(0, 2)),
    onConfirm = { result: PickerResult ->
      statVouchersPageLambda17(paramState, statVouchersPageLambda16(paramState).copy(appr = asInt(result.value.getOrNull(0))))
      statVouchersPageReload(scope, loadingState, pageState, listState, userId, logger, bsIdState, vouchersPageInfo, paramState, smartPage, reset = true)
    },
  ))
}
