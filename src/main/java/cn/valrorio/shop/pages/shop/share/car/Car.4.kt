package cn.valrorio.shop.pages.shop.share.car

import android.app.Activity
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController
import cn.valrorio.common.components.ShareLayoutLanguageCode
import cn.valrorio.common.utils.Uni
import cn.valrorio.shop.services.ShareCarConfigSelection
import cn.valrorio.shop.services.ShareCarImageSelection
import cn.valrorio.shop.services.ShareCarPosterPreviewItem
import cn.valrorio.shop.services.ShareCarPricetagPreviewItem
import cn.valrorio.shop.services.ShareCarSourceCar
import cn.valrorio.shop.services.ShareCarSourceQr
import cn.valrorio.shop.services.ShareCarVideoPreviewItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Copies the current value of every page state into the cache. A new piece of state must be added
 * both here and to ShareCarPageSnapshot, or it is lost on return from a child page.
 */
private fun ShopShareCarPagesavePageSnapshot(
    imageIndex: MutableIntState,
    posterIndex: MutableIntState,
    pricetagIndex: MutableIntState,
    configIndex: MutableIntState,
    videoIndex: MutableIntState,
    posterTitle: MutableState<String>,
    videoTitle: MutableState<String>,
    videoShareText: MutableState<String>,
    selectedLayoutLanguageCode: MutableState<ShareLayoutLanguageCode>,
    hasUserSelectedLayoutLanguage: MutableState<Boolean>,
    selectedVideoQr: MutableState<ShareCarSourceQr>,
    selectedPosterQr: MutableState<ShareCarSourceQr>,
    showPosterQr: MutableState<Boolean>,
    showVideoQr: MutableState<Boolean>,
    selectedPosterLanguageCode: MutableState<ShareLayoutLanguageCode>,
    videoRemarks: MutableState<String>,
    selectedConfigIndex: MutableIntState,
    posterPreviewItems: MutableState<List<ShareCarPosterPreviewItem>>,
    pricetagPreviewItems: MutableState<List<ShareCarPricetagPreviewItem>>,
    videoPreviewItems: MutableState<List<ShareCarVideoPreviewItem>>,
    selectedPosterImages: MutableState<List<ShareCarImageSelection>>,
    selectedPosterConfigs: MutableState<List<ShareCarConfigSelection>>,
    carImages: MutableState<List<ShareCarImageSelection>>,
    carConfigs: MutableState<List<String>>,
    carId: MutableState<String>,
    selectedTemplateIds: MutableState<List<Int>>
) {
    ShareCarPageStateCache.save(
        ShareCarPageSnapshot(
            currentImageIndex = ShopShareCarPagelambda21(imageIndex),
            currentPosterIndex = ShopShareCarPagelambda24(posterIndex),
            currentPricetagIndex = ShopShareCarPagelambda27(pricetagIndex),
            currentConfigIndex = ShopShareCarPagelambda37(configIndex),
            currentVideoIndex = ShopShareCarPagelambda55(videoIndex),
            posterTitle = ShopShareCarPagelambda58(posterTitle),
            videoTitle = ShopShareCarPagelambda61(videoTitle),
            videoShareText = ShopShareCarPagelambda64(videoShareText),
            selectedLayoutLanguageCode = ShopShareCarPagelambda67(selectedLayoutLanguageCode),
            hasUserSelectedLayoutLanguage = ShopShareCarPagelambda70(hasUserSelectedLayoutLanguage),
            selectedVideoQr = ShopShareCarPagelambda76(selectedVideoQr),
            selectedPosterQr = ShopShareCarPagelambda79(selectedPosterQr),
            showPosterQr = ShopShareCarPagelambda91(showPosterQr),
            showVideoQr = ShopShareCarPagelambda94(showVideoQr),
            selectedPosterLanguageCode = ShopShareCarPagelambda97(selectedPosterLanguageCode),
            videoRemarks = ShopShareCarPagelambda113(videoRemarks),
            selectedConfigIndex = ShopShareCarPagelambda116(selectedConfigIndex),
            posterPreviewItems = ShopShareCarPagelambda48(posterPreviewItems),
            pricetagPreviewItems = ShopShareCarPagelambda52(pricetagPreviewItems),
            videoPreviewItems = ShopShareCarPagelambda31(videoPreviewItems),
            selectedPosterImages = ShopShareCarPagelambda147(selectedPosterImages),
            selectedPosterConfigs = ShopShareCarPagelambda151(selectedPosterConfigs),
            carImages = ShopShareCarPagelambda41(carImages),
            carConfigs = ShopShareCarPagelambda44(carConfigs),
            carId = ShopShareCarPagelambda106(carId),
            selectedTemplateIds = ShopShareCarPagelambda110(selectedTemplateIds),
        ),
    )
}

