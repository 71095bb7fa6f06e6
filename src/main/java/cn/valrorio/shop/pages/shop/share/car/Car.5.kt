package cn.valrorio.shop.pages.shop.share.car

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.components.ShareLayoutLanguageCode
import cn.valrorio.common.utils.Uni
import cn.valrorio.shop.services.ShareCarPosterPreviewItem
import cn.valrorio.shop.services.ShareCarPricetagPreviewItem
import cn.valrorio.shop.services.ShareCarSourceCar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Fuzzy-price update routines for the poster and pricetag lists: they request a new QR payload
// in a coroutine and then refresh the selected item and show a toast.
private fun updatePosterFuzzyPrice(
    sourcePrice: String,
    scope: CoroutineScope,
    posterListState: MutableState<List<ShareCarPosterPreviewItem>>,
    selectedPosterIdState: MutableIntState,
    car: ShareCarSourceCar,
    pageData: ShareCarPageData,
    selectedShareLanguageState: MutableState<ShareLayoutLanguageCode>,
    forceShowFuzzy: Boolean
) {
    val priceValue = sourcePrice.trim()
    // Only a trimmed value of exactly "0" counts as unpriced; "0.0" or " 0 " after trimming
    // passes.
    if (priceValue.isBlank() || priceValue == "0") {
        Uni.showToast("此车暂未标价")
        return
    }
    val index = posterListState.value.indexOfFirst { it.id == selectedPosterIdState.intValue }
    // No poster with the selected id: return silently, with no request and no toast.
    if (index < 0) return
    val currentType = posterListState.value[index].fuzzyIndex
    // Forced mode toggles between 4 and 0; otherwise 4 goes to 1 and the rest cycle through 0..3.
    val newType = when {
        forceShowFuzzy -> if (currentType == 4) 0 else 4
        currentType == 4 -> 1
        else -> (currentType + 1) % 4
    }
    scope.launch {
        Uni.showLoading("请稍候...")
        try {
            // The request carries the new type, but the list changes only after a valid reply, so
            // on failure the item keeps its old fuzzyIndex.
            val qrData = requestShareCarQrData(car, pageData.sourceShop, selectedShareLanguageState.value, newType)
            if (qrData.hasValidQrData()) {
                val updated = posterListState.value.mapIndexed { i, item ->
                    if (i == index) item.copy(
                        fuzzyIndex = newType,
                        qrDataJson = qrData.toFuzzyQrJson()
                    ) else item
                }
                posterListState.value = updated
                showFuzzyPriceToast(priceValue, newType)
            } else {
                Uni.showFailToast("分享信息获取失败")
            }
        } catch (e: Exception) {
            // Any exception from the request leaves the list and selection untouched.
            shareCarLogger.error("[ShareCar] update poster fuzzy failed", e.message.orEmpty())
            Uni.showFailToast("网络异常，请稍后再试")
        } finally {
            // Runs on success, invalid reply and exception alike, so the loading overlay is always
            // dismissed.
            Uni.hideLoading()
        }
    }
}

private fun updatePricetagFuzzyPrice(
    sourcePrice: String,
    scope: CoroutineScope,
    pricetagListState: MutableState<List<ShareCarPricetagPreviewItem>>,
    selectedPricetagIndexState: MutableIntState,
    car: ShareCarSourceCar,
    pageData: ShareCarPageData,
    selectedShareLanguageState: MutableState<ShareLayoutLanguageCode>,
    selectedFuzzyPriceTypeState: MutableIntState,
    forceShowFuzzy: Boolean = false
) {
    val priceValue = sourcePrice.trim()
    if (priceValue.isBlank() || priceValue == "0") {
        Uni.showToast("此车暂未标价")
        return
    }
    val index = selectedPricetagIndexState.intValue
    // The index comes straight from state rather than a lookup, so it is bounds-checked here; out
    // of range returns silently.
    if (index < 0 || index >= pricetagListState.value.size) return
    val currentType = pricetagListState.value[selectedPricetagIndexState.intValue].fuzzyIndex
    // Forced mode toggles between 4 and 0; otherwise 4 goes to 1 and the rest cycle through 0..3.
    val newType = when {
        forceShowFuzzy -> if (currentType == 4) 0 else 4
        currentType == 4 -> 1
        else -> (currentType + 1) % 4
    }
    scope.launch {
        Uni.showLoading("请稍候...")
        try {
            val qrData = requestShareCarQrData(car, pageData.sourceShop, selectedShareLanguageState.value, newType)
            if (qrData.hasValidQrData()) {
                val updated = pricetagListState.value.mapIndexed { i, item ->
                    if (i == selectedPricetagIndexState.intValue) item.copy(
                        fuzzyIndex = newType,
                        qrDataJson = qrData.toFuzzyQrJson()
                    ) else item
                }
                pricetagListState.value = updated
                // Unlike the poster path, the pricetag path also mirrors the new type into the
                // shared selection state, and only on a valid reply.
                selectedFuzzyPriceTypeState.intValue = newType
                showFuzzyPriceToast(priceValue, newType)
            } else {
                Uni.showFailToast("分享信息获取失败")
            }
        } catch (e: Exception) {
            shareCarLogger.error("[ShareCar] update pricetag fuzzy failed", e.message.orEmpty())
            Uni.showFailToast("网络异常，请稍后再试")
        } finally {
            Uni.hideLoading()
        }
    }
}
