/*
 * Adapts previewImage to a callback that takes one SaleImageItem, the form an image list needs for
 * a per-item tap handler. The object holds the cache key, the scroll position and a large set of
 * page state holders covering the bill, the approval timeline, payment accounts, the book set and
 * custom items. When invoked, it forwards all of these together with the tapped item. The item is
 * the only input that varies from call to call; everything else is fixed when the object is built.
 */
package cn.valrorio.book.pages.book.car.sale

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import cn.valrorio.book.pages.book.car.sale.components.SaleImageItem
import cn.valrorio.book.services.BookCustomItem
import cn.valrorio.common.components.ApprTimelineFlow
import cn.valrorio.common.models.BillItemPerson
import cn.valrorio.common.models.CommonSaleItem
import cn.valrorio.common.models.SaleType

/**
 * Almost every field is a MutableState or MutableIntState reference rather than a value. The
 * holders are therefore shared with whoever created them, and previewImage receives the live
 * holders, not snapshots. scrollState is likewise passed as the live ScrollState object. Only
 * cacheKey is a plain value fixed at construction.
 */
private class PreviewImageCallback(
    private val cacheKey: String,
    private val imgList: MutableState<List<SaleImageItem>>,
    private val scrollState: ScrollState,
    private val billId: MutableState<Long>,
    private val bookId: MutableState<Long>,
    private val title: MutableState<String>,
    private val isAdd: MutableState<Boolean>,
    private val canModifyInfo: MutableState<Boolean>,
    private val canDelSale: MutableState<Boolean>,
    private val isUpt: MutableState<Boolean>,
    private val isLoaded: MutableState<Boolean>,
    private val activeAmountIndex: MutableIntState,
    private val currentSale: MutableState<CommonSaleItem>,
    private val flowRecords: MutableState<List<ApprTimelineFlow>>,
    private val approvalRecords: MutableState<List<SaleApprovalRecord>>,
    private val refundSaleCache: MutableState<CommonSaleItem>,
    private val billSaleList: MutableState<List<CommonSaleItem>>,
    private val saleDate: MutableState<String>,
    private val salePerson: MutableState<BillItemPerson>,
    private val salePersonPortrait: MutableState<String>,
    private val saleType: MutableState<SaleType>,
    private val payTypeItems: MutableState<List<SalePayAccountItem>>,
    private val lastPayType: MutableState<String>,
    private val showBalance: MutableState<Boolean>,
    private val defaultBooksetName: MutableState<String>,
    private val defaultBooksetId: MutableState<Long>,
    private val customSaleItems: MutableState<List<BookCustomItem>>,
) : (SaleImageItem) -> Unit {
    // imageItem is supplied by the caller at tap time. A single instance can therefore serve every
    // image in the list without being rebuilt per item.
    override fun invoke(imageItem: SaleImageItem) {
        // Named arguments matter here because many parameters share a type. Six are
        // MutableState<Boolean> (isAdd, canModifyInfo, canDelSale, isUpt, isLoaded, showBalance),
        // several are MutableState<String> and two are MutableState<Long>. Passing them by
        // position could silently cross them.
        previewImage(
            cacheKey = cacheKey,
            imgList = imgList,
            scrollState = scrollState,
            billId = billId,
            bookId = bookId,
            title = title,
            isAdd = isAdd,
            canModifyInfo = canModifyInfo,
            canDelSale = canDelSale,
            isUpt = isUpt,
            isLoaded = isLoaded,
            activeAmountIndex = activeAmountIndex,
            currentSale = currentSale,
            flowRecords = flowRecords,
            approvalRecords = approvalRecords,
            refundSaleCache = refundSaleCache,
            billSaleList = billSaleList,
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
            imageItem = imageItem,
        )
    }
}