/**
 * Saves the snapshot before navigating, so the child route and the later return both see the state
 * as it was on leaving.
 */
private fun ShopShareCarPagenavigateToChild(
    navigatingToChild: MutableState<Boolean>,
    onNavigateToChild: (String, Map<String, Any?>) -> Unit,
    imageIndex: MutableIntState,
    posterIndex: MutableIntState,
    pricetagIndex: MutableIntState,
    configIndex: MutableIntState,
    videoIndex: MutableIntState,
    posterTitle: MutableState<String>,
    videoTitle: MutableState<String>,
    videoShareText: MutableState<String>,
    selectedLayoutLanguageCode: MutableState<ShareLayoutLanguageCode>,
    hasUserSelectedLayoutLanguage: MutableState<Boolean>,
    selectedVideoQr: MutableState<ShareCarSourceQr>,
    selectedPosterQr: MutableState<ShareCarSourceQr>,
    showPosterQr: MutableState<Boolean>,
    showVideoQr: MutableState<Boolean>,
    selectedPosterLanguageCode: MutableState<ShareLayoutLanguageCode>,
    videoRemarks: MutableState<String>,
    selectedConfigIndex: MutableIntState,
    posterPreviewItems: MutableState<List<ShareCarPosterPreviewItem>>,
    pricetagPreviewItems: MutableState<List<ShareCarPricetagPreviewItem>>,
    videoPreviewItems: MutableState<List<ShareCarVideoPreviewItem>>,
    selectedPosterImages: MutableState<List<ShareCarImageSelection>>,
    selectedPosterConfigs: MutableState<List<ShareCarConfigSelection>>,
    carImages: MutableState<List<ShareCarImageSelection>>,
    carConfigs: MutableState<List<String>>,
    carId: MutableState<String>,
    selectedTemplateIds: MutableState<List<Int>>,
    isPageReturnReady: MutableState<Boolean>,
    pendingLeaveAfterRestore: MutableState<Boolean>,
    route: String,
    args: Map<String, Any?>,
) {
    ShopShareCarPagesavePageSnapshot(
        imageIndex = imageIndex,
        posterIndex = posterIndex,
        pricetagIndex = pricetagIndex,
        configIndex = configIndex,
        videoIndex = videoIndex,
        posterTitle = posterTitle,
        videoTitle = videoTitle,
        videoShareText = videoShareText,
        selectedLayoutLanguageCode = selectedLayoutLanguageCode,
        hasUserSelectedLayoutLanguage = hasUserSelectedLayoutLanguage,
        selectedVideoQr = selectedVideoQr,
        selectedPosterQr = selectedPosterQr,
        showPosterQr = showPosterQr,
        showVideoQr = showVideoQr,
        selectedPosterLanguageCode = selectedPosterLanguageCode,
        videoRemarks = videoRemarks,
        selectedConfigIndex = selectedConfigIndex,
        posterPreviewItems = posterPreviewItems,
        pricetagPreviewItems = pricetagPreviewItems,
        videoPreviewItems = videoPreviewItems,
        selectedPosterImages = selectedPosterImages,
        selectedPosterConfigs = selectedPosterConfigs,
        carImages = carImages,
        carConfigs = carConfigs,
        selectedTemplateIds = selectedTemplateIds,
        carId = carId,
    )
    // Marks the page as not ready, so a leave requested while the child is open or while returning
    // is only recorded by leavePage.
    navigatingToChild.value = true
    ShopShareCarPagelambda14(isPageReturnReady, false)
    // Drops any leave left over from an earlier return, so it cannot fire after this child closes.
    ShopShareCarPagelambda17(pendingLeaveAfterRestore, false)
    onNavigateToChild(route, args)
}

