/*
 * Saves added album images in a group through the given service and returns its result. A null
 * service gives false without any call.
 */
package cn.valrorio.book.pages.book.car.album.album

import cn.valrorio.book.services.BillAlbumAddImageItem
import cn.valrorio.book.services.BillService

suspend fun albumPersistAddedImages(
    targetService: BillService?,
    group: String,
    images: List<BillAlbumAddImageItem>,
    targetBillId: Long
): Boolean {
    if (targetService == null) return false
    return targetService.saveAlbumImages(group, images, targetBillId)
}
