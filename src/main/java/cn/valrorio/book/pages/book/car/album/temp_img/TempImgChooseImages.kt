package cn.valrorio.book.pages.book.car.album.temp_img

import android.content.Context
import androidx.compose.runtime.MutableState
import cn.valrorio.book.pages.book.car.album.album.components.AlbumUploadState
import cn.valrorio.common.models.ImageItem
import kotlinx.coroutines.CoroutineScope

/** Appends at most [maxCount] of the picked image URIs to the given tab. */
internal suspend fun appendChosenImages(
    context: Context,
    tab: Int,
    uris: List<String>,
    maxCount: Int,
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
) = appendImagesFromUris(context, certImgs, otherImgs, carImgs, certUploadStates, otherUploadStates, carUploadStates, scope, token, pendingTempUpload, tempUploading, carVideo, certVideo, otherVideo, tab, uris.take(maxCount))