private fun ShopShareCarPagefinishChildReturn(
    scope: CoroutineScope,
    isPageReturnReady: MutableState<Boolean>,
    navigatingToChild: MutableState<Boolean>,
    onBack: () -> Unit,
    pendingLeaveAfterRestore: MutableState<Boolean>,
) {
    // A return that already finished must not schedule a second restore pass.
    if (ShopShareCarPagelambda13(isPageReturnReady)) {
        return
    }
    // Give the restored page a moment before honouring a leave that was requested meanwhile.
    scope.launch {
        // Several returns can be waiting here at once. Only the first to get past the check below
        // completes the restore.
        delay(300L)
        if (ShopShareCarPagelambda13(isPageReturnReady)) {
            return@launch
        }
        // Readiness is set before the pending leave is handled, so the onBack call below no longer
        // defers the leave.
        ShopShareCarPagelambda14(isPageReturnReady, true)
        val shouldLeaveAfterRestore = ShopShareCarPagelambda16(pendingLeaveAfterRestore)
        if (shouldLeaveAfterRestore) {
            // The flag is cleared before leaving, so a later restore cannot trigger a second
            // onBack.
            ShopShareCarPagelambda17(pendingLeaveAfterRestore, false)
            // The cache is cleared on every real leave, so the next visit starts fresh instead of
            // restoring this snapshot.
            ShareCarPageStateCache.clear()
            navigatingToChild.value = false
            onBack()
        }
    }
}

private fun ShopShareCarPageleavePage(
    navigatingToChild: MutableState<Boolean>,
    onBack: () -> Unit,
    isPageReturnReady: MutableState<Boolean>,
    pendingLeaveAfterRestore: MutableState<Boolean>,
) {
    // Leaving is deferred until the page has finished restoring.
    if (!ShopShareCarPagelambda13(isPageReturnReady)) {
        // Repeated requests collapse into one flag, and finishChildReturn acts on it once.
        ShopShareCarPagelambda17(pendingLeaveAfterRestore, true)
        return
    }
    // Clears the cache before onBack, so nothing restores this page after it closes.
    ShareCarPageStateCache.clear()
    navigatingToChild.value = false
    onBack()
}

private fun ShopShareCarPagecopyIntro(videoShareText: MutableState<String>, showToast: Boolean = true): Boolean {
    // Whitespace-only text counts as empty and is never copied.
    val intro = ShopShareCarPagelambda61(videoShareText).trim()
    if (intro.isEmpty()) {
        if (showToast) Uni.showToast("暂无可复制文案")
        return false
    }

    // The clipboard's own toast is suppressed, so at most one toast is shown and none when
    // showToast is false.
    Uni.setClipboardData(intro, showToast = false)
    if (showToast) {
        Uni.showSuccessToast("车辆介绍已复制")
    }
    return true
}

/**
 * Hides the keyboard and clears focus, then pauses briefly before the share continues.
 */
private suspend fun ShopShareCarPageflushInputBeforeShare(
    focusManager: FocusManager,
    softwareKeyboardController: SoftwareKeyboardController?,
    activity: Activity?,
    rootFocusRequester: FocusRequester,
) {
    ShopShareCarPagedismissEntryKeyboard(
        focusManager = focusManager,
        softwareKeyboardController = softwareKeyboardController,
        activity = activity,
        rootFocusRequester = rootFocusRequester,
    )
    // 80 ms is a fixed pause after the dismissal, not a wait on any signal.
    delay(80)
}

