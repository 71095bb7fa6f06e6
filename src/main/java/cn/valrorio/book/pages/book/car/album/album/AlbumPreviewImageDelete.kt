/*
 * Deletes a previewed image from the saved album. Local and placeholder URLs return early without
 * calling any service. Any other URL is sent alone to albumPersistDeleteBySource for the given
 * source, and a false result shows a failure toast.
 */
package cn.valrorio.book.pages.book.car.album.album

import androidx.compose.runtime.MutableState

import cn.valrorio.book.services.BillService
import cn.valrorio.common.utils.Uni

suspend fun albumPreviewImageDelete(
    url: String,
    source: String,
    billId: MutableState<Long>,
    registeredBillService: BillService?,
    fallbackBillService: BillService?
) {
    if (!albumIsRemoteUrl(url)) return
    if (albumIsPlaceholderUrl(url)) return
    val deletePersisted = albumPersistDeleteBySource(
        billId = billId,
        registeredBillService = registeredBillService,
        fallbackBillService = fallbackBillService,
        source = source,
        remoteUrls = listOf(url)
    )
    if (!deletePersisted) {
        Uni.showFailToast("删除同步失败")
    }
}
