/*
 * Drives one condition image through upload by keeping three parallel lists, images, upload states
 * and origins, in step at the same index. Every state change is followed by syncUploadSnapshot
 * with the full set of album states, so the snapshot always shows the newest step. The order is
 * uploading, then either error with a retry source or done with the remote url. Only success tells
 * the vehicle album to refresh and queues the new image for saving in the background.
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

/**
 * Uploads the condition image at [index]. On failure the item keeps a retry source and is marked "uperr";
 * on success the remote url is stored and the added image is persisted in the background.
 */
suspend fun conditionImageUpload(
	originalSelected: Boolean,
	type: Int,
	conditionUploadStates: MutableState<List<AlbumUploadState>>,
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
	conditionOrigins: MutableState<List<String>>,
	billId: MutableState<Long>,
	carConditionReportImgs: MutableState<List<ImageItem>>,
	carStatusReportImgs: MutableState<List<ImageItem>>,
	carFlawImgs: MutableState<List<ImageItem>>,
	registeredBillService: BillService,
	fallbackBillService: BillService,
	addedImagePersistenceJob: MutableState<Job>,
	index: Int
) {
	// Marks the item as uploading at 0 progress before any network work, so the UI and snapshot
	// show the upload at once.
	conditionUploadStates.value = conditionUploadStates.value.replaceAt(index, defaultUploadState("uploading", 0f))
	syncUploadSnapshot(uploadSessionId, uploading, uploadProgress, uploadingVideoType, videoUploadStatus, videoRetrySource, videoPendingCover, carUploadRunning, certUploadRunning, conditionUploadRunning, carVideo, carImgs, certificatesVideo, certificatesImgs, carConditionVideo, carConditionVideos, transferCarVideo, carConditionImgs, carUploadStates, certUploadStates, conditionUploadStates, conditionOrigins)
	// Read before the upload so it can serve as the fallback source if the upload fails; the index
	// must be valid in carConditionImgs or this throws.
	val localPath = imageUrl(carConditionImgs.value[index])
	// The kind tag "condition:$index" names this slot, and each progress report goes to the
	// condition state at the same index.
	val uploadResult = uploadImageItem(
		path = localPath,
		originalSelected = originalSelected,
		kind = "condition:$index",
		onProgress = { progress ->
			updateImageUploadProgress(certUploadStates, conditionUploadStates, carUploadStates, uploadSessionId, uploading, uploadProgress, uploadingVideoType, videoUploadStatus, videoRetrySource, videoPendingCover, carUploadRunning, certUploadRunning, conditionUploadRunning, carVideo, carImgs, certificatesVideo, certificatesImgs, carConditionVideo, carConditionVideos, transferCarVideo, carConditionImgs, conditionOrigins, "condition", index, progress)
		}
	)
	// A blank url is treated as failure, whatever the cause.
	if (uploadResult.url.isBlank()) {
		// Prefers the retry source the upload returned and otherwise keeps the local path, so the
		// item still points at a file a retry can use.
		val fallbackSource = uploadResult.retrySource.ifBlank { localPath }
		carConditionImgs.value = carConditionImgs.value.replaceAt(index, carConditionImgs.value[index].copy(url = fallbackSource))
		conditionUploadStates.value = conditionUploadStates.value.replaceAt(index, defaultUploadState("uperr", 0f))
		syncUploadSnapshot(uploadSessionId, uploading, uploadProgress, uploadingVideoType, videoUploadStatus, videoRetrySource, videoPendingCover, carUploadRunning, certUploadRunning, conditionUploadRunning, carVideo, carImgs, certificatesVideo, certificatesImgs, carConditionVideo, carConditionVideos, transferCarVideo, carConditionImgs, carUploadStates, certUploadStates, conditionUploadStates, conditionOrigins)
		return
	}
	val origin = conditionOrigins.value.getOrNull(index).orEmpty()
	carConditionImgs.value = carConditionImgs.value.replaceAt(index, carConditionImgs.value[index].copy(url = uploadResult.url))
	// Back to the default upload state, which ends the progress display for this slot.
	conditionUploadStates.value = conditionUploadStates.value.replaceAt(index, defaultUploadState())
	conditionOrigins.value = conditionOrigins.value.replaceAt(index, "")
	syncUploadSnapshot(uploadSessionId, uploading, uploadProgress, uploadingVideoType, videoUploadStatus, videoRetrySource, videoPendingCover, carUploadRunning, certUploadRunning, conditionUploadRunning, carVideo, carImgs, certificatesVideo, certificatesImgs, carConditionVideo, carConditionVideos, transferCarVideo, carConditionImgs, carUploadStates, certUploadStates, conditionUploadStates, conditionOrigins)
	// Done only after the url and states are stored, so the update carries the remote url; the
	// last argument tags why the album changed.
	notifyVehicleAlbumUpdated(billId, carConditionVideos, carVideo, carImgs, carConditionReportImgs, carStatusReportImgs, carFlawImgs, certificatesVideo, certificatesImgs, carConditionVideo, transferCarVideo, carConditionImgs, registeredBillService, fallbackBillService, "condition_image_upload")
	// Sends only this one image, with its sort index, new url, the caller's type, the saved origin
	// and its remarks. The job is kept in addedImagePersistenceJob, so the upload returns without
	// waiting for the save.
	persistAddedImagesInBackground(billId, registeredBillService, fallbackBillService, addedImagePersistenceJob, "condition", listOf(BillAlbumAddImageItem(carConditionImgs.value[index].sortIndex, uploadResult.url, type, origin, carConditionImgs.value[index].remarks)))
}
