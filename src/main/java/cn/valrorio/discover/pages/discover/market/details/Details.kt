package cn.valrorio.discover.pages.discover.market.details

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import cn.valrorio.core.utils.Logger

private const val COMMENT_SENDER_TAG = "market_detail_comment_sender"

private const val COMMENT_REPLY_TAG = "market_detail_comment_reply"

/**
 * Route strings passed to onNavigate must match the registered page paths exactly.
 */
private const val ID_CARD_ROUTE = "pages/payment/idcard/idcard"

private const val CHAT_ROUTE = "pages/msg/chat/chat"

private val MarketRed = Color(0xFFC40000)

private val LinkBlue = Color(0xFF576B95)

private val logger = Logger("MarketDetails")

/**
 * Entry composable that forwards its arguments unchanged to MarketDetailsPage; the defaults let it
 * be called with no params and with no-op back and navigation handlers.
 */
@Composable
fun DiscoverMarketDetailsPage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> },
) {
    MarketDetailsPage(params = params, onBack = onBack, onNavigate = onNavigate)
}
