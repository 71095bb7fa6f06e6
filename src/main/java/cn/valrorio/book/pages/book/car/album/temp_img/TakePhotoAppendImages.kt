/*
 * Handles one photo by reusing the multi-URI append path: it wraps the single URI in a list and
 * forwards all states to appendImagesFromUris.
 */
package cn.valrorio.book.pages.book.car.album.temp_img

import android.content.Context

import androidx.compose.runtime.MutableState

import cn.valrorio.book.pages.book.car.album.album.components.AlbumUploadState
import cn.valrorio.common.models.ImageItem

import kotlinx.coroutines.CoroutineScope

/**
 * Suspends until appendImagesFromUris returns; this function reads and writes none of its
 * parameters itself.
 */
internal suspend fun takePhotoAppendImages(
    tab: Int,
    uri: String,
    context: Context,
    certImgs: MutableState<List<ImageItem>>,
    otherImgs: MutableState<List<ImageItem>>,
    carImgs: MutableState<List<ImageItem>>,
    certUploadStates: MutableState<List<AlbumUploadState>>,
    otherUploadStates: MutableState<List<AlbumUploadState>>,
    carUploadStates: MutableState<List<AlbumUploadState>>,
    scope: CoroutineScope,
    token: MutableState<String>,
    pendingTempUpload: MutableState<Boolean>,
    tempUploading: MutableState<Boolean>,
    carVideo: MutableState<String>,
    certVideo: MutableState<String>,
    otherVideo: MutableState<String>
) {
    // Argument order differs from this signature: appendImagesFromUris takes context first and tab
    // plus the URI list last.
    appendImagesFromUris(
        context, certImgs, otherImgs, carImgs,
        certUploadStates, otherUploadStates, carUploadStates,
        scope, token, pendingTempUpload, tempUploading,
        carVideo, certVideo, otherVideo,
        tab, listOf(uri)
    )
}
