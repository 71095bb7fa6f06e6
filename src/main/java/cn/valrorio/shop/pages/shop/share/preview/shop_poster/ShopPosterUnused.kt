package cn.valrorio.shop.pages.shop.share.preview.shop_poster

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.isFinite
import androidx.compose.ui.unit.sp
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.PromptBlockEffect
import cn.valrorio.common.components.rememberPromptBlockOwner
import cn.valrorio.common.models.Shop
import cn.valrorio.common.models.minishopSharedState
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.configService
import cn.valrorio.core.utils.Logger
import cn.valrorio.shop.pages.shop.share.render.PosterCssData
import kotlinx.coroutines.withContext
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import cn.valrorio.shop.pages.shop.share.render.exportPosterCssDataToFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import android.content.Context
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.utils.EventUtil
import kotlinx.coroutines.CoroutineScope
import androidx.compose.foundation.border
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import cn.valrorio.common.services.displayService
import cn.valrorio.shop.R
import cn.valrorio.shop.pages.shop.share.render.SharePosterTemplateRenderComponent
import coil.compose.AsyncImage
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import kotlinx.coroutines.CompletableDeferred
import org.json.JSONArray
import org.json.JSONObject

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
    val qrSwitchLock = remember { Mutex() }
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
        scope.launch {
            qrSwitchLock.withLock {
            // The target language is read before the flag flips, so it is always the opposite of the
            // language shown when this switch starts.
            val nextLang = if (isChineseQr) "en" else "zh"
            // The old URL is captured before any IO, so the rebuild replaces the exact QR text
            // that was in the CSS data when this switch started.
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
            isChineseQr = !isChineseQr
            renderTick += 1
            }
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

// This file is one part of the ShopPoster top-level code. It holds the share action,
// the poster preview's box layout with its list and switch buttons, and the delete handler.
// Members used here and declared in other parts:
//   private fun payload(state: MutableState<ShopPosterPreviewPayload>): ShopPosterPreviewPayload
//   fun typeIndex(state: MutableIntState): Int
//   fun selectedIndex(state: MutableIntState): Int
//   fun templateIndex(state: MutableIntState): Int
//   private fun canAct(state: MutableState<Boolean>): Boolean
//   private fun isProcessing(state: MutableState<Boolean>): Boolean
//   fun setProcessing(state: MutableState<Boolean>, value: Boolean)
//   private fun ShopPosterPreviewPayload.previewHeight(width: Dp): Dp
//   fun ShopPosterSwitchButton(text: String, modifier: Modifier, onClick: () -> Unit)
//   fun ShopPosterActionFooter(showActions: Boolean, canAct: Boolean, footerHeight: Dp, isProcessing: Boolean, modifier: Modifier, onDownload: () -> Unit, onClose: () -> Unit, onActionSelected: (Int) -> Unit)
//   fun ShopPosterPreviewCard(payload: ShopPosterPreviewPayload, data: PosterCssData, width: Dp, height: Dp)
//   fun downloadCurrentPoster(scope: CoroutineScope, processingState: MutableState<Boolean>, context: Context, data: PosterCssData, payloadState: MutableState<ShopPosterPreviewPayload>)
//   suspend fun exportCurrentImage(context: Context, data: PosterCssData, payloadState: MutableState<ShopPosterPreviewPayload>): String
//   fun deleteCurrentPoster(payloadState: MutableState<ShopPosterPreviewPayload>, scope: CoroutineScope, onDone: () -> Unit, typeIndexState: MutableIntState, selectedIndexState: MutableIntState)
//   fun requestSwitch(scope: CoroutineScope, navigatingState: MutableState<Boolean>, processingState: MutableState<Boolean>, typeIndexState: MutableIntState, selectedIndexState: MutableIntState, payloadState: MutableState<ShopPosterPreviewPayload>, pageIndexState: MutableIntState, deletingState: MutableState<Boolean>, templateIndexState: MutableIntState, step: Int)
//   fun dismissPreview(onClose: (Any?, Any?) -> Unit)
//   fun onDownload(scope: CoroutineScope, processingState: MutableState<Boolean>, canActState: MutableState<Boolean>, payloadState: MutableState<ShopPosterPreviewPayload>, exportingState: MutableState<Boolean>, templateIndexState: MutableIntState)

// Confirm handler of the delete dialog.
private fun confirmDeletePoster(
  payloadState: MutableState<ShopPosterPreviewPayload>,
  scope: CoroutineScope,
  onDone: () -> Unit,
  typeIndexState: MutableIntState,
  selectedIndexState: MutableIntState,
) {
  deleteCurrentPoster(payloadState, scope, onDone, typeIndexState, selectedIndexState)
}

@Composable
private fun BoxWithConstraintsScope.ShopPosterPreviewBody(
  bottomBarHeight: Dp,
  renderCssData: PosterCssData,
  scope: CoroutineScope,
  showActions: Boolean,
  footerHeight: Dp,
  onClose: (Any?, Any?) -> Unit,
  context: Context,
  payloadState: MutableState<ShopPosterPreviewPayload>,
  typeIndexState: MutableIntState,
  selectedIndexState: MutableIntState,
  templateIndexState: MutableIntState,
  navigatingState: MutableState<Boolean>,
  processingState: MutableState<Boolean>,
  pageIndexState: MutableIntState,
  deletingState: MutableState<Boolean>,
  canActState: MutableState<Boolean>,
  exportingState: MutableState<Boolean>,
) {
  // Card width is the box width minus 30dp, clamped to 220..375dp. For example, 400dp gives 370dp,
  // 200dp gives 220dp and 500dp gives 375dp.
  val cardWidth = (maxWidth.value - 30f).coerceIn(220f, 375f).dp
  // Height comes from the payload for that width, so it changes with cardWidth.
  val cardHeight = payloadState.value.previewHeight(cardWidth)
  LazyColumn(
    modifier = Modifier.fillMaxWidth().fillMaxHeight(),
    contentPadding = PaddingValues(top = 30.dp, bottom = 30.dp + bottomBarHeight),
    verticalArrangement = Arrangement.Center,
    horizontalAlignment = Alignment.CenterHorizontally,
  ) {
    // The key joins type, selected and template indices, for example "1_4_0". Changing any of them
    // creates a new item instead of reusing the previous card's composition.
    item(
      key = "${typeIndex(typeIndexState)}_${selectedIndex(selectedIndexState)}_${templateIndex(templateIndexState)}",
    ) {
      ShopPosterPreviewCard(payloadState.value, renderCssData, cardWidth, cardHeight)
    }
  }
  ShopPosterSwitchButton(
    "上一张",
    Modifier.align(Alignment.TopStart).padding(top = 250.dp),
  ) {
    // Step -1 moves to the previous poster.
    requestSwitch(
      scope, navigatingState, processingState, typeIndexState, selectedIndexState,
      payloadState, pageIndexState, deletingState, templateIndexState, -1,
    )
  }
  ShopPosterSwitchButton(
    "下一张",
    Modifier.align(Alignment.TopEnd).padding(top = 250.dp),
  ) {
    // Step 1 moves to the next poster.
    requestSwitch(
      scope, navigatingState, processingState, typeIndexState, selectedIndexState,
      payloadState, pageIndexState, deletingState, templateIndexState, 1,
    )
  }
  ShopPosterActionFooter(
    showActions,
    canAct(canActState),
    footerHeight,
    isProcessing(processingState),
    Modifier.align(Alignment.BottomCenter).height(bottomBarHeight),
    onDownload = {
      onDownload(scope, processingState, canActState, payloadState, exportingState, templateIndexState)
    },
    onClose = { dismissPreview(onClose) },
    onActionSelected = { action ->
      shareCurrentPoster(
        scope, processingState, context, renderCssData, payloadState,
        typeIndexState, selectedIndexState, action,
      )
    },
  )
}

// Moves the preview forward by one poster.
private fun shopSharePreviewShopPosterPageSwitchOne(
    scope: CoroutineScope,
    posterPayload: MutableState<ShopPosterPreviewPayload?>,
    posterShareData: MutableState<PosterCssData?>,
    currentIndex: MutableIntState,
    targetIndex: MutableIntState,
    loadingText: MutableState<String?>,
    pendingIndex: MutableIntState,
    posterQrUrl: MutableState<String>,
    switchMode: MutableIntState
) {
    // A step of 1 moves forward; all shared state is handed on so the switch request can update
    // it.
    shopSharePreviewShopPosterPageRequestSwitch(scope, posterPayload, posterShareData, currentIndex, targetIndex, loadingText, pendingIndex, posterQrUrl, switchMode, 1)
}

private fun shopSharePreviewShopPosterPageUpdateQr(
    scope: CoroutineScope,
    posterPayload: MutableState<ShopPosterPreviewPayload?>,
    posterShareData: MutableState<PosterCssData?>,
    posterQrUrl: MutableState<String>,
    autoLanguage: MutableState<String>,
    manualLanguage: MutableIntState
) {
    shopSharePreviewShopPosterPageUpdateQrForLanguage(scope, posterPayload, posterShareData, posterQrUrl, autoLanguage, manualLanguage)
}

// Opens the manager page on its language settings tab.
private fun shopSharePreviewShopPosterPageOpenManager(navigateTo: (String, Map<String, Any>) -> Unit) {
    navigateTo(
        "pages/manager/manager",
        mapOf(
            "index" to 1,
            "setLang" to true
        )
    )
}

private fun shopSharePreviewShopPosterPageShareCurrent(
    scope: CoroutineScope,
    loadingText: MutableState<String?>,
    context: Context,
    renderCssData: PosterCssData,
    posterPayload: MutableState<ShopPosterPreviewPayload?>,
    currentIndex: MutableIntState,
    switchMode: MutableIntState,
    index: Int
) {
    shopSharePreviewShopPosterPageShareCurrentPoster(scope, loadingText, context, renderCssData, posterPayload, currentIndex, switchMode, index)
}

@Composable
private fun ShopPosterPreviewCard(
    payload: ShopPosterPreviewPayload,
    renderCssData: PosterCssData,
    width: Dp,
    height: Dp
) {
    val backgroundColor = colorResource(R.color.color_FFFFFF)
    val placeholderColor = colorResource(R.color.color_F0F0F0)
    val titleColor = colorResource(R.color.color_333333)

    // The card's size is fixed here and every branch fills it, so the template renderer and the
    // image always get exactly width by height.
    Box(
        modifier = Modifier
            .width(width)
            .height(height)
            .background(backgroundColor),
        contentAlignment = Alignment.Center
    ) {
        // Branch order matters: template data wins even when an image URL is also present, and the
        // placeholder column shows only when there is neither template data nor a non-blank image
        // URL.
        if (payload.hasTemplateData) {
            // Width and height are passed as well as fillMaxSize, so the renderer gets the card's
            // exact size, not only the space it is laid out in.
            SharePosterTemplateRenderComponent(
                renderCssData,
                width,
                height,
                Modifier.fillMaxSize()
            )
        } else if (payload.imageUrl.isNotBlank()) {
            // Loading, load failure and a null model all show the same empty drawable, so a broken
            // URL looks the same as one still loading. Fit keeps the whole image inside the card,
            // leaving white bands where the aspect ratio differs.
            AsyncImage(
                model = payload.imageUrl,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                placeholder = painterResource(R.drawable.empty),
                error = painterResource(R.drawable.empty),
                fallback = painterResource(R.drawable.empty),
                contentScale = ContentScale.Fit
            )
        } else {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .background(placeholderColor)
                    .padding(18.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Image(
                    painter = painterResource(R.drawable.poster_album),
                    contentDescription = null,
                    modifier = Modifier.size(54.dp)
                )
                // A blank name falls back to the default title; long names stop at two lines with
                // an ellipsis.
                Text(
                    text = payload.name.ifBlank { "店铺海报" },
                    modifier = Modifier.padding(top = 14.dp),
                    color = titleColor,
                    fontSize = displayService.getFontSize(18f).sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
                Text(
                    text = "模板渲染数据已接收",
                    modifier = Modifier.padding(top = 8.dp),
                    color = colorResource(R.color.color_8B8B8B),
                    fontSize = displayService.getFontSize(12f).sp
                )
            }
        }
    }
}

@Composable
private fun ShopPosterSwitchButton(
    text: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    // "上一张" sits on the left edge, so it is rounded on its right side; the other button mirrors it.
    val shape = if (text == "上一张") {
        // The shape depends on the exact label text, so any other label, including a reworded
        // "上一张", gets the left-rounded shape.
        RoundedCornerShape(topEnd = 30.dp, bottomEnd = 30.dp)
    } else {
        RoundedCornerShape(topStart = 30.dp, bottomStart = 30.dp)
    }
    // Modifier order matters: clip comes before background so the fill follows the rounded shape,
    // and clickable comes before padding so the padded area also takes taps.
    Text(
        text = text,
        modifier = modifier
            .clip(shape)
            .background(Color(0x99000000))
            .border(0.5.dp, Color(0xFFDCDCDC), shape)
            .clickable { onClick() }
            .padding(horizontal = 10.dp, vertical = 15.dp),
        color = Color.White,
        fontSize = displayService.getFontSize(11f).sp,
        maxLines = 1
    )
}

