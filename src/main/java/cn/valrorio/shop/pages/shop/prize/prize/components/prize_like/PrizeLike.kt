package cn.valrorio.shop.pages.shop.prize.prize.components.prize_like

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import cn.valrorio.common.components.customKeyboardPan

private const val IDCARD_ROUTE = "pages/payment/idcard/idcard"
private const val LIKE_PERSON_ROUTE = "pages/shop/prize/like_person/like_person"
private const val SMS_OMIT_ROUTE = "pages/payment/sms/omit"
private const val WEBPAGE_ROUTE = "pages/common/webpage/webpage"

/**
 * Every argument has a default, so the page can be composed with no params and with back and
 * navigate callbacks that do nothing.
 */
@Composable
fun ShopPrizeComponentsPrizeLikePage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    // The keyboard-pan modifier is applied at page level and passed down to PrizeLike.
    PrizeLike(
        onBack = onBack,
        onNavigate = onNavigate,
        modifier = Modifier.customKeyboardPan(),
    )
}
