/*
 * Retries the upload of a single condition-album image and writes the result back into the shared
 * Compose state. The flow marks the slot as uploading, uploads from the image's current URL while
 * streaming progress into the upload states, and then takes one of two branches. On failure it
 * keeps a retryable URL and marks the slot "uperr". On success it swaps in the uploaded URL,
 * clears the slot's origin and state, notifies the vehicle album and queues the image for
 * background persistence. After every state change it calls syncUploadSnapshot with the full set
 * of album state, so that call always sees the latest lists.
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
 * The index must be valid for carConditionImgs, because the image is read with [index], which
 * throws when the index is out of range. The type is only used in the added-image record built on
 * success.
 */
internal suspend fun retryConditionImageUpload(
    index: Int,
    type: Int,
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
    carUploadStates: MutableState<List<AlbumUploadState>>,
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
) {
    // Resets the slot to "uploading" at 0 progress before any network work, so the UI shows the
    // retry at once, even if the retry came from an error state.
    conditionUploadStates.writeUploadStates(
        conditionUploadStates.readUploadStates().replaceAt(index, defaultUploadState("uploading", 0f))
    )
    // The snapshot is synced right after the state write so it includes the new "uploading" state.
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
        conditionOrigins = conditionOrigins,
    )
    // The upload source is the image's current URL. After an earlier failure, this is the fallback
    // URL stored by the failure branch below.
    val source = imageUrl(carConditionImgs.readImgs()[index])
    // The tag embeds the slot, so retrying index 2 uploads as "condition:2:retry". Each progress
    // callback routes through updateImageUploadProgress with group "condition" and this index, so
    // only this slot's progress moves.
    val uploadResult = uploadImageItem(source, isReliableOssOriginalUploadSource(source), "condition:$index:retry") { fileProgress ->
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
            group = "condition",
            index = index,
            progress = fileProgress,
        )
    }
    // A blank URL in the result is treated as a failed upload.
    if (uploadResult.url.isBlank()) {
        // Keep a source the image can be retried from: the reported retry source, else the original one.
        val fallbackUrl = uploadResult.retrySource.takeIf { it.isNotBlank() } ?: source
        // copy changes only imageUrl, so the image keeps its sort index and remarks.
        carConditionImgs.writeImgs(carConditionImgs.readImgs().replaceAt(index, carConditionImgs.readImgs()[index].copy(imageUrl = fallbackUrl)))
        // The slot ends at "uperr" with 0 progress, and conditionOrigins is left untouched for a
        // later retry.
        conditionUploadStates.writeUploadStates(
            conditionUploadStates.readUploadStates().replaceAt(index, defaultUploadState("uperr", 0f))
        )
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
            conditionOrigins = conditionOrigins,
        )
    } else {
        // The origin has to be read here, before the write below blanks it. Otherwise the
        // added-image record would get an empty originUrl. getOrNull plus orEmpty yields "" when
        // the origins list is shorter than the image list.
        val originalUrl = conditionOrigins.readOrigins().getOrNull(index).orEmpty()
        carConditionImgs.writeImgs(carConditionImgs.readImgs().replaceAt(index, carConditionImgs.readImgs()[index].copy(imageUrl = uploadResult.url)))
        // The default upload state marks the slot as finished. Together with the blanked origin,
        // this leaves no retry data for the slot.
        conditionUploadStates.writeUploadStates(conditionUploadStates.readUploadStates().replaceAt(index, defaultUploadState()))
        conditionOrigins.writeOrigins(conditionOrigins.readOrigins().replaceAt(index, ""))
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
            conditionOrigins = conditionOrigins,
        )
        // The album notification runs only after the snapshot sync, so it is built from the
        // updated lists, with the reason "condition_image_retry".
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
            registeredBillService = registeredBillService,
            fallbackBillService = fallbackBillService,
            reason = "condition_image_retry",
        )
        // The record is read from the list after the URL write, so it carries the new URL together
        // with the image's own sort index and remarks.
        val addImage = BillAlbumAddImageItem(
            sort = carConditionImgs.readImgs()[index].sortIndex,
            image = uploadResult.url,
            type = type,
            originUrl = originalUrl,
            remarks = carConditionImgs.readImgs()[index].remarks
        )
        // The single-item list is handed off for background persistence under the "condition"
        // group, using addedImagePersistenceJob and the same bill id and services.
        persistAddedImagesInBackground(
            billId = billId,
            registeredBillService = registeredBillService,
            fallbackBillService = fallbackBillService,
            addedImagePersistenceJob = addedImagePersistenceJob,
            group = "condition",
            addImgs = listOf(addImage),
        )
    }
}
