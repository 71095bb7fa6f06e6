package cn.valrorio.shop.pages.shop.share.preview.shop_poster

import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import cn.valrorio.common.models.Shop
import cn.valrorio.shop.pages.shop.share.render.exportPosterCssDataToFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun ShopSharePreviewShopPosterPage(
    type: String,
    onBack: () -> Unit = {},
    onFileSelected: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val toastsrv = LocalToast.current

    val nav = LocalNavController.current
    val simpleNav: (String) -> Unit = { route -> nav.navigate(route) }

    var payload by remember { mutableStateOf(ShopPosterPreviewPayload(requestType = type)) }
    var typeIndex by remember { mutableIntStateOf(0) }
    var selectedIndex by remember { mutableIntStateOf(0) }
    var currentTypeMaxIndex by remember { mutableIntStateOf(0) }
    // true while the QR code points at the Chinese page
    var isChineseQr by remember { mutableStateOf(true) }
    var exporting by remember { mutableStateOf(false) }
    var shareLink by remember { mutableStateOf(false) }
    var currentShop by remember { mutableStateOf<Shop?>(null) }
    var renderTick by remember { mutableIntStateOf(0) }
    val payloadPages by remember { mutableStateOf<List<List<ShopPosterPreviewPayload>>>(emptyList()) }

    // The CSS data is rebuilt whenever the payload or the tick changes. Bumping the tick forces a
    // rebuild even without a new payload.
    val renderCssData = remember(payload, renderTick) { payload.toRenderCssData() }

    suspend fun exportCurrentImage(): String {
        delay(160)
        return withContext(Dispatchers.IO) {
            if (payload.hasTemplateData) {
                exportPosterCssDataToFile(context, renderCssData, "shop_poster_preview")
            } else {
                exportImagePreviewToFile(context, payload.imageUrl)
            }
        }
    }

    fun applyNextPayload(next: ShopPosterPreviewPayload) {
        payload = next
        // Negative indices from the payload are clamped to 0.
        typeIndex = next.typeIndex.coerceAtLeast(0)
        selectedIndex = next.selectedIndex.coerceAtLeast(0)
        currentTypeMaxIndex = next.currentTypeMaxIndex.coerceAtLeast(0)
        renderTick += 1
    }

    // Switches the poster QR code between the Chinese and English shop page.
    fun updateQrForLanguage() {
        // Switching is ignored during an export so the QR cannot change mid-render.
        if (exporting) return
        // The target language is read before the flag flips, so it is always the opposite of the
        // language shown when the tap happened.
        val nextLang = if (isChineseQr) "en" else "zh"
        isChineseQr = !isChineseQr
        scope.launch {
            // The old URL is captured before any IO, so the rebuild replaces the exact QR text
            // that was in the CSS data at launch.
            val oldQr = payload.qrUrl
            // The shop is loaded at most once and cached for later language switches.
            val targetShop = currentShop ?: withContext(Dispatchers.IO) {
                loadCurrentShop()
            }.also { currentShop = it }
            val newQr = withContext(Dispatchers.IO) {
                buildShopQrUrl(targetShop, nextLang)
            }
            // A blank URL leaves the payload and render untouched.
            if (newQr.isBlank()) return@launch
            payload = payload.copy(
                qrUrl = newQr,
                posterCssData = rebuildCssDataWithQr(payload.posterCssData, oldQr, newQr)
            )
            renderTick += 1
        }
    }

    val generateImage: () -> Unit = {
        if (!exporting) {
            // This flag blocks a second export until the first one finishes. It is reset in
            // finally, even after a failure.
            exporting = true
            scope.launch {
                try {
                    val path = exportCurrentImage()
                    // The toast language follows the QR language.
                    toastsrv.success(if (!isChineseQr) "Poster exported: $path" else "海报已生成: $path")
                } catch (ex: Throwable) {
                    toastsrv.error(if (!isChineseQr) "Generate failed: ${ex.message ?: "unknown error"}" else "生成失败：${ex.message ?: "未知错误"}")
                } finally {
                    exporting = false
                }
            }
        }
    }

    Scaffold(containerColor = Color(0xFFF7F8FA), topBar = {
        ShopPosterPageHeader(currentLanguageIsEnglish = !isChineseQr, null,
            onBack = onBack, onLanguageChange = { updateQrForLanguage() })},
        bottomBar = {ShopPosterActionBar(currentShop, generateImage,
            shareLink,
            simpleNav
        )}) { padding ->
        ShopPosterMainPreview(comp=type,
                payload, renderCssData,
                newroute = simpleNav,
                onFileSelected = onFileSelected
            )
    }
}
