package cn.valrorio.shop.pages.shop.share.car

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.components.ShareLayoutLanguageCode
import cn.valrorio.common.services.shopService
import cn.valrorio.common.utils.Uni
import cn.valrorio.shop.services.ShareCarSourceCar
import cn.valrorio.shop.services.ShareCarSourceQr
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private const val SHARE_CAR_MODIFY_INTRODUCE_PATH = "pages/shop/share/modify/introduce/introduce"

private fun updateVideoFuzzyPrice(
    s: String,
    scope: CoroutineScope,
    fuzzyIndex: MutableIntState,
    car: ShareCarSourceCar,
    data: ShareCarPageData,
    languageState: MutableState<ShareLayoutLanguageCode>,
    videoQrState: MutableState<ShareCarSourceQr>,

    ) {
    val s1 = s.trim()
    // A blank or "0" price has nothing to hide, so the index and QR stay as they are.
    if (s1.isBlank() || s1 == "0") {
        Uni.showToast("\u6b64\u8f66\u6682\u672a\u6807\u4ef7")
        return
    }
    // Cycle to the next fuzzy price type; 4 goes back to 1
    val nextFuzzy = fuzzyPriceIndex(fuzzyIndex).takeIf { it != 4 }?.let { (it + 1) % 4 } ?: 1
    scope.launch {
        Uni.showLoading("\u8bf7\u7a0d\u5019...")
        try {
            val qr = requestShareCarQrData(car, data.sourceShop, languageCode(languageState), nextFuzzy)
            if (qr.hasValidQrData()) {
                // The index only advances once valid QR data returns, so a failed request leaves
                // the current type in place.
                setFuzzyPriceIndex(fuzzyIndex, nextFuzzy)
                setVideoFuzzyQr(videoQrState, qr)
                showFuzzyPriceToast(s1, nextFuzzy)
            } else {
                Uni.showFailToast("\u5206\u4eab\u4fe1\u606f\u83b7\u53d6\u5931\u8d25")
            }
        } catch (e: Exception) {
            shareCarLogger.error("[ShareCar] update video fuzzy failed", e.message ?: "")
            Uni.showFailToast("\u7f51\u7edc\u5f02\u5e38\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5")
        } finally {
            Uni.hideLoading()
        }
    }
}

private fun updateLinkFuzzyPrice(
    s: String,
    fuzzyIndex: MutableIntState,
    linkIndex: MutableIntState,
    linkText: MutableState<String>,
) {
    val s1 = s.trim()
    if (s1.isBlank() || s1 == "0") {
        Uni.showToast("\u6b64\u8f66\u6682\u672a\u6807\u4ef7")
        return
    }
    // Same step as the video path: 1 gives 2, 4 gives 1.
    setFuzzyPriceIndex(fuzzyIndex, fuzzyPriceIndex(fuzzyIndex).takeIf { it != 4 }?.let { (it + 1) % 4 } ?: 1)
    // The link selection and its text are reset whenever the price type changes.
    setLinkFuzzyIndex(linkIndex, -1)
    setLinkFuzzyText(linkText, "")
    // Reads the index just written, so the toast names the new type.
    showFuzzyPriceToast(s1, fuzzyPriceIndex(fuzzyIndex))
}

private fun customIntroduce(
    scope: CoroutineScope,
    data: ShareCarPageData,
    introduceState: MutableState<String>,
    introduceEditedState: MutableState<Boolean>,
    index: Int,
) {
    // Only 4 (front text) and 5 (end text) act; other values return before any loading shows.
    if (index != 4 && index != 5) return
    scope.launch {
        Uni.showLoading("\u8bf7\u7a0d\u5019...")
        try {
            val introduce = requestCarCustomIntroduce(data.sourceShop.storeId)
            if (introduce == null) {
                Uni.showFailToast("\u5206\u4eab\u4fe1\u606f\u83b7\u53d6\u5931\u8d25")
                return@launch
            }
            if (index == 4) {
                val s3 = introduce.frontText.trim()
                // Blank text returns without setting the edited flag; finally still hides loading.
                if (s3.isBlank()) return@launch
                val s = "$s3\n"
                val z = introduceText(introduceState).startsWith(s)
                // Toggles: with front text "A", "A\nB" becomes "B" and "B" becomes "A\nB".
                setIntroduceText(introduceState, (if (z) introduceText(introduceState).removePrefix(s) else "$s${introduceText(introduceState)}"))
            } else {
                val s3 = introduce.endText.trim()
                if (s3.isBlank()) return@launch
                val s = "\n$s3"
                val z = introduceText(introduceState).endsWith(s)
                // Same toggle at the end, with the newline placed before the text.
                setIntroduceText(introduceState, (if (z) introduceText(introduceState).dropLast(s.length) else "${introduceText(introduceState)}$s"))
            }
            setIntroduceTextEdited(introduceEditedState, true)
        } catch (e: Exception) {
            shareCarLogger.error("[ShareCar] custom introduce failed", e.message ?: "")
            Uni.showFailToast("\u7f51\u7edc\u5f02\u5e38\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5")
        } finally {
            Uni.hideLoading()
        }
    }
}

private fun modifyIntroduce(
    data: ShareCarPageData,
    navigating: MutableState<Boolean>,
    onNavigate: (String, Map<String, Any>) -> Unit,
    index: Int,
) {
    // A store id of zero or below falls back to shopService.storeId.
    val storeId = data.sourceShop.storeId.takeIf { it > 0L } ?: shopService.storeId
    navigateToChild(
        navigating,
        onNavigate,
        SHARE_CAR_MODIFY_INTRODUCE_PATH,
        mapOf("index" to index, "storeId" to storeId),
    )

}

private fun onTabClick(
    data: ShareCarPageData,
    scope: CoroutineScope,
    tabIndexState: MutableIntState,
    pagerState: PagerState,
    index: Int,
) {
    if (index !in data.tabs.indices) return
    if (index == tabIndex(tabIndexState)) return
    // The index is set before the page animation starts, so the tab changes at once.
    setTabIndex(tabIndexState, index)
    scope.launch {
        pagerState.animateScrollToPage(index)
    }
}
