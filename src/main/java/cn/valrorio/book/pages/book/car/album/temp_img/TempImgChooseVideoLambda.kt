/*
 * Adapts the video picker's result into a plain function value. The class captures the tab, the
 * three video states, the three image lists, the token and the upload flags when it is built, and
 * each call hands them with the picked URIs to onVideoChosen.
 */
package cn.valrorio.book.pages.book.car.album.temp_img

import androidx.compose.runtime.MutableState
import cn.valrorio.common.models.ImageItem
import kotlinx.coroutines.CoroutineScope

/** Callback for the video picker; forwards the picked URIs to the page builder. */
class TempImgChooseVideoLambda(
    private val scope: CoroutineScope,
    private val tab: Int,
    private val certVideo: MutableState<String>,
    private val otherVideo: MutableState<String>,
    private val carVideo: MutableState<String>,
    private val token: MutableState<String>,
    private val pendingTempUpload: MutableState<Boolean>,
    private val tempUploading: MutableState<Boolean>,
    private val carImgs: MutableState<List<ImageItem>>,
    private val certImgs: MutableState<List<ImageItem>>,
    private val otherImgs: MutableState<List<ImageItem>>
) : (List<String>) -> Unit {
    /**
     * The URI list is passed on whole and unchanged, so how many entries are used is decided by
     * onVideoChosen.
     */
    override fun invoke(uris: List<String>) = onVideoChosen(scope, tab, certVideo, otherVideo, carVideo, token, pendingTempUpload, tempUploading, carImgs, certImgs, otherImgs, uris)
}
