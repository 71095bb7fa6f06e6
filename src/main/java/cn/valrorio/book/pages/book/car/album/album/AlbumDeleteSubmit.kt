/*
 * Deletes the selected album images from local state first, then syncs those deletions to the
 * server and shows a toast with the outcome. Remote URLs and condition origins are captured before
 * the lists shrink, so server calls and origin realignment still see the deleted items. Upload
 * states and origins are rebuilt from the surviving lists, then the car, certificate and condition
 * deletions run one after another. Placeholder syncing runs under the shared mutex only when new
 * placeholders appeared.
 */
package cn.valrorio.book.pages.book.car.album.album

import androidx.compose.runtime.MutableState

import cn.valrorio.book.pages.book.car.album.album.components.AlbumUploadState
import cn.valrorio.book.services.BillService
import cn.valrorio.common.models.ImageItem
import cn.valrorio.common.utils.Uni

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

suspend fun albumDeleteSubmit(
    conditionPersistenceMutex: Mutex,
    selectedKeys: MutableState<List<String>>,
    carImgs: MutableState<List<ImageItem>>,
    carConditionReportImgs: MutableState<List<ImageItem>>,
    carStatusReportImgs: MutableState<List<ImageItem>>,
    carFlawImgs: MutableState<List<ImageItem>>,
    certificatesImgs: MutableState<List<ImageItem>>,
    carConditionImgs: MutableState<List<ImageItem>>,
    pendingConditionPlaceholderUrls: MutableState<Set<String>>,
    carUploadStates: MutableState<List<AlbumUploadState>>,
    certUploadStates: MutableState<List<AlbumUploadState>>,
    conditionUploadStates: MutableState<List<AlbumUploadState>>,
    conditionOrigins: MutableState<List<String>>,
    isDeleteMode: MutableState<Boolean>,
    billId: MutableState<Long>,
    registeredBillService: BillService,
    fallbackBillService: BillService,
) {
    val carKeys = keyIndexes(selectedKeys, "car")
    val certKeys = keyIndexes(selectedKeys, "certificates")
    val conditionKeys = keyIndexes(selectedKeys, "condition")
    // Images from the condition-report, status-report and flaw lists are merged into the car URLs,
    // so all four lists are persisted under the single "car" category below.
    val carUrls = (
        collectRemoteUrls(carImgs.value, carKeys) +
            collectRemoteUrls(carConditionReportImgs.value, keyIndexes(selectedKeys, "carConditionReport")) +
            collectRemoteUrls(carStatusReportImgs.value, keyIndexes(selectedKeys, "carStatusReport")) +
            collectRemoteUrls(carFlawImgs.value, keyIndexes(selectedKeys, "carFlaw"))
        )
    val certUrls = collectRemoteUrls(certificatesImgs.value, certKeys)
    val conditionUrls = collectRemoteUrls(carConditionImgs.value, conditionKeys, true)
    // Condition URLs are paired with origins by position before removal; zip stops at the shorter
    // list, and a repeated URL keeps its last origin.
    val originByUrl = carConditionImgs.value.map { imageUrl(it) }.zip(conditionOrigins.value).toMap()
    carImgs.value = removeIndexes(carImgs.value, carKeys)
    carConditionReportImgs.value = removeIndexes(carConditionReportImgs.value, keyIndexes(selectedKeys, "carConditionReport"))
    carStatusReportImgs.value = removeIndexes(carStatusReportImgs.value, keyIndexes(selectedKeys, "carStatusReport"))
    carFlawImgs.value = removeIndexes(carFlawImgs.value, keyIndexes(selectedKeys, "carFlaw"))
    certificatesImgs.value = removeIndexes(certificatesImgs.value, certKeys)
    val remainingCondition = removeIndexes(carConditionImgs.value, conditionKeys)
    val remainingConditionUrls = remainingCondition.map { imageUrl(it) }.toSet()
    // Placeholders are only topped up when a condition image was actually removed.
    carConditionImgs.value = if (conditionKeys.isNotEmpty()) {
        ensureInitialOtherPlaceholders(remainingCondition)
    } else {
        remainingCondition
    }
    // This keeps only placeholder URLs added by the call above. Placeholders that survived the
    // deletion are excluded.
    val newPlaceholderUrls = carConditionImgs.value
        .map { imageUrl(it) }
        .filter { it.isPlaceholderUrl() && it !in remainingConditionUrls }
        .toSet()
    val currentConditionUrls = carConditionImgs.value.map { imageUrl(it) }.toSet()
    // Pending placeholders no longer on screen are dropped, and the newly added ones are queued.
    pendingConditionPlaceholderUrls.value = pendingConditionPlaceholderUrls.value
        .filter { it in currentConditionUrls }
        .toSet() + newPlaceholderUrls
    carUploadStates.value = carImgs.value.map { image -> uploadStateFor(imageUrl(image)) }
    certUploadStates.value = certificatesImgs.value.map { image -> uploadStateFor(imageUrl(image)) }
    conditionUploadStates.value = carConditionImgs.value.map { image -> uploadStateFor(imageUrl(image)) }
    // Origins are realigned by URL to the new order. New placeholders have no recorded origin and
    // get "".
    conditionOrigins.value = carConditionImgs.value.map { originByUrl[imageUrl(it)] ?: "" }
    exitDeleteMode(isDeleteMode, selectedKeys)
    val carDeleteOk = persistDeleteImages(billId, registeredBillService, fallbackBillService, "car", carUrls)
    // The calls are chained with &&, so a failed car deletion skips the certificate and condition
    // calls entirely. That leaves conditionDeleteOk true only when all three succeeded.
    val certDeleteOk = carDeleteOk && persistDeleteImages(billId, registeredBillService, fallbackBillService, "certificates", certUrls)
    val conditionDeleteOk = certDeleteOk && persistDeleteImages(billId, registeredBillService, fallbackBillService, "condition", conditionUrls)
    if (newPlaceholderUrls.isEmpty()) {
        // Local removal has already happened, so the message always reports deletion and only
        // flags sync trouble.
        Uni.showToast(if (carDeleteOk && conditionDeleteOk) "删除成功" else "删除成功，部分同步失败")
        return
    }
    // The mutex serializes placeholder persistence with any other code that locks the same
    // conditionPersistenceMutex.
    val placeholderOk = conditionPersistenceMutex.withLock {
        syncPendingConditionPlaceholders(
            pendingConditionPlaceholderUrls = pendingConditionPlaceholderUrls,
            carConditionImgs = carConditionImgs,
            billId = billId,
            registeredBillService = registeredBillService,
            fallbackBillService = fallbackBillService,
        )
    }
    Uni.showToast(if (carDeleteOk && conditionDeleteOk && placeholderOk) "删除成功" else "删除成功，部分同步失败")
}
