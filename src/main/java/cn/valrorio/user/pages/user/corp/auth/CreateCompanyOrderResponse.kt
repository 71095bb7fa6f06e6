/*
 * Posts a unified company-auth purchase order for the user and product, sending the current corp
 * info as a route map.
 */
package cn.valrorio.user.pages.user.corp.auth

import androidx.compose.runtime.MutableState
import cn.valrorio.core.services.getHttpManager

/**
 * A blank product money falls back to the price "99".
 */
internal suspend fun createCompanyOrderResponse(uid: Long, product: CompanyAuthItem, corpDelegate: MutableState<CorpAuthInfo>): Map<String, Any?> = getHttpManager().post(
    "companyAuthBuy/unified/order",
    mapOf(
        "userId" to uid,
        "productId" to product.companyId,
        "price" to product.money.ifBlank { "99" },
        "version" to "V2",
        "info" to corpInfo(corpDelegate).toRouteMap(),
    ),
)
