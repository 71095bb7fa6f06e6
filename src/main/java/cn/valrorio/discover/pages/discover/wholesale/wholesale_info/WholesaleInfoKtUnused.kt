/*
 * Wraps two car-service requests for a wholesale listing, one checking a refresh chance and one
 * refreshing, and a publish-click handler. Both requests take a detection record id and a user id
 * and return the service's response map as it comes. The handler takes the screen's coroutine
 * scope, route state, form fields and controllers, and passes them to
 * WholesaleInfoScreenPublishInfo, which does all of the work.
 */
package cn.valrorio.discover.pages.discover.wholesale.wholesale_info

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.components.KeyboardController
import cn.valrorio.common.components.KeyboardOptions
import cn.valrorio.common.components.KeyboardPanelType
import cn.valrorio.common.components.LabelPickerController
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import cn.valrorio.discover.services.asMap
import cn.valrorio.discover.services.asString
import cn.valrorio.discover.services.responseCode
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import cn.valrorio.common.services.getUserService
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import cn.valrorio.discover.services.asBoolean
import cn.valrorio.discover.services.asLong

/**
 * This logger is file-private, so it does not clash with the private logger of the same name and
 * tag in the other file of this package.
 */
private val logger = Logger("WholesaleInfoPage")

// The other version's request wrappers (CarService has no checkWholesaleRefreshChance/refreshWholesaleCar; the page
// calls publishInfoCheck, refreshCarCheck and refreshCarResponse) and its publish click wrapper, which nothing calls.
internal fun checkResponse(detectionRecordId: Long, userId: Long): Map<String, Any?> {
    // Returns the service's map unchanged. Reading the response code or data from it is left to
    // the caller.
    return getCarService().checkWholesaleRefreshChance(
        detectionRecordId = detectionRecordId,
        userId = userId
    )
}

private fun refreshResponse(detectionRecordId: Long, userId: Long): Map<String, Any?> {
    // Uses the same arguments and the same return handling as checkResponse. Only the service
    // method differs.
    return getCarService().refreshWholesaleCar(
        detectionRecordId = detectionRecordId,
        userId = userId
    )
}

/**
 * Passes all fourteen arguments to WholesaleInfoScreenPublishInfo in the same order. The two
 * parameter lists must stay in step, because wholesalePrice, wholesaleRemarks and wholesaleDate
 * share one type, and a swap would still compile.
 */
private fun WholesaleInfoScreenOnPublishClick(
    scope: CoroutineScope,
    routeState: WholesaleInfoRouteState,
    isPublishMode: Boolean,
    car: MutableState<Map<String, Any?>>,
    publishing: MutableState<Boolean>,
    keyboardController: KeyboardController,
    labelPickerController: LabelPickerController,
    onPublished: (Any?, Any?) -> Unit,
    returnKey: String,
    scrollState: ScrollState,
    wholesalePrice: MutableState<String>,
    wholesaleRemarks: MutableState<String>,
    wholesaleDate: MutableState<String>,
    onBack: () -> Unit
) {
    WholesaleInfoScreenPublishInfo(
        scope,
        routeState,
        isPublishMode,
        car,
        publishing,
        keyboardController,
        labelPickerController,
        onPublished,
        returnKey,
        scrollState,
        wholesalePrice,
        wholesaleRemarks,
        wholesaleDate,
        onBack
    )
}
