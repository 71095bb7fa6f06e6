/*
 * Handles a newly picked video by first showing a cover in the slot chosen by type, then starting
 * the upload. Every change goes through the Compose state holders passed in. Nothing is returned.
 * Order matters: the cover is set first, then albumSyncUploadSnapshot runs, so it already sees the
 * new cover. albumPerformPendingVideoUpload runs last, after the snapshot call returns.
 */
package cn.valrorio.book.pages.book.car.album.album

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import cn.valrorio.book.pages.book.car.album.album.components.AlbumUploadState
import cn.valrorio.book.pages.book.car.album.album.components.AlbumVideoItem
import cn.valrorio.book.services.BillService
import cn.valrorio.common.models.ImageItem

suspend fun albumOnVideoTapUpload(
    uri: String,
    type: Int,
    carVideo: MutableState<String>,
    certificatesVideo: MutableState<String>,
    transferCarVideo: MutableState<String>,
    carConditionVideos: MutableState<List<AlbumVideoItem>>,
    carConditionVideo: MutableState<String>,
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
    carImgs: MutableState<List<ImageItem>>,
    certificatesImgs: MutableState<List<ImageItem>>,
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
    fallbackBillService: BillService?
) {
    // If albumCreateLocalVideoCover gives a blank result, the raw uri itself is shown as the cover
    // instead.
    val localCover = albumCreateLocalVideoCover(uri).ifBlank { uri }
    // 0: car, 1: certificates, 3: transfer, otherwise car condition videos
    when (type) {
        0 -> carVideo.value = localCover
        1 -> certificatesVideo.value = localCover
        3 -> transferCarVideo.value = localCover
        else -> {
            // Appending creates a new list, so the state gets a new value. Each call adds one
            // condition video; for example, two existing videos become three.
            carConditionVideos.value = carConditionVideos.value + AlbumVideoItem(localCover)
            // carConditionVideo mirrors the first condition video, not the one just added. If the
            // list held [a] before, it becomes [a, b] and this value stays a.
            carConditionVideo.value = carConditionVideos.value.firstOrNull()?.url.orEmpty()
        }
    }
    // This call gets the video and image holders after the cover was assigned above, along with
    // every running flag and upload-state list.
    albumSyncUploadSnapshot(
        uploadSessionId, uploading, uploadProgress,
        uploadingVideoType, videoUploadStatus, videoRetrySource,
        videoPendingCover, carUploadRunning, certUploadRunning,
        conditionUploadRunning, carVideo, carImgs,
        certificatesVideo, certificatesImgs, carConditionVideo,
        carConditionVideos, transferCarVideo, carConditionImgs,
        carUploadStates, certUploadStates, conditionUploadStates, conditionOrigins
    )
    // The upload step gets the same type, the raw uri and the localCover that was just displayed,
    // plus billId and both services.
    albumPerformPendingVideoUpload(
        uploadingVideoType, videoUploadStatus, videoRetrySource,
        videoPendingCover, uploadSessionId, uploading,
        uploadProgress, carUploadRunning, certUploadRunning,
        conditionUploadRunning, carVideo, carImgs,
        certificatesVideo, certificatesImgs, carConditionVideo,
        carConditionVideos, transferCarVideo, carConditionImgs,
        carUploadStates, certUploadStates, conditionUploadStates, conditionOrigins,
        billId, carConditionReportImgs, carStatusReportImgs,
        carFlawImgs, registeredBillService, fallbackBillService,
        type, uri, localCover
    )
}
