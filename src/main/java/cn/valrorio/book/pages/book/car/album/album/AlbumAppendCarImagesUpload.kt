/*
 * Uploads one newly appended car image and records the outcome in the shared album state. The
 * image's slot is start plus index. The slot is first marked as uploading, then the upload runs
 * and reports progress for that slot back into the states. The slot then ends either as failed
 * with a retry source or with the uploaded URL. Each change to the slot is followed by
 * syncUploadSnapshot with the full set of album states. Only on success does the code notify the
 * album update and hand the added image to background persistence through the registered or
 * fallback BillService.
 */
package cn.valrorio.book.pages.book.car.album.album

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.valrorio.book.pages.book.car.album.album.components.AlbumUploadState
import cn.valrorio.book.pages.book.car.album.album.components.AlbumVideoItem
import cn.valrorio.book.services.BillAlbumAddImageItem
import cn.valrorio.book.services.BillService
import cn.valrorio.common.models.ImageItem
import cn.valrorio.common.services.ReliableImageUploadResult
import kotlinx.coroutines.Job

/**
 * This function suspends while the upload runs, so it must be called from a coroutine. The
 * MutableState parameters are shared with the caller; this function writes only carImgs and
 * carUploadStates directly and passes the rest on. originalSelected is forwarded unchanged to
 * uploadImageItem.
 */
