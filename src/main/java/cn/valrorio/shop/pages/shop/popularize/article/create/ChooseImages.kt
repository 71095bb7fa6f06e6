/*
 * Uploads each selected path in turn, adding an image block per success to a working copy of the
 * editor's blocks, which is handed back once at the end; the uploading flag and loading dialog are
 * cleared in finally, even on cancellation.
 */
package cn.valrorio.shop.pages.shop.popularize.article.create

import androidx.compose.runtime.MutableState

import cn.valrorio.common.services.OssService
import cn.valrorio.common.utils.Uni
import cn.valrorio.shop.services.ShopArticleBlock

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun uploadSelectedImages(
    selected: List<String>,
    uploading: MutableState<Boolean>,
    blocks: MutableState<List<ShopArticleBlock>>,
) {
    setUploading(uploading, true)
    val currentBlocks = getBlocks(blocks).toMutableList()
    try {
        selected.forEachIndexed { index, path ->
            Uni.showLoading("正在上传(${index + 1}/${selected.size})...")
            // runCatching keeps one failed upload from stopping the rest, and the upload itself
            // runs on Dispatchers.IO.
            runCatching {
                withContext(Dispatchers.IO) { OssService.getInstance().uploadImage(path) }
            }.onSuccess { upload ->
                // Images go in front of the last non-image block, or at the end if there is none
                val insertPos = currentBlocks.indexOfLast { !it.isImage() }
                    .let { if (it < 0) currentBlocks.size else it }
                // For example, with blocks [text, image, text] the last non-image index is 2, so
                // the new image lands before the trailing text.
                currentBlocks.add(insertPos, ShopArticleBlock(type = "image", url = upload.url))
            }.onFailure { e ->
                if (e is CancellationException) throw e
                editorLogger.error("[ShopArticleEditor] upload image failed", e.message)
            }
        }
        // Keep a text block at the end so the user can continue writing
        val lastBlock = currentBlocks.lastOrNull()
        if (lastBlock == null || lastBlock.isImage()) {
            currentBlocks.add(ShopArticleBlock(type = "text"))
        }
        // If cancellation is thrown earlier, this step is skipped and blocks stay unchanged.
        setBlocks(blocks, currentBlocks)
    } finally {
        Uni.hideLoading()
        setUploading(uploading, false)
    }
}