private fun ShopShareCarPageswitchIntroduceText(
    car: ShareCarSourceCar,
    appData: ShareCarPageData,
    videoIndex: MutableIntState,
    hasUserSelectedLayoutLanguage: MutableState<Boolean>,
    selectedVideoQr: MutableState<ShareCarSourceQr>,
    videoRemarks: MutableState<String>,
    videoShareText: MutableState<String>,
) {
    // The intro text is rebuilt from the new index, which replaces any edits made in
    // videoShareText.
    val nextIndex = ShopShareCarPagelambda55(videoIndex).nextShareCarIntroduceIndex()
    ShopShareCarPagelambda56(videoIndex, nextIndex)
    // Resets the layout-language choice to not user-selected each time the intro style changes.
    ShopShareCarPagelambda95(hasUserSelectedLayoutLanguage, false)
    ShopShareCarPagelambda62(videoShareText, car.buildIntroduceText(
        nextIndex,
        appData.sourceShop,
        ShopShareCarPagelambda76(selectedVideoQr),
        appData.isStock,
        ShopShareCarPagelambda88(videoRemarks),
    ))
}

/**
 * Index 0 shows the "no processing" toast. Any other index shows the fuzzy value followed by 万.
 */
private fun ShopShareCarPageshowFuzzyPriceToast(price: String, index: Int) {
    val fuzzyPrice = price.fuzzyShareCarPrice(index)
    // The "-1" result is checked before index 0, so "面议" wins even when index is 0.
    if (fuzzyPrice == "-1") {
        Uni.showToast("模糊标价：面议")
        return
    }
    if (index == 0) {
        Uni.showToast("模糊标价：不处理")
        return
    }
    Uni.showToast("模糊标价：${fuzzyPrice}万")
}

private fun ShopShareCarPageupdateSelectedPricetagItem(
    previewItems: MutableState<List<ShareCarPricetagPreviewItem>>,
    selectedPricetagIndex: MutableIntState,
    transform: (ShareCarPricetagPreviewItem) -> ShareCarPricetagPreviewItem,
) {
    // An out-of-range index, or an empty list, leaves the items unchanged.
    if (ShopShareCarPagelambda27(selectedPricetagIndex) !in ShopShareCarPagelambda52(previewItems).indices) return
    // A new list is assigned instead of changing items in place. Only the item at the selected
    // index goes through transform.
    ShopShareCarPagelambda53(
        previewItems,
        ShopShareCarPagelambda52(previewItems).mapIndexed { itemIndex, pricetagItem ->
            if (itemIndex == ShopShareCarPagelambda27(selectedPricetagIndex)) transform(pricetagItem) else pricetagItem
        },
    )
}

private fun ShopShareCarPageapplyModifyConfigResult(
    editingConfigs: List<ShareCarConfigSelection>,
    pricetagPreviewItems: MutableState<List<ShareCarPricetagPreviewItem>>,
    selectedPosterConfigs: MutableState<List<ShareCarConfigSelection>>,
    target: String,
    result: Any?,
) {
    // A missing, unparseable or empty result falls back to the configs being edited, so the
    // selection is never cleared to empty here.
    val configs = result.asShareCarConfigSelections().ifEmpty { editingConfigs }
    // For "pricetag" the configs are applied to every pricetag preview item, not just the selected
    // one. Any other target updates the poster configs.
    if (target == "pricetag") {
        ShopShareCarPagelambda53(
            pricetagPreviewItems,
            ShopShareCarPagelambda52(pricetagPreviewItems).map { item ->
                item.copy(configSelections = configs)
            },
        )
    } else {
        ShopShareCarPagelambda152(selectedPosterConfigs, configs)
    }
}
