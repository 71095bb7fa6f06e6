/*
 * Closes one recorded voucher of a sale. It shows a loading indicator, runs closeSaleResponse on
 * the IO dispatcher, hides the indicator, then branches on the returned success flag. On success,
 * every state holder passed in, plus the voucher's index, goes to closeVoucherLocal, and a success
 * toast follows. On failure, only a failure toast appears and none of the page state is touched.
 * Most parameters exist only to be forwarded, so the same MutableState instances the page observes
 * are the ones updated afterwards.
 */
package cn.valrorio.book.pages.book.car.sale

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.valrorio.book.pages.book.car.sale.components.SaleImageItem
import cn.valrorio.book.services.BookCustomItem
import cn.valrorio.common.components.ApprTimelineFlow
import cn.valrorio.common.models.BillItemPerson
import cn.valrorio.common.models.BillSaleSubItem
import cn.valrorio.common.models.CommonSaleItem
import cn.valrorio.common.models.SaleType
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun closeRecordedVoucher(
    itemIndex: Int,
    item: BillSaleSubItem,
    bookId: MutableState<Long>,
    billId: MutableState<Long>,
    currentSale: MutableState<CommonSaleItem>,
    isRefundRoute: Boolean,
    billSaleList: MutableState<List<CommonSaleItem>>,
    refundSaleCache: MutableState<CommonSaleItem?>,
    isUpt: MutableState<Boolean>,
    cacheKey: String,
    scrollState: ScrollState,
    title: MutableState<String>,
    isAdd: MutableState<Boolean>,
    canModifyInfo: MutableState<Boolean>,
    canDelSale: MutableState<Boolean>,
    isLoaded: MutableState<Boolean>,
    activeAmountIndex: MutableIntState,
    imgList: MutableState<List<SaleImageItem>>,
    flowRecords: MutableState<List<ApprTimelineFlow>>,
    approvalRecords: MutableState<List<SaleApprovalRecord>>,
    saleDate: MutableState<String>,
    salePerson: MutableState<BillItemPerson?>,
    salePersonPortrait: MutableState<String>,
    saleType: MutableState<SaleType>,
    payTypeItems: MutableState<List<SalePayAccountItem>>,
    lastPayType: MutableState<String>,
    showBalance: MutableState<Boolean>,
    defaultBooksetName: MutableState<String>,
    defaultBooksetId: MutableState<Long?>,
    customSaleItems: MutableState<List<BookCustomItem>>
) {
    Uni.showLoading("请稍候...")
    // The request runs off the main thread; the coroutine suspends here, so hideLoading below runs
    // only after closeSaleResponse has returned.
    val response = withContext(Dispatchers.IO) {
        closeSaleResponse(
            item = item,
            bookId = bookId,
            billId = billId,
            currentSale = currentSale
        )
    }
    Uni.hideLoading()
    // The pair's first value is the success flag and its second is the server message, exactly as
    // closeSaleResponse hands them back.
    if (response.first) {
        // itemIndex is passed on as voucherIndex, so the local update works on the same position
        // the caller asked to close.
        closeVoucherLocal(
            isRefundRoute = isRefundRoute,
            currentSale = currentSale,
            billSaleList = billSaleList,
            refundSaleCache = refundSaleCache,
            isUpt = isUpt,
            cacheKey = cacheKey,
            scrollState = scrollState,
            billId = billId,
            bookId = bookId,
            title = title,
            isAdd = isAdd,
            canModifyInfo = canModifyInfo,
            canDelSale = canDelSale,
            isLoaded = isLoaded,
            activeAmountIndex = activeAmountIndex,
            imgList = imgList,
            flowRecords = flowRecords,
            approvalRecords = approvalRecords,
            saleDate = saleDate,
            salePerson = salePerson,
            salePersonPortrait = salePersonPortrait,
            saleType = saleType,
            payTypeItems = payTypeItems,
            lastPayType = lastPayType,
            showBalance = showBalance,
            defaultBooksetName = defaultBooksetName,
            defaultBooksetId = defaultBooksetId,
            customSaleItems = customSaleItems,
            voucherIndex = itemIndex
        )
        Uni.showToast("已关闭")
    } else {
        // A blank server message, such as an empty string or only spaces, falls back to the fixed
        // failure text.
        Uni.showFailToast(response.second.ifBlank { "关闭失败" })
    }
}
