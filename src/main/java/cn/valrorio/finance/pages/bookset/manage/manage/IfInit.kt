/*
 * Decides how the init action proceeds. When the shared bookset manager already holds a non-zero
 * bsId, it navigates at once. Otherwise it first runs createDefaultBookset with the page's
 * selection and password state, and navigates only if that returns true. Both paths open the same
 * create route in init mode, passing through the scroll, scope and navigation-tracking state that
 * navigateFromRow needs.
 */
package cn.valrorio.finance.pages.bookset.manage.manage

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import cn.valrorio.common.models.Bookset
import cn.valrorio.common.services.booksetManagerService
import cn.valrorio.core.utils.Logger

import kotlinx.coroutines.CoroutineScope

internal suspend fun ifInit(
    userId: Long,
    logger: Logger,
    activeBsId: MutableLongState,
    tempPwd: MutableState<String>,
    showPwdMask: MutableState<Boolean>,
    verifiedPwd: MutableState<String>,
    viewBookset: MutableState<Bookset?>,
    scrollPositionKey: String,
    scrollState: ScrollState,
    scope: CoroutineScope,
    navigationTransitionRequestId: MutableLongState,
    navigationPressedRoute: MutableState<String?>,
    onNavigate: (String, Map<String, Any?>?) -> Unit
) {
    // An active bookset already exists: go straight to the create page
    if (booksetManagerService.bookset.bsId != 0L) {
        navigateFromRow(
            scrollPositionKey = scrollPositionKey,
            scrollState = scrollState,
            scope = scope,
            navigationTransitionRequestId = navigationTransitionRequestId,
            navigationPressedRoute = navigationPressedRoute,
            onNavigate = onNavigate,
            url = "pages/bookset/manage/create/create",
            params = mapOf("mode" to "init")
        )
        return
    }

    // A bsId of zero leads here. The page's selection, password and view state holders are handed
    // unchanged to createDefaultBookset.
    val isSuccess = createDefaultBookset(
        userId = userId,
        logger = logger,
        activeBsId = activeBsId,
        tempPwd = tempPwd,
        showPwdMask = showPwdMask,
        verifiedPwd = verifiedPwd,
        viewBookset = viewBookset
    )
    // A false result ends the call without navigating, so the create page opens only after a
    // successful default creation.
    if (!isSuccess) {
        return
    }
    // This is the same call as the early branch, so the create page receives mode init whether the
    // bookset already existed or was just created.
    navigateFromRow(
        scrollPositionKey = scrollPositionKey,
        scrollState = scrollState,
        scope = scope,
        navigationTransitionRequestId = navigationTransitionRequestId,
        navigationPressedRoute = navigationPressedRoute,
        onNavigate = onNavigate,
        url = "pages/bookset/manage/create/create",
        params = mapOf("mode" to "init")
    )
}
