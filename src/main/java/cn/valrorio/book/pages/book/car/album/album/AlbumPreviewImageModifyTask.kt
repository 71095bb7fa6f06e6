/*
 * Has the bill service picked by albumBillService modify an album image on the IO dispatcher. It
 * maps source with toModifyType and passes target, temp and the current billId value. If no
 * service is found, the safe call skips it without notice.
 */
package cn.valrorio.book.pages.book.car.album.album

import androidx.compose.runtime.MutableState

import cn.valrorio.book.services.BillService

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun albumPreviewImageModifyTask(
    source: String,
    target: String,
    temp: String,
    registeredBillService: BillService?,
    fallbackBillService: BillService?,
    billId: MutableState<Long>
) {
    withContext(Dispatchers.IO) {
        albumBillService(registeredBillService, fallbackBillService, billId)?.modifyAlbumImage(
            source.toModifyType(),
            target,
            temp,
            billId.value
        )
    }
}
