package cn.valrorio.shop.pages.shop.stores.stores.components.business

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.models.Shop
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.shop.R

// Business page helpers: the business info, introduction, service, image and contact sections
// of the lazy list and their click handlers.

private fun noOpAction() = Unit

private fun ignoreResult(key: String, data: Map<String, Any?>) = Unit

private fun currentShop(state: MutableState<Shop?>): Shop? = state.value

private fun contactModels(state: MutableState<List<BusinessContactModel>>): List<BusinessContactModel> = state.value

private fun textValue(state: MutableState<String>): String = state.value

private fun LazyListScope.businessLazyContent(
    shop: MutableState<Shop?>,
    router: (String, Map<String, Any?>) -> Unit,
    contactModels: MutableState<List<BusinessContactModel>>,
    phoneState: MutableState<String>,
) {
    // The state is read once so every section below uses the same shop; without one, only the
    // sales title, contacts and bottom space are emitted.
    val resolvedShop = currentShop(shop)
    if (resolvedShop != null) {
        item(key = "business-info") {
            businessInfoItem(shop = resolvedShop, router = router)
        }
        // A whitespace-only intro counts as blank and hides the section.
        if (!resolvedShop.companyIntro.isBlank()) {
            item(key = "business-intro") {
                businessIntroItem(shop = resolvedShop)
            }
        }
        val services = serviceButtons(resolvedShop.businessService)
        if (services.isNotEmpty()) {
            item(key = "business-services") {
                servicesItem(services = services, router = router, shop = resolvedShop)
            }
        }
        val images = resolvedShop.shopImages()
        if (images.isNotEmpty()) {
            item(key = "business-images") {
                imagesItem(images = images, router = router, shop = resolvedShop, shopState = shop)
            }
        }
    }
    item(key = "sales-title") {
        SalesTitle()
    }
    val models = contactModels(contactModels)
    itemsIndexed(
        items = models,
        key = ::contactKey
    ) { index, contact ->
        contactItem(
            index = index,
            contactModel = contact,
            phoneState = phoneState
        )
    }
    item(key = "bottom-space") {
        BottomSpace()
    }
}

@Composable
private fun LazyItemScope.businessInfoItem(
    shop: Shop,
    router: (String, Map<String, Any?>) -> Unit,
) {
    // Keyed on router and shop so the click handler is rebuilt only when either changes and still
    // opens the license for the current shop.
    BusinessInfo(
        shop,
        remember(router, shop) {
            { openCorpLicense(router, shop) }
        }
    )
}

private fun openCorpLicense(router: (String, Map<String, Any?>) -> Unit, shop: Shop) {
    router(
        "pages/shop/manage/corp_license/corp_license",
        mapOf("shop" to shop)
    )
}

@Composable
private fun LazyItemScope.businessIntroItem(shop: Shop) {
    SectionCard {
        Text(
            text = "\u5546\u5bb6\u7b80\u4ecb",
            fontSize = getDisplayService().getFontSize(15f).sp,
            fontWeight = FontWeight.Bold,
            color = colorResource(R.color.color_000000),
            modifier = Modifier.padding(bottom = 6.dp)
        )
        Text(
            text = shop.companyIntro,
            fontSize = getDisplayService().getFontSize(13f).sp,
            lineHeight = getDisplayService().getFontSize(18f).sp,
            color = colorResource(R.color.color_8B8B8B),
            modifier = Modifier.fillMaxWidth()
        )
    }
}

@Composable
private fun LazyItemScope.servicesItem(
    services: List<ServiceButton>,
    router: (String, Map<String, Any?>) -> Unit,
    shop: Shop,
) {
    ServiceCard(
        services,
        remember(router, shop) {
            { openBusinessService(router, shop) }
        }
    )
}

private fun openBusinessService(router: (String, Map<String, Any?>) -> Unit, shop: Shop) {
    router(
        "pages/shop/stores/business_service/business_service",
        mapOf("shop" to shop, "root" to false)
    )
}

@Composable
private fun LazyItemScope.imagesItem(
    images: List<String>,
    router: (String, Map<String, Any?>) -> Unit,
    shop: Shop,
    shopState: MutableState<Shop?>,
) {
    ShopImagesCard(
        images,
        remember(router, shop) {
            { openShopImg(router, shop) }
        },
        remember(shopState, router) {
            { index: Int -> previewImage(router, shopState, index) }
        }
    )
}

private fun openShopImg(router: (String, Map<String, Any?>) -> Unit, shop: Shop) {
    router(
        "pages/shop/stores/shop_img/shop_img",
        mapOf("shop" to shop, "root" to false)
    )
}

private fun currentShopImages(shopState: MutableState<Shop?>): List<String> = currentShop(shopState).shopImages()

/**
 * Images are read from the state at click time, not from the list captured at composition, so the
 * preview always shows the current set.
 */
private fun previewImage(
    router: (String, Map<String, Any?>) -> Unit,
    shopState: MutableState<Shop?>,
    index: Int,
) {
    val images = currentShopImages(shopState)
    // The list may have shrunk since the card was composed, so a stale index is ignored instead of
    // routing with an out-of-range position.
    if (index !in images.indices) {
        return
    }
    router(
        "pages/common/image_preview/image_preview",
        mapOf(
            "urls" to images,
            "index" to index,
            "mode" to "full",
            "showDelete" to false,
            "showDownload" to true
        )
    )
}

/**
 * Lazy list keys must be unique; adding the index keeps two entries with the same userId apart,
 * e.g. userId 7 at index 2 gives "7_2".
 */
private fun contactKey(index: Int, contact: BusinessContactModel): Any {
    return "${contact.userId}_${index}"
}

private fun clearTextValue(state: MutableState<String>) {
    state.value = ""
}
