/*
 * Undoes the stock page's event subscriptions when its DisposableEffect leaves composition. Each
 * EventUtil.off call pairs an event name with the id used at registration. The first four events
 * take their names from the caller, while the last six use fixed names. The caller-supplied
 * stopBookChange teardown runs between the two groups.
 */
package cn.valrorio.book.pages.book.common.stock

import androidx.compose.runtime.DisposableEffectResult

import cn.valrorio.common.utils.EventUtil

internal class StockEventDisposer(
    private val personEvent: String,
    private val personId: String,
    private val sortEvent: String,
    private val sortId: String,
    private val filterEvent: String,
    private val filterId: String,
    private val brandEvent: String,
    private val brandId: String,
    private val stopBookChange: () -> Unit,
    private val reloadId: String,
    private val refreshId: String,
    private val billRefreshId: String,
    private val addId: String,
    private val updateId: String,
    private val deleteId: String,
) : DisposableEffectResult {

    override fun dispose() {
        EventUtil.off(personEvent, personId)
        EventUtil.off(sortEvent, sortId)
        EventUtil.off(filterEvent, filterId)
        EventUtil.off(brandEvent, brandId)
        // stopBookChange is opaque here. Whatever it releases is handled by the caller's closure,
        // not through an event name and id pair.
        stopBookChange()
        // These event names are fixed strings, so their registration must use exactly the same
        // names.
        EventUtil.off("book.stock.reload", reloadId)
        EventUtil.off("book.stock.refresh", refreshId)
        EventUtil.off("book.stock.bill.refresh", billRefreshId)
        EventUtil.off("book.stock.bill.add", addId)
        EventUtil.off("book.stock.bill.upt", updateId)
        EventUtil.off("book.stock.bill.del", deleteId)
    }

}
