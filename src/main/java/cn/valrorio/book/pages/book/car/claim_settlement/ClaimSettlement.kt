package cn.valrorio.book.pages.book.car.claim_settlement

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import cn.valrorio.core.utils.Logger
import kotlin.text.Regex
import kotlin.text.RegexOption

private const val SHARE_SELECTOR_ROUTE = "pages/book/common/muti-selector/muti-selector"
private const val ROUTE_IMAGE_PREVIEW = "pages/common/image-preview/image-preview"
private const val WX_SCENE_SESSION = 0
private const val WX_SCENE_TIMELINE = 1

private val logger = Logger("BookCarClaimSettlement")
private val ClaimRed = Color(0xFFC40000)
private val ClaimGreen = Color(0xFF00C400)
private val ClaimWhite = Color(0xFFFFFFFF)

// Page entry points that fill in default parameters and show the settlement screen.
@Composable
fun BookCarClaimSettlementClaimSettlementPage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> }
) = ClaimSettlementScreen(params, onBack, onNavigate)

/**
 * Second entry name with the same defaults, showing the same screen.
 */
@Composable
fun CarClaimSettlementClaimSettlementPage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> }
) = ClaimSettlementScreen(params, onBack, onNavigate)

private val CLAIM_URL_PATTERN = Regex("https?://[^\\s,\\]}>]+", RegexOption.IGNORE_CASE)