internal suspend fun appendCarImagesUpload(
    start: Int,
    originalSelected: Boolean,
    carUploadStates: MutableState<List<AlbumUploadState>>,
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
    conditionOrigins: MutableState<List<String>>,
    billId: MutableState<Long>,
    carConditionReportImgs: MutableState<List<ImageItem>>,
    carStatusReportImgs: MutableState<List<ImageItem>>,
    carFlawImgs: MutableState<List<ImageItem>>,
    registeredBillService: BillService?,
    fallbackBillService: BillService,
    addedImagePersistenceJob: MutableState<Job?>,
    index: Int,
    uri: String
) {
    // This is the slot in both carImgs and carUploadStates; for example, start 3 and index 2 give
    // slot 5. carImgs must already hold an item at that slot, because it is read with [eventIndex]
    // below and an out-of-range slot throws IndexOutOfBoundsException.
    val eventIndex = start + index
    // The slot is marked as uploading with zero progress before any network work, so the pending
    // state can be seen while the upload waits.
    carUploadStates.value = carUploadStates.value
        .replaceAt(eventIndex, defaultUploadState(stage = "uploading", progress = 0f))
    // The uploading stage goes into the snapshot before the upload begins.
    syncUploadSnapshot(
        uploadSessionId = uploadSessionId,
        uploading = uploading,
        uploadProgress = uploadProgress,
        uploadingVideoType = uploadingVideoType,
        videoUploadStatus = videoUploadStatus,
        videoRetrySource = videoRetrySource,
        videoPendingCover = videoPendingCover,
        carUploadRunning = carUploadRunning,
        certUploadRunning = certUploadRunning,
        conditionUploadRunning = conditionUploadRunning,
        carVideo = carVideo,
        carImgs = carImgs,
        certificatesVideo = certificatesVideo,
        certificatesImgs = certificatesImgs,
        carConditionVideo = carConditionVideo,
        carConditionVideos = carConditionVideos,
        transferCarVideo = transferCarVideo,
        carConditionImgs = carConditionImgs,
        carUploadStates = carUploadStates,
        certUploadStates = certUploadStates,
        conditionUploadStates = conditionUploadStates,
        conditionOrigins = conditionOrigins
    )
    // progressKey ties progress to this slot, for example "car:5" for slot 5. Each progress value
    // is routed through updateImageUploadProgress with category "car" and the same eventIndex.
    val uploaded: ReliableImageUploadResult = uploadImageItem(
        input = uri,
        originalSelected = originalSelected,
        progressKey = "car:$eventIndex",
        onProgress = { progress ->
            updateImageUploadProgress(
                certUploadStates = certUploadStates,
                conditionUploadStates = conditionUploadStates,
                carUploadStates = carUploadStates,
                uploadSessionId = uploadSessionId,
                uploading = uploading,
                uploadProgress = uploadProgress,
                uploadingVideoType = uploadingVideoType,
                videoUploadStatus = videoUploadStatus,
                videoRetrySource = videoRetrySource,
                videoPendingCover = videoPendingCover,
                carUploadRunning = carUploadRunning,
                certUploadRunning = certUploadRunning,
                conditionUploadRunning = conditionUploadRunning,
                carVideo = carVideo,
                carImgs = carImgs,
                certificatesVideo = certificatesVideo,
                certificatesImgs = certificatesImgs,
                carConditionVideo = carConditionVideo,
                carConditionVideos = carConditionVideos,
                transferCarVideo = transferCarVideo,
                carConditionImgs = carConditionImgs,
                conditionOrigins = conditionOrigins,
                category = "car",
                eventIndex = eventIndex,
                progress = progress
            )
        }
    )
    // A blank url is treated as a failed upload, and any non-blank url as success.
    if (uploaded.url.isBlank()) {
        // Keep a retryable source on the item and mark it as failed
        carImgs.value = carImgs.value.replaceAt(
            eventIndex,
            carImgs.value[eventIndex].copy(imgUrl = uploaded.retrySource.ifBlank { uri })
        )
        // The failed stage "uperr" with zero progress replaces the uploading stage. The item above
        // keeps uploaded.retrySource, or the original uri when that is blank, so a later attempt
        // still has a source.
        carUploadStates.value = carUploadStates.value
            .replaceAt(eventIndex, defaultUploadState(stage = "uperr", progress = 0f))
        syncUploadSnapshot(
            uploadSessionId = uploadSessionId,
            uploading = uploading,
            uploadProgress = uploadProgress,
            uploadingVideoType = uploadingVideoType,
            videoUploadStatus = videoUploadStatus,
            videoRetrySource = videoRetrySource,
            videoPendingCover = videoPendingCover,
            carUploadRunning = carUploadRunning,
            certUploadRunning = certUploadRunning,
            conditionUploadRunning = conditionUploadRunning,
            carVideo = carVideo,
            carImgs = carImgs,
            certificatesVideo = certificatesVideo,
            certificatesImgs = certificatesImgs,
            carConditionVideo = carConditionVideo,
            carConditionVideos = carConditionVideos,
            transferCarVideo = transferCarVideo,
            carConditionImgs = carConditionImgs,
            carUploadStates = carUploadStates,
            certUploadStates = certUploadStates,
            conditionUploadStates = conditionUploadStates,
            conditionOrigins = conditionOrigins
        )
        // Returning here skips the album notification and the persistence below, so a failed image
        // is never sent on.
        return
    }
    // On success the item's imgUrl becomes the uploaded URL, and copy keeps the item's other
    // fields.
    carImgs.value = carImgs.value.replaceAt(eventIndex, carImgs.value[eventIndex].copy(imgUrl = uploaded.url))
    // defaultUploadState() with no arguments clears the slot after success, unlike the "uploading"
    // and "uperr" stages set earlier.
    carUploadStates.value = carUploadStates.value.replaceAt(eventIndex, defaultUploadState())
    // This sync runs after both slot writes, so it sees the final URL and state together.
    syncUploadSnapshot(
        uploadSessionId = uploadSessionId,
        uploading = uploading,
        uploadProgress = uploadProgress,
        uploadingVideoType = uploadingVideoType,
        videoUploadStatus = videoUploadStatus,
        videoRetrySource = videoRetrySource,
        videoPendingCover = videoPendingCover,
        carUploadRunning = carUploadRunning,
        certUploadRunning = certUploadRunning,
        conditionUploadRunning = conditionUploadRunning,
        carVideo = carVideo,
        carImgs = carImgs,
        certificatesVideo = certificatesVideo,
        certificatesImgs = certificatesImgs,
        carConditionVideo = carConditionVideo,
        carConditionVideos = carConditionVideos,
        transferCarVideo = transferCarVideo,
        carConditionImgs = carConditionImgs,
        carUploadStates = carUploadStates,
        certUploadStates = certUploadStates,
        conditionUploadStates = conditionUploadStates,
        conditionOrigins = conditionOrigins
    )
    // The notification receives every album list, not only this image, and is tagged with reason
    // "car_image_upload". registeredBillService may be null, and fallbackBillService is passed
    // alongside it.
    notifyVehicleAlbumUpdated(
        billId = billId,
        carConditionVideos = carConditionVideos,
        carVideo = carVideo,
        carImgs = carImgs,
        carConditionReportImgs = carConditionReportImgs,
        carStatusReportImgs = carStatusReportImgs,
        carFlawImgs = carFlawImgs,
        certificatesVideo = certificatesVideo,
        certificatesImgs = certificatesImgs,
        carConditionVideo = carConditionVideo,
        transferCarVideo = transferCarVideo,
        carConditionImgs = carConditionImgs,
        primaryBillService = registeredBillService,
        fallbackBillService = fallbackBillService,
        reason = "car_image_upload"
    )
    // Only this one image is sent, with uid equal to the slot (5 in the example above), the
    // uploaded URL, and 0 as the third argument. addedImagePersistenceJob is the same shared
    // holder the caller passed in.
    persistAddedImagesInBackground(
        billId = billId,
        primaryBillService = registeredBillService,
        fallbackBillService = fallbackBillService,
        addedImagePersistenceJob = addedImagePersistenceJob,
        category = "car",
        addedImages = listOf(
            BillAlbumAddImageItem(
                uid = eventIndex,
                imgUrl = uploaded.url,
                0
            )
        )
    )
}
