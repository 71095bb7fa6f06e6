/*
 * Retries the upload of one certificate image and writes the result back into the album page's
 * shared Compose state. It first marks the slot as uploading, then uploads the image's current
 * source and sends progress into the upload states through updateImageUploadProgress. If the
 * upload fails, the slot keeps a source it can retry from and is set to the "uperr" state. If it
 * succeeds, the remote URL replaces the source, the album update goes to the bill service, and the
 * new image is queued for background persistence. Each state change is followed by
 * syncUploadSnapshot so the session snapshot matches the lists.
 */
package cn.valrorio.book.pages.book.car.album.album

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import cn.valrorio.book.pages.book.car.album.album.components.AlbumUploadState
import cn.valrorio.book.pages.book.car.album.album.components.AlbumVideoItem
import cn.valrorio.book.services.BillAlbumAddImageItem
import cn.valrorio.book.services.BillService
import cn.valrorio.common.models.ImageItem
import cn.valrorio.common.services.isReliableOssOriginalUploadSource

import kotlinx.coroutines.Job

/**
 * The index must be valid for both certificatesImgs and certUploadStates, because both are indexed
 * directly and an out-of-range index throws; the many state holders are passed in so the snapshot
 * and progress helpers can see the whole album, not only the certificate list.
 */
internal suspend fun retryCertificateImageUpload(
    index: Int,
    uploadSessionId: String,
    uploading: MutableState<Boolean>,
    uploadProgress: MutableIntState,
    uploadingVideoType: MutableIntState,
    videoUploadStatus: MutableState<String>,
    videoRetrySource: MutableState<String>,
    videoPendingCover: MutableState<String>,
    carUploadRunning: MutableState<Boolean>,
    certUploadRunning: MutableState<Boolean>,
    conditionUploadRunning: MutableState<Boolean>,
    carVideo: MutableState<String>,
    carImgs: MutableState<List<ImageItem>>,
    certificatesVideo: MutableState<String>,
    certificatesImgs: MutableState<List<ImageItem>>,
    carConditionVideo: MutableState<String>,
    carConditionVideos: MutableState<List<AlbumVideoItem>>,
    transferCarVideo: MutableState<String>,
    carConditionImgs: MutableState<List<ImageItem>>,
    certUploadStates: MutableState<List<AlbumUploadState>>,
    conditionUploadStates: MutableState<List<AlbumUploadState>>,
    carUploadStates: MutableState<List<AlbumUploadState>>,
    conditionOrigins: MutableState<List<String>>,
    carConditionReportImgs: MutableState<List<ImageItem>>,
    carStatusReportImgs: MutableState<List<ImageItem>>,
    carFlawImgs: MutableState<List<ImageItem>>,
    billId: MutableState<Long?>,
    registeredBillService: BillService?,
    fallbackBillService: BillService,
    addedImagePersistenceJob: MutableState<Job?>
) {
    // The slot is reset to uploading at zero progress before any network work, and synced at once,
    // so the snapshot shows the retry has started.
    certUploadStates.value = replaceAt(certUploadStates.value, index, defaultUploadState("uploading", 0f))
    syncUploadSnapshot(
        uploadSessionId, uploading, uploadProgress, uploadingVideoType,
        videoUploadStatus, videoRetrySource, videoPendingCover,
        carUploadRunning, certUploadRunning, conditionUploadRunning,
        carVideo, carImgs, certificatesVideo, certificatesImgs,
        carConditionVideo, carConditionVideos, transferCarVideo,
        carConditionImgs, carUploadStates, certUploadStates,
        conditionUploadStates, conditionOrigins
    )
    // The source is read from the item as it stands now, which may be a local source left by an
    // earlier failed attempt.
    val source = imageUrl(certificatesImgs.value[index])
    // forceReupload is set only for sources that isReliableOssOriginalUploadSource accepts.
    val forcedReupload = isReliableOssOriginalUploadSource(source)
    // The key names the list, the slot and the retry, so index 2 gives "certificates:2:retry" and
    // each slot's retry gets its own cache entry.
    val cacheKey = "certificates:$index:retry"

    // Progress callbacks carry "certificates" and the index, so updateImageUploadProgress changes
    // only this slot's state.
    val uploadResult = uploadImageItem(source, forceReupload = forcedReupload, cacheKey = cacheKey) { progress ->
        updateImageUploadProgress(
            certUploadStates, conditionUploadStates, carUploadStates,
            uploadSessionId, uploading, uploadProgress, uploadingVideoType, videoUploadStatus,
            videoRetrySource, videoPendingCover, carUploadRunning, certUploadRunning, conditionUploadRunning,
            carVideo, carImgs, certificatesVideo, certificatesImgs, carConditionVideo, carConditionVideos, transferCarVideo,
            carConditionImgs, conditionOrigins, "certificates", index, progress
        )
    }

    val remoteUrl = uploadResult.url
    // A blank URL in the result counts as a failed upload.
    if (remoteUrl.isBlank()) {
        // The retrySource reported by the upload is preferred; if that is blank too, the original
        // source is kept, so the item still holds something a later retry can upload.
        val fallbackSource = uploadResult.retrySource.ifBlank { source }
        certificatesImgs.value = replaceAt(
            certificatesImgs.value, index,
            certificatesImgs.value[index].copy(url = fallbackSource)
        )
        certUploadStates.value = replaceAt(certUploadStates.value, index, defaultUploadState("uperr", 0f))
        syncUploadSnapshot(
            uploadSessionId, uploading, uploadProgress, uploadingVideoType, videoUploadStatus,
            videoRetrySource, videoPendingCover, carUploadRunning, certUploadRunning, conditionUploadRunning,
            carVideo, carImgs, certificatesVideo, certificatesImgs, carConditionVideo, carConditionVideos,
            transferCarVideo, carConditionImgs, carUploadStates, certUploadStates, conditionUploadStates,
            conditionOrigins
        )
        // Returning here skips the notification and persistence, so a failed upload never reaches
        // the bill service.
        return
    }

    // Only the url changes; copy keeps sortIndex, type and remarks, which the persistence item
    // below reads back.
    certificatesImgs.value = replaceAt(
        certificatesImgs.value, index,
        certificatesImgs.value[index].copy(url = remoteUrl)
    )
    // defaultUploadState() with no arguments clears this slot's uploading marker.
    certUploadStates.value = replaceAt(certUploadStates.value, index, defaultUploadState())
    syncUploadSnapshot(
        uploadSessionId, uploading, uploadProgress, uploadingVideoType, videoUploadStatus,
        videoRetrySource, videoPendingCover, carUploadRunning, certUploadRunning, conditionUploadRunning,
        carVideo, carImgs, certificatesVideo, certificatesImgs, carConditionVideo, carConditionVideos,
        transferCarVideo, carConditionImgs, carUploadStates, certUploadStates, conditionUploadStates,
        conditionOrigins
    )
    // The notification is labelled "cert_image_retry" and runs after the sync, so the certificate
    // list it receives already holds the remote URL.
    notifyVehicleAlbumUpdated(
        billId, carConditionVideos, carVideo, carImgs,
        carConditionReportImgs, carStatusReportImgs, carFlawImgs,
        certificatesVideo, certificatesImgs, carConditionVideo,
        transferCarVideo, carConditionImgs,
        registeredBillService, fallbackBillService, "cert_image_retry"
    )
    // Only the retried image is sent, under "certificates", with sourceIndex taken from its
    // sortIndex rather than from index; the job is kept in addedImagePersistenceJob.
    persistAddedImagesInBackground(
        billId = billId,
        registeredBillService = registeredBillService,
        fallbackBillService = fallbackBillService,
        addedImagePersistenceJob = addedImagePersistenceJob,
        storage = "certificates",
        images = listOf(
            BillAlbumAddImageItem(
                sourceIndex = certificatesImgs.value[index].sortIndex,
                url = remoteUrl,
                type = certificatesImgs.value[index].type,
                remarks = certificatesImgs.value[index].remarks
            )
        )
    )
}
