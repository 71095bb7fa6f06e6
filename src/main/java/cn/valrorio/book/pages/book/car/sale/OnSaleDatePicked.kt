/*
 * Handles a single-date picker result on the sale page. It passes the picked date to
 * applySaleDateValue, together with every piece of sale page state, and then hides the picker. The
 * state holders are shared instances, so applySaleDateValue writes into them directly. This
 * function only wires the picker result into that flow.
 */
package cn.valrorio.book.pages.book.car.sale

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import cn.valrorio.book.pages.book.car.sale.components.SaleImageItem
import cn.valrorio.book.services.BookCustomItem
import cn.valrorio.common.components.ApprTimelineFlow
import cn.valrorio.common.components.DatePickerSingleResult
import cn.valrorio.common.models.BillItemPerson
import cn.valrorio.common.models.CommonSaleItem
import cn.valrorio.common.models.SaleType

/**
 * Only result.date is read from the picker result. Every other argument is forwarded unchanged, in
 * the same order.
 */
suspend fun onSaleDatePicked(
  result: DatePickerSingleResult,
  bookId: MutableState<Long>,
  saleDate: MutableState<String>,
  isUpt: MutableState<Boolean>,
  cacheKey: String,
  scrollState: ScrollState,
  billId: MutableState<Long>,
  title: MutableState<String>,
  isAdd: MutableState<Boolean>,
  canModifyInfo: MutableState<Boolean>,
  canDelSale: MutableState<Boolean>,
  isLoaded: MutableState<Boolean>,
  activeAmountIndex: MutableIntState,
  currentSale: MutableState<CommonSaleItem>,
  imgList: MutableState<List<SaleImageItem>>,
  flowRecords: MutableState<List<ApprTimelineFlow>>,
  approvalRecords: MutableState<List<SaleApprovalRecord>>,
  refundSaleCache: MutableState<CommonSaleItem>,
  billSaleList: MutableState<List<CommonSaleItem>>,
  salePerson: MutableState<BillItemPerson>,
  salePersonPortrait: MutableState<String>,
  saleType: MutableState<SaleType>,
  payTypeItems: MutableState<List<SalePayAccountItem>>,
  lastPayType: MutableState<String>,
  showBalance: MutableState<Boolean>,
  defaultBooksetName: MutableState<String>,
  defaultBooksetId: MutableState<Long>,
  customSaleItems: MutableState<List<BookCustomItem>>,
  showSaleDatePicker: MutableState<Boolean>,
) {
  // This call suspends until applying the date finishes, so the picker closes only afterwards. If
  // the call throws, the next line is never reached and the picker stays open.
  applySaleDateValue(
    bookId,
    saleDate,
    isUpt,
    cacheKey,
    scrollState,
    billId,
    title,
    isAdd,
    canModifyInfo,
    canDelSale,
    isLoaded,
    activeAmountIndex,
    currentSale,
    imgList,
    flowRecords,
    approvalRecords,
    refundSaleCache,
    billSaleList,
    salePerson,
    salePersonPortrait,
    saleType,
    payTypeItems,
    lastPayType,
    showBalance,
    defaultBooksetName,
    defaultBooksetId,
    customSaleItems,
    result.date,
  )
  setShowSaleDatePicker(showSaleDatePicker, false)
}
