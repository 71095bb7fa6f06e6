/*
 * Wraps an ExoPlayer as a Compose DisposableEffect result so the player is released when the
 * effect leaves composition.
 */
package cn.valrorio.book.pages.book.car.album.video

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

/**
 * 播放器使用完成后的释放动作。
 */
class AlbumVideoPlayerDisposable(
    private val player: ExoPlayer,
) : DisposableEffectResult {
    override fun dispose() {
        player.release()
    }
}
