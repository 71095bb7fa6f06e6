/*
 * Retries the upload of one image in the car group and writes the outcome back into Compose state
 * shared with the other album groups. The call marks the slot as uploading, uploads the image
 * while reporting progress, then either restores the image source with an error state or swaps in
 * the returned URL. After every state change it passes the full set of state holders to
 * syncUploadSnapshot. Only a successful upload goes on to notify the album update and hand the new
 * image to the background persistence step, together with the shared job holder.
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

/** 重新上传单张车辆图片，成功后同步相册并在后台保存新增图片。 */
internal class CarRetryUpload(
    private val carUploadStates: MutableState<List<AlbumUploadState>>,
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
    private val certUploadStates: MutableState<List<AlbumUploadState>>,
    private val conditionUploadStates: MutableState<List<AlbumUploadState>>,
    private val conditionOrigins: MutableState<List<String>>,
    private val billId: MutableState<Long?>,
    private val carConditionReportImgs: MutableState<List<ImageItem>>,
    private val carStatusReportImgs: MutableState<List<ImageItem>>,
    private val carFlawImgs: MutableState<List<ImageItem>>,
    private val registeredBillService: BillService,
    private val fallbackBillService: BillService,
    private val addedImagePersistenceJob: MutableState<Job?>
) {
    // Callers must pass an inx that is a valid position in both carImgs and carUploadStates,
    // because the method indexes both lists directly. Each step replaces whole list values rather
    // than changing items in place, so observers of these MutableState holders see every
    // transition.
    internal suspend operator fun invoke(ins: Int, inx: Int) {
        // The slot is marked as uploading at zero progress before any network work, so the item
        // shows its retry state at once.
        carUploadStates.value = carUploadStates.value.replaceAt(
            inx,
            defaultUploadState(status = "uploading", progress = 0f)
        )
        // The snapshot is synced with the uploading state before the upload starts.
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
        // The image is read after the slot is marked, and it is taken from the current list value
        // at index inx.
        val img = carImgs.value[inx]
        // imgSrc is kept for later use. On failure it becomes the fallback source when the upload
        // returns no retry source.
        val imgSrc = imageUrl(img)
        // Whether the reliable original-upload path is used depends only on the image's current
        // source. The same imgSrc is then handed to the upload.
        val useImageReliableUpload = isReliableOssOriginalUploadSource(imgSrc)
        // The tag carries the group, index and retry marker, so inx 3 gives "car:3:retry". Each
        // progress callback forwards the value with group "car" and this index, and it also passes
        // all the shared state holders.
        val uploaded = uploadImageItem(
            imgSrc = imgSrc,
            useImageReliableUpload = useImageReliableUpload,
            tag = "car:$inx:retry",
            onProgress = { progressValue ->
                updateImageUploadProgress(
                    carUploadStates = carUploadStates,
                    certUploadStates = certUploadStates,
                    conditionUploadStates = conditionUploadStates,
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
                    group = "car",
                    index = inx,
                    progress = progressValue
                )
            }
        )
        // A blank URL is the only failure signal checked here. Any non-blank URL counts as
        // success.
        if (uploaded.url.isBlank()) {
            // If the upload gives a non-blank retry source, that source is used. Otherwise the
            // original imgSrc is kept. For example, a blank retrySource leaves the item pointing
            // at the same source it had before the retry.
            val errorSource = uploaded.retrySource.ifBlank { imgSrc }
            // Only src changes, through copy. The other fields of the item at inx are read from
            // the list value as it is now, after the upload.
            carImgs.value = carImgs.value.replaceAt(
                inx,
                carImgs.value[inx].copy(src = errorSource)
            )
            // The slot gets the "uperr" status with progress reset to 0f.
            carUploadStates.value = carUploadStates.value.replaceAt(
                inx,
                defaultUploadState(status = "uperr", progress = 0f)
            )
            // Syncing after the error state means the snapshot holds the failed status and the
            // chosen retry source, not the earlier uploading state.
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
        } else {
            // On success the remote URL becomes the item's source for display and for the
            // persisted record.
            val remoteUrl = uploaded.url
            // The item at inx is re-read after the upload and only its src is replaced. Its
            // sortIndex is therefore kept for the persistence step further down.
            carImgs.value = carImgs.value.replaceAt(
                inx,
                carImgs.value[inx].copy(src = remoteUrl)
            )
            // The argument-free default state replaces the uploading state for this slot.
            carUploadStates.value = carUploadStates.value.replaceAt(
                inx,
                defaultUploadState()
            )
            // The snapshot is synced here before the album notification and persistence, so it
            // already reflects the new URL.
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
            // This runs only on the success branch. It receives every image and video list,
            // including the report and flaw lists that this class otherwise never touches, and it
            // uses the same tag-style identifier for this retry path.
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
                tag = "car_image_retry"
            )
            // A single-item list is sent under group "car". The item takes its sortIndex from the
            // list after the src update, and its URL is the remote URL, not the original local
            // source. The shared addedImagePersistenceJob holder is passed along, so this step
            // works with the one job reference that other uploads also use.
            persistAddedImagesInBackground(
                billId = billId,
                registeredBillService = registeredBillService,
                fallbackBillService = fallbackBillService,
                addedImagePersistenceJob = addedImagePersistenceJob,
                group = "car",
                items = listOf(
                    BillAlbumAddImageItem(
                        sortIndex = carImgs.value[inx].sortIndex,
                        url = remoteUrl,
                        0
                    )
                )
            )
        }
    }
}
