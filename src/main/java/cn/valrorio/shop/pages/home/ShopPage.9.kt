package cn.valrorio.shop.pages.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.common.components.Icon
import cn.valrorio.common.components.pressEffectClickable
import cn.valrorio.common.components.PressPosition
import cn.valrorio.common.components.PressSide
import cn.valrorio.common.models.Shop
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.ShopCorpInfo
import cn.valrorio.common.services.ShopInfo
import cn.valrorio.common.services.userService
import cn.valrorio.shop.R
import cn.valrorio.shop.pages.home.components.PrizeGifIcon

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
private fun ShopPrizeButton(
    title: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    Row(
        modifier = modifier
            .height(38.dp)
            .pressEffectClickable(
                pressPosition = PressPosition.Right,
                pressSides = setOf(PressSide.Left),
                pressWidth = 15.dp,
                onClick = onClick
            ),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        PrizeGifIcon(
            modifier = Modifier
                .padding(end = 5.dp)
                .size(22.dp)
        )
        Text(
            text = title,
            fontSize = displayService.getFontSize(14f).sp,
            fontWeight = FontWeight.Bold,
            color = colorResource(R.color.color_000000)
        )
        Icon(
            icon = "\uEAC3",
            size = 10f,
            color = colorResource(R.color.color_000000),
            modifier = Modifier.padding(start = 2.dp)
        )
    }
}

private fun openStorePreview(
    shop: Shop?,
    scope: CoroutineScope,
    onNavigate: (String, Map<String, Any?>?) -> Unit
) {
    // A missing shop or a storeId of zero or below opens nothing.
    if (shop == null || shop.storeId <= 0) return
    scope.launch {
        val userId = userService.getRuntimeUserId()
        // Only a positive user id triggers routeShop, run on the IO dispatcher; otherwise the page
        // opens with "shop" set to null.
        val discount: ShopInfo? = if (userId > 0L) withContext(Dispatchers.IO) { routeShop(shop, userId) } else null
        onNavigate("pages/shop/stores/stores/stores", mapOf("type" to "搜索", "storeId" to shop.storeId, "storeOwner" to shop.storeOwner, "shop" to discount))
    }
}

/**
 * A blank value such as "  " becomes "", so callers only ever see one empty form.
 */
private fun storeBg(shop: Shop?): String = shop?.storeBg.orEmpty().takeIf { it.isNotBlank() }.orEmpty()

/**
 * A null shop matches neither role, so it is never a root role.
 */
private fun Shop?.isRootRole(): Boolean = this?.storeRole == "管理员" || this?.storeRole == "管理者"

// Corp info is applied only when it belongs to this shop; otherwise the corp fields are cleared.
private fun Shop?.withVerifiedCorpInfo(info: ShopCorpInfo?, resolvedShopId: Long): Shop? {
    if (this == null) return null
    val currentShop = this@withVerifiedCorpInfo
    val targetShopId = currentShop.storeId.toLong()
    // Both ids must equal this shop's storeId, so info fetched for another shop, or resolved under
    // a different id, is never applied.
    val trustedInfo = info?.takeIf { resolvedShopId == targetShopId && it.storeId == targetShopId }
    return copy(
        corps = trustedInfo?.corps.orEmpty(),
        corpLicense = trustedInfo?.corpLicense.orEmpty(),
        corpName = trustedInfo?.corpName.orEmpty(),
        bindCorp = trustedInfo?.bindCorp.orEmpty(),
        corpStatus = trustedInfo?.corpStatus.orEmpty()
    )
}

private fun Any?.shopReloadSource(): String {
    // Returns "" for a non-map receiver and for a missing or null "source" entry.
    val map = this as? Map<*, *> ?: return ""
    return map["source"]?.toString().orEmpty()
}

private fun Any?.shopEventMap(): Map<String, Any?> {
    val map = this as? Map<*, *> ?: return emptyMap()
    // Null keys are dropped and the rest turned to strings; if two keys print alike, such as 1 and
    // "1", toMap keeps the later entry.
    return map.mapNotNull { (key, item) -> key?.toString()?.let { it to item } }.toMap()
}

/**
 * Numbers truncate toward zero (3.9 gives 3); strings are trimmed first, so " 12 " gives 12, while
 * "1.5" or "" gives defaultValue.
 */
private fun Any?.shopEventInt(defaultValue: Int = 0): Int {
    return when (this) {
        is Number -> this.toInt()
        is String -> this.trim().toIntOrNull() ?: defaultValue
        else -> defaultValue
    }
}
