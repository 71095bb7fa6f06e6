/*
 * Uploads one certificate image that has been appended to the album, as a suspend function value
 * of (index, path). It writes progress and results into the same MutableState holders the album
 * screen reads. Each call goes through fixed phases: mark the slot as uploading and sync the
 * shared upload snapshot, then upload while reporting progress, then branch on the result. A
 * failed upload stores a retry source and an error state and stops there. A successful upload
 * stores the URL, syncs again, notifies that the vehicle album changed and starts a background
 * save of the new image.
 */
package cn.valrorio.book.pages.book.car.album.album

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.valrorio.book.pages.book.car.album.album.components.AlbumUploadState
import cn.valrorio.book.pages.book.car.album.album.components.AlbumVideoItem
import cn.valrorio.book.services.BillAlbumAddImageItem
import cn.valrorio.book.services.BillService
import cn.valrorio.common.models.ImageItem
import kotlinx.coroutines.Job

// Uploads one appended certificate image and records the result in the album state.
internal class AppendCertImagesUploadLambda(
    private val start: Int,
    private val originalSelected: Boolean,
    private val imageType: Int,
    private val certUploadStates: MutableState<List<AlbumUploadState>>,
    private val uploadSessionId: String,
    private val uploading: MutableState<Boolean>,
    private val uploadProgress: MutableIntState,
    private val uploadingVideoType: MutableIntState,
    private val videoUploadStatus: MutableState<String>,
    private val videoRetrySource: MutableState<String>,
    private val videoPendingCover: MutableState<String>,
    private val carUploadRunning: MutableState<Boolean>,
    private val certUploadRunning: MutableState<Boolean>,
    private val conditionUploadRunning: MutableState<Boolean>,
    private val carVideo: MutableState<String>,
    private val carImgs: MutableState<List<ImageItem>>,
    private val certificatesVideo: MutableState<String>,
    private val certificatesImgs: MutableState<List<ImageItem>>,
    private val carConditionVideo: MutableState<String>,
    private val carConditionVideos: MutableState<List<AlbumVideoItem>>,
    private val transferCarVideo: MutableState<String>,
    private val carConditionImgs: MutableState<List<ImageItem>>,
    private val carUploadStates: MutableState<List<AlbumUploadState>>,
    private val conditionUploadStates: MutableState<List<AlbumUploadState>>,
    private val conditionOrigins: MutableState<List<String>>,
    private val billId: MutableState<Long?>,
    private val carConditionReportImgs: MutableState<List<ImageItem>>,
    private val carStatusReportImgs: MutableState<List<ImageItem>>,
    private val carFlawImgs: MutableState<List<ImageItem>>,
    private val registeredBillService: BillService?,
    private val fallbackBillService: BillService,
    private val addedImagePersistenceJob: MutableState<Job?>
) : suspend (Int, String) -> Unit {
    // The index is relative to this batch. The caller must already have put a placeholder in
    // certificatesImgs and certUploadStates at start + index, because both lists are replaced and
    // read at that position.
    override suspend fun invoke(index: Int, imgpath: String) {
        // Maps the batch index to an absolute slot. For example, start = 3 and index = 1 give slot
        // 4, so the upload key below becomes "certificates:4".
        val uploadIndex = start + index
        // Puts the slot into the "uploading" state at 0 progress before any network work, so the
        // snapshot synced next already shows it as in progress.
        certUploadStates.value = certUploadStates.value.replaceAt(uploadIndex, albumDefaultUploadState("uploading", 0f))
        // Runs after each change to the certificate lists in this method, so the shared upload
        // snapshot always matches the newest certificate state.
        albumSyncUploadSnapshot(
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
        // Suspends until the upload finishes. Progress values arrive through onProgress and are
        // routed by media key "certificates" and the absolute slot, so concurrent uploads in other
        // slots or sections stay separate.
        val uploadResult = albumUploadImageItem(
            imgpath = imgpath,
            originalSelected = originalSelected,
            uploadKey = "certificates:$uploadIndex",
            onProgress = { value ->
                albumUpdateImageUploadProgress(
                    previewImgs = certUploadStates,
                    businessImgs = conditionUploadStates,
                    imgUploadStates = carUploadStates,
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
                    mediaKey = "certificates",
                    index = uploadIndex,
                    progress = value
                )
            }
        )
        // A blank URL is the failure signal. No exception path is handled here.
        if (uploadResult.url.isBlank()) {
            // Keep a source to retry from: the upload's retry source, or the original local path.
            certificatesImgs.value = certificatesImgs.value.replaceAt(uploadIndex, certificatesImgs.value[uploadIndex].copy(url = uploadResult.retrySource.ifBlank { imgpath }))
            // The "uperr" state at 0 progress marks this slot as failed. It is set after the retry
            // source is written, so the slot already holds something to retry from when the error
            // shows.
            certUploadStates.value = certUploadStates.value.replaceAt(uploadIndex, albumDefaultUploadState("uperr", 0f))
            // Publishes the failed state to the shared snapshot before leaving.
            albumSyncUploadSnapshot(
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
            // Returning here skips the album notification and the persistence step, so a failed
            // image is never reported or saved with the bill.
            return
        }
        // Only a non-blank URL reaches this point.
        val uploadedUrl = uploadResult.url
        // Only the url field changes. Other fields of the placeholder, such as sortIndex, are kept
        // by copy.
        certificatesImgs.value = certificatesImgs.value.replaceAt(uploadIndex, certificatesImgs.value[uploadIndex].copy(url = uploadedUrl))
        // The no-argument default state replaces "uploading", which clears this slot's in-progress
        // marker.
        certUploadStates.value = certUploadStates.value.replaceAt(uploadIndex, albumDefaultUploadState())
        // Syncs before the notification, so the shared snapshot already holds the new URL and
        // cleared state when the album update goes out.
        albumSyncUploadSnapshot(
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
        // Sends the full current media lists, tagged "cert_image_upload". It uses the registered
        // bill service when present, with the fallback one passed along. It relies on billId,
        // which may be null.
        albumNotifyVehicleAlbumUpdated(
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
            businessType = "cert_image_upload"
        )
        // Reads sortIndex from the item just updated, which is the placeholder's own value, so the
        // stored order matches the slot's position in the list.
        val sortIndex = certificatesImgs.value[uploadIndex].sortIndex
        // Saves only this one image, as a one-item list with the imageType given to the
        // constructor. The shared addedImagePersistenceJob holder lets the helper coordinate with
        // other background saves, and this method does not wait for it to finish.
        albumPersistAddedImagesInBackground(
            billId = billId,
            registeredBillService = registeredBillService,
            fallbackBillService = fallbackBillService,
            addedImagePersistenceJob = addedImagePersistenceJob,
            mediaKey = "certificates",
            items = listOf(BillAlbumAddImageItem(sortIndex = sortIndex, url = uploadedUrl, imageType = imageType))
        )
    }
}
