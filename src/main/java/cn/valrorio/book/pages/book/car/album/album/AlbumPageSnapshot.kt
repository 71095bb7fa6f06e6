/*
 * Holds the album page's state as one value with read-only properties: ids, show and modify flags,
 * the current tab and delete-mode selection, upload progress and per-section upload states,
 * sort-changed flags, and the image and video lists of each section.
 */
package cn.valrorio.book.pages.book.car.album.album

import cn.valrorio.book.pages.book.car.album.album.components.AlbumUploadState
import cn.valrorio.book.pages.book.car.album.album.components.AlbumVideoItem
import cn.valrorio.common.models.ImageItem

/**
 * Every property has a default, so AlbumPageSnapshot() yields a starting state with all lists
 * empty, billId 0, closed and uploading false, show, modify and overviewAuth true,
 * uploadingVideoType -1 and videoUploadStatus "ok". As a data class, equals compares every
 * property, and an update is made with copy naming only the changed fields, for example
 * copy(currentTab = 1) keeps all others. internal limits its use to the same module.
 */
internal data class AlbumPageSnapshot(
    val uploadSessionId: String = "",
    val callbackId: String = "",
    val billId: Long = 0L,
    val newCar: Boolean = false,
    val book: AlbumBookState = AlbumBookState(),
    val closed: Boolean = false,
    val overviewAuth: Boolean = true,
    val targetName: String = "",
    val showCarImg: Boolean = true,
    val showCertificatesImg: Boolean = true,
    val showConditionImg: Boolean = true,
    val modifyCarImg: Boolean = true,
    val modifyCertificatesImg: Boolean = true,
    val modifyConditionImg: Boolean = true,
    val currentTab: Int = 0,
    val isDeleteMode: Boolean = false,
    val selectedKeys: List<String> = emptyList(),
    val uploading: Boolean = false,
    val uploadProgress: Int = 0,
    val uploadingVideoType: Int = -1,
    val videoUploadStatus: String = "ok",
    val videoRetrySource: String = "",
    val videoPendingCover: String = "",
    val carUploadRunning: Boolean = false,
    val certUploadRunning: Boolean = false,
    val conditionUploadRunning: Boolean = false,
    val carVideo: String = "",
    val carImgs: List<ImageItem> = emptyList(),
    val carConditionReportImgs: List<ImageItem> = emptyList(),
    val carStatusReportImgs: List<ImageItem> = emptyList(),
    val carFlawImgs: List<ImageItem> = emptyList(),
    val certificatesVideo: String = "",
    val certificatesImgs: List<ImageItem> = emptyList(),
    val carConditionVideo: String = "",
    val carConditionVideos: List<AlbumVideoItem> = emptyList(),
    val transferCarVideo: String = "",
    val carConditionImgs: List<ImageItem> = emptyList(),
    val carUploadStates: List<AlbumUploadState> = emptyList(),
    val certUploadStates: List<AlbumUploadState> = emptyList(),
    val conditionUploadStates: List<AlbumUploadState> = emptyList(),
    val conditionOrigins: List<String> = emptyList(),
    val pendingConditionPlaceholderUrls: Set<String> = emptySet(),
    val carSortChanged: Boolean = false,
    val certSortChanged: Boolean = false,
    val conditionSortChanged: Boolean = false,
    val previewCallbackId: String = "",
    val videoCallbackId: String = ""
)
