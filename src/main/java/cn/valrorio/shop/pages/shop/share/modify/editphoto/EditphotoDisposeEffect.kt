/*
 * Effect cleanup for the edit-photo screen: recycles the bitmap held in state and calls
 * Uni.hideLoading.
 */
package cn.valrorio.shop.pages.shop.share.modify.editphoto

import android.graphics.Bitmap

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

import cn.valrorio.common.utils.Uni

private class EditphotoDisposeEffect(
    private val latestBitmap: State<Bitmap?>,
) : DisposableEffectResult {
    override fun dispose() {
        // The state is read when dispose runs, so the newest bitmap is recycled; a null value is
        // skipped.
        latestBitmap.value?.recycle()
        Uni.hideLoading()
    }
}
