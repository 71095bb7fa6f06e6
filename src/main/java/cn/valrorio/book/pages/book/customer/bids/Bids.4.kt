package cn.valrorio.book.pages.book.customer.bids

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import cn.valrorio.common.services.qrCodeService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun CashbookCustomerBidsBidsPage() {
    val logger = remember { Logger("BookCustomerBids") }
    val shareToken = remember { mutableStateOf("") }
    val shareLink = remember { mutableStateOf("") }
    val expireAt = remember { mutableLongStateOf(0L) }
    val shareInfo = remember { mutableStateOf<Map<String, Any?>?>(null) }
    val qrBitmap = remember { mutableStateOf<Bitmap?>(null) }
    val backgroundIndex = remember { mutableIntStateOf(0) }
    // Returns true once target holds a bitmap. silent suppresses the loading indicator and all
    // toasts, and force regenerates even when a bitmap already exists.
    suspend fun ensureQrCode(target: MutableState<Bitmap?>, linkState: MutableState<String>, force: Boolean = false, silent: Boolean = false): Boolean {
        if (!force && getQrBitmap(target) != null) return true
        val text = getLinkText(linkState).trim()
        // A blank link fails immediately, before any loading indicator or toast is shown.
        if (text.isBlank()) return false
        if (!silent) {
            Uni.showLoading("正在生成二维码...")
        }
        try {
            var bitmap = withContext(Dispatchers.IO) {
                // A non-200 response yields null rather than throwing, so the local fallback below
                // still runs. Size 260 matches the 260x260 local generation.
                val result = httpManager.post("other/make/qrcode", mapOf("text" to text, "logo" to "", "size" to 260)) as Map<String, Any?>
                if (result.responseCode() != 200) {
                    null
                } else {
                    val url = extractQrcodeUrl(result["data"])
                    decodeCodeImage(url)
                }
            }
            // The loading indicator is hidden before the local fallback, so that step runs without
            // it.
            if (!silent) {
                Uni.hideLoading()
            }
            // Fall back to generating the QR code locally when the server gives no image.
            if (bitmap == null) {
                bitmap = withContext(Dispatchers.IO) {
                    val path = qrCodeService.generateQrCode(text, 260, 260)
                    if (path.isBlank()) {
                        null
                    } else {
                        BitmapFactory.decodeFile(path)
                    }
                }
            }
            if (bitmap == null) {
                if (!silent) {
                    Uni.showFailToast("二维码生成失败")
                }
                return false
            }
            setQrBitmap(target, bitmap)
            return true
        } catch (e: Throwable) {
            if (!silent) {
                Uni.hideLoading()
            }
            logger.error("[CustomerBids] ensureQrCode error", e.message.orEmpty())
            if (!silent) {
                Uni.showFailToast("网络异常，请稍后再试")
            }
            return false
        }
    }

    suspend fun ensureShareAssets() : Boolean {
        // The share token must be in place before the QR code is built. A token failure skips QR
        // generation entirely.
        if (!ensureShareToken(logger, shareToken, shareLink, expireAt, shareInfo)) return false
        return ensureQrCode(qrBitmap, shareToken)
    }

    fun onSwitchBackgroundClick(backgroundIndex: MutableIntState) {
        // Wraps around the list. With three backgrounds, index 2 goes to 0.
        val next = (getBackgroundIndex(backgroundIndex) + 1) % PosterBgUrls.size
        setBackgroundIndex(backgroundIndex, next)
    }

    fun saveImageToAlbum(src: String): Boolean {
        var saved = false
        Uni.saveImageToPhotosAlbum(
            filePath = src,
            onSuccess = { saved = true },
            onFail = { saved = false },
        )
        return saved
    }
}

private val PosterBgUrls = listOf(
    "https://cdn.example/poster/puzzle/bg/bg049.png",
    "https://cdn.example/poster/puzzle/bg/bg050.png",
    "https://cdn.example/poster/puzzle/bg/bg051.png",
)
