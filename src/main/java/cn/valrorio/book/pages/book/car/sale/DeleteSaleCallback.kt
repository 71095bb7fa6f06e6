/*
 * Packs every input deleteSale needs into one object that acts as a no-argument callback, so a
 * delete action can be handed over as a plain function value. Construction captures the
 * adjust-price settings, the route data, the coroutine scope and the mutable sale fields. Each
 * invoke then forwards all of them unchanged, with nothing checked or changed in between.
 */
package cn.valrorio.book.pages.book.car.sale

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import cn.valrorio.common.models.BillItemPerson
import cn.valrorio.common.models.CommonSaleItem
import cn.valrorio.common.models.SaleType

import kotlinx.coroutines.CoroutineScope

/**
 * The plain values (the Booleans, keys, routeIndex, billType and routeSaleList) are frozen when
 * this object is created. A new instance is needed after any of them changes. latestOnBack and the
 * MutableState fields are holders, so reading them yields their current contents.
 */
private class DeleteSaleCallback(
    private val isAdjustPriceMode: Boolean,
    private val adjustPriceEventKey: String,
    private val cacheKey: String,
    private val latestOnBack: State<() -> Unit>,
    private val closed: Boolean,
    private val hasTarget: Boolean,
    private val rawOverviewAuth: Boolean,
    private val targetName: String,
    private val canDelSale: MutableState<Boolean>,
    private val isAdd: MutableState<Boolean>,
    private val currentSale: MutableState<CommonSaleItem>,
    private val billId: MutableState<Long>,
    private val routeIndex: Int,
    private val billType: String,
    private val routeSaleList: List<CommonSaleItem>,
    private val bookId: MutableState<Long>,
    private val saleDate: MutableState<String>,
    private val salePerson: MutableState<BillItemPerson>,
    private val salePersonPortrait: MutableState<String>,
    private val saleType: MutableState<SaleType>,
    private val scope: CoroutineScope,
) : () -> Unit {
    override fun invoke() {
        // Arguments are passed by name because closed, hasTarget and rawOverviewAuth share a type.
        // The same holds for the several MutableState<Long> and MutableState<String> pairs. A
        // positional call could swap them without a compile error.
        deleteSale(
            isAdjustPriceMode = isAdjustPriceMode,
            adjustPriceEventKey = adjustPriceEventKey,
            cacheKey = cacheKey,
            latestOnBack = latestOnBack,
            closed = closed,
            hasTarget = hasTarget,
            rawOverviewAuth = rawOverviewAuth,
            targetName = targetName,
            canDelSale = canDelSale,
            isAdd = isAdd,
            currentSale = currentSale,
            billId = billId,
            routeIndex = routeIndex,
            billType = billType,
            routeSaleList = routeSaleList,
            bookId = bookId,
            saleDate = saleDate,
            salePerson = salePerson,
            salePersonPortrait = salePersonPortrait,
            saleType = saleType,
            scope = scope,
        )
    }
}
