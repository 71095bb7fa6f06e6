package cn.valrorio.shop.pages.shop.share.car

import android.app.Activity
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import cn.valrorio.common.models.Shop
import cn.valrorio.common.services.getShopService
import cn.valrorio.common.utils.Uni
import cn.valrorio.shop.services.ShareCarConfigSelection
import cn.valrorio.shop.services.ShareCarImageSelection
import cn.valrorio.shop.services.ShareCarMappedData
import cn.valrorio.shop.services.ShareCarSourceCar
import cn.valrorio.shop.services.ShareCarSourceQr
import cn.valrorio.shop.services.ShareCarSourceShop
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

fun noop() = Unit

private fun dismissEntryKeyboard(
    focusManager: FocusManager,
    softwareKeyboardController: SoftwareKeyboardController?,
    activity: Activity?,
    fallbackFocusRequester: FocusRequester,
) {
    // Focus is cleared before the fallback takes it, so no text field keeps focus and reopens the
    // keyboard.
    focusManager.clearFocus(force = true)
    // requestFocus throws if the requester is not attached to a node, so a failure here is ignored
    // and hiding still runs.
    runCatching { fallbackFocusRequester.requestFocus() }
    softwareKeyboardController?.hide()
    // The window insets controller hides the IME as well, which still works when the keyboard
    // controller is null.
    activity?.window?.let { window ->
        WindowCompat.getInsetsController(window, window.decorView).hide(WindowInsetsCompat.Type.ime())
    }
}

fun ignoreMapChange(text: String, value: Map<String, Any>) = Unit

fun tabCount(data: ShareCarPageData): Int = data.tabs.size

private fun showUnsupported(label: String) {
    Uni.showToast("${label}功能正在适配中")
}

private fun posterRenderCar(
    price: String,
    car: ShareCarSourceCar,
    designName: String,
    renderType: Int,
): ShareCarSourceCar {
    // The price is fuzzed according to renderType; the face plate is shown only when renderType is
    // 4.
    return car.copy(
        price = fuzzyShareCarPrice(price, renderType),
        designName = price,
        colorCode = designName,
        showFacePlate = renderType == 4
    )
}

private fun pricetagRenderCar(
    face: String,
    car: ShareCarSourceCar,
    designName: String,
    renderType: Int,
): ShareCarSourceCar {
    return car.copy(
        waterMarkPrice = fuzzyShareCarPrice(face, renderType),
        designName = designName,
        colorCode = face,
        showFacePlate = renderType == 4
    )
}

private fun videoRenderCar(
    text: String,
    car: ShareCarSourceCar,
    designName: String,
    renderType: Int,
): ShareCarSourceCar {
    return car.copy(
        price = fuzzyShareCarPrice(text, renderType),
        designName = text,
        colorCode = designName,
        showFacePlate = renderType == 4
    )
}

private fun renderDataFor(
    selectedConfigs: List<ShareCarConfigSelection>,
    data: ShareCarPageData,
    shop: ShareCarSourceShop,
    livingQr: MutableState<ShareCarSourceQr>,
    shopQrState: MutableState<ShareCarSourceQr>,
    car: ShareCarSourceCar,
    originalPrice: Boolean,
    selectedCoverUrls: List<ShareCarImageSelection>? = null,
    selectedShareConfigs: List<ShareCarConfigSelection>? = null,
    shopQr: ShareCarSourceQr? = null,
): ShareCarMappedData {
    // Explicit share configs replace the page selection whenever they are non-null, even when
    // empty.
    return buildShareCarRenderData(
        car = car,
        imageUrls = data.imageUrls,
        shop = shop,
        // An explicit QR wins; otherwise the flag picks which stored QR is used.
        livingQr = shopQr ?: if (originalPrice) livingQr.value else shopQrState.value,
        originalPrice = originalPrice,
        selectedCoverUrls = selectedCoverUrls,
        selectedConfigs = selectedShareConfigs ?: selectedConfigs,
    )
}

// Falls back to the current shop when the store lookup finds nothing; yields null on any failure.
suspend fun loadCurrentShopLiving(data: ShareCarPageData): Shop? {
    // The shop service calls run on the IO dispatcher, off the caller's thread.
    return withContext(Dispatchers.IO) {
        runCatching {
            val storeId = data.sourceShop.storeId
            // A storeId of zero or below skips the store lookup and goes straight to the current
            // shop.
            val current = if (storeId > 0) {
                getShopService().getShop(storeId) ?: getShopService().getCurrentShop()
            } else {
                getShopService().getCurrentShop()
            }
            // A null refresh result keeps the shop found above.
            getShopService().refreshCurrentShopLiving(current) ?: current
        }.getOrNull()
    }
}
