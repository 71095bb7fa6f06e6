/*
 * Cleanup for a Compose disposable effect: when disposed, it stops the VideoView held in the
 * shared state, if there is one, and then hides the loading indicator either way.
 */
package cn.valrorio.book.pages.book.customer.sold_records.album.video

import android.widget.VideoView
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import cn.valrorio.common.utils.Uni

class VideoViewDisposable(private val videoView: MutableState<VideoView?>) : DisposableEffectResult {
    override fun dispose() {
        videoView.value?.stopPlayback()
        Uni.hideLoading()
    }
}
