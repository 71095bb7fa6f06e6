/*
 * Sends the edited remarks of one condition-album image, cut to twelve characters, to the bill
 * service under the "condition" group, together with the image URL, type index and the current
 * bill id.
 */
package cn.valrorio.book.pages.book.car.album.album

import androidx.compose.runtime.MutableState
import cn.valrorio.book.services.BillService
import cn.valrorio.common.models.ImageItem

internal suspend fun updateAlbumRemarks(
    url: String,
    typeIndex: Int,
    latestItem: ImageItem,
    registeredBillService: BillService?,
    fallbackBillService: BillService,
    billId: MutableState<Long>,
) {
    // When billService yields no service, the update is skipped with no error and no retry.
    val service = billService(registeredBillService, fallbackBillService, billId) ?: return
    // Remarks are limited to 12 characters.
    val remarks = latestItem.remarks.take(12)
    val resolvedBillId = billId.readBillId()
    service.setAlbumImageRemarks("condition", url, typeIndex, remarks, resolvedBillId)
}
