/*
 * Implements the save flow and some Compose widgets for a get-car page. A clickable title text
 * builds a save callback that runs guard checks, emits the save payload, and then either leaves
 * the page at once or launches a coroutine that posts the data to the server. The server path
 * checks the ids, shows a loading indicator, and posts to "bill/modify/getcarInfo". On a 200 code
 * it emits the payload again, clears GetcarPageStateCache, shows a success toast, waits one second
 * and leaves. All page state arrives as MutableState holders owned by the caller, and
 * BottomSaveBar and ToggleText are stateless views.
 */
package cn.valrorio.book.pages.book.car.getcar

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.models.CarOwnerInfo
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import cn.valrorio.common.services.getDisplayService

/**
 * Category for the file-level logger, which only the server-save catch block writes to.
 */
private const val LOG_CATEGORY = "BookCarGetcar"

private val logger = Logger(LOG_CATEGORY)

/**
 * Reads every value through the state holders when the coroutine runs, not when it was launched,
 * so edits made in between are what get posted.
 */
private suspend fun bookCarGetcarGetcarPageSaveToServer(
    routeState: MutableState<GetcarRouteState>,
    book: MutableState<GetcarBookData>,
    getCarChannel: MutableState<String>,
    getCarChannelId: MutableState<Long>,
    carOwnerInfo: MutableState<CarOwnerInfo>,
    keepCallbacksOnDispose: MutableState<Boolean>,
    channelEventKey: MutableState<String>,
    channelSubscriptionId: MutableState<String>,
    wxEventKey: MutableState<String>,
    wxSubscriptionId: MutableState<String>,
    latestOnBack: State<() -> Unit>
) {
    val userId = userService.runtimeUserId
    // A billId, bookId or userId that is zero or negative returns before loading is shown, so this
    // path has nothing to hide.
    if (routeStateOf(routeState).billId <= 0 ||
        bookDataOf(book).bookId <= 0 ||
        userId <= 0L
    ) {
        Uni.showFailToast("保存参数异常")
        return
    }
    try {
        // The loading indicator is shown inside the try so the catch can hide it if building the
        // map or the post throws.
        Uni.showLoading("正在保存")
        // The channel is trimmed, so " A1 " is sent as "A1"; the owner info goes as a nested map
        // from toGetcarPayloadMap.
        val data = mapOf(
            "userId" to userId,
            "billId" to routeStateOf(routeState).billId,
            "bookId" to bookDataOf(book).bookId,
            "getCarChannel" to getCarChannel(getCarChannel).trim(),
            "getCarChannelId" to channelId(getCarChannelId),
            "carOwnerInfo" to ownerInfoOf(carOwnerInfo).toGetcarPayloadMap()
        )
        // Any exception thrown here skips hideLoading on the next line and is handled by the
        // catch, which hides the indicator itself.
        val map = httpManager.post<Map<String, Any?>>("bill/modify/getcarInfo", data)
        Uni.hideLoading()
        // Only a response code of exactly 200 counts as success; any other code, such as 500,
        // shows the server's msg.
        if (map.getcarResponseCode() == 200) {
            // In the posting path, bookCarGetcarGetcarPageSave already emitted the payload before
            // launching, so on success listeners receive it a second time.
            emitSavePayload(
                routeState,
                getCarChannel,
                getCarChannelId,
                carOwnerInfo
            )
            // The cache is cleared only after a 200 response, so a failed or rejected save leaves
            // it untouched.
            GetcarPageStateCache.clear()
            Uni.showSuccessToast("保存成功")
            // Waits one second so the success toast is visible before the page is left.
            delay(1000)
            leavePage(
                keepCallbacksOnDispose,
                channelEventKey,
                channelSubscriptionId,
                wxEventKey,
                wxSubscriptionId,
                latestOnBack
            )
        } else {
            // Falls back to the default failure text when msg is absent or not usable as a string.
            Uni.showFailToast(map["msg"].asGetcarString("保存失败"))
        }
    } catch (e: Exception) {
        Uni.hideLoading()
        logger.error("[Getcar] save failed", e.message ?: "")
        Uni.showFailToast("网络异常，请稍后再试")
    }
}

// With leaveAfterSave set, the payload is only emitted and the page is left without posting to the server.
internal fun bookCarGetcarGetcarPageSave(
    leaveAfterSave: Boolean,
    scope: CoroutineScope,
    overview: Boolean,
    routeState: MutableState<GetcarRouteState>,
    carOwnerInfo: MutableState<CarOwnerInfo>,
    getCarChannel: MutableState<String>,
    getCarChannelId: MutableState<Long>,
    keepCallbacksOnDispose: MutableState<Boolean>,
    channelEventKey: MutableState<String>,
    channelSubscriptionId: MutableState<String>,
    wxEventKey: MutableState<String>,
    wxSubscriptionId: MutableState<String>,
    latestOnBack: State<() -> Unit>,
    book: MutableState<GetcarBookData>
) {
    // The checks run in order: overview auth, then phone validation, then modify permission. Any
    // false returns before the payload is emitted.
    if (!checkOverviewAuth(overview, routeState)) {
        return
    }
    if (!validatePhone(carOwnerInfo, true)) {
        return
    }
    // The permission check applies only when posting, because leaveAfterSave never reaches the
    // server.
    if (!leaveAfterSave && !checkModifyPermission(routeState)) {
        return
    }
    // Emitted before branching, so both paths deliver it, and in the posting path it goes out even
    // if the server later rejects the save.
    emitSavePayload(routeState, getCarChannel, getCarChannelId, carOwnerInfo)
    if (leaveAfterSave) {
        leavePage(
            keepCallbacksOnDispose,
            channelEventKey,
            channelSubscriptionId,
            wxEventKey,
            wxSubscriptionId,
            latestOnBack
        )
    } else {
        // The launch returns at once, so each click that passes the checks starts its own post.
        scope.launch {
            bookCarGetcarGetcarPageSaveToServer(
                routeState,
                book,
                getCarChannel,
                getCarChannelId,
                carOwnerInfo,
                keepCallbacksOnDispose,
                channelEventKey,
                channelSubscriptionId,
                wxEventKey,
                wxSubscriptionId,
                latestOnBack
            )
        }
    }
}

/**
 * Draws the bold, clickable title text that runs the save with all the page's state holders.
 */
@Composable
private fun bookCarGetcarGetcarPageLambda118Lambda80(
    overview: Boolean,
    routeState: MutableState<GetcarRouteState>,
    carOwnerInfo: MutableState<CarOwnerInfo>,
    leaveAfterSave: Boolean,
    getCarChannel: MutableState<String>,
    getCarChannelId: MutableState<Long>,
    keepCallbacksOnDispose: MutableState<Boolean>,
    channelEventKey: MutableState<String>,
    channelSubscriptionId: MutableState<String>,
    wxEventKey: MutableState<String>,
    wxSubscriptionId: MutableState<String>,
    latestOnBack: State<() -> Unit>,
    scope: CoroutineScope,
    book: MutableState<GetcarBookData>,
    title: String
) {
    // Base size 16 is scaled through displayService before conversion to sp.
    val fontSize = displayService.getFontSize(16f).sp
    val colorResource = colorResource(R.color.color_333333)
    val modifier = Modifier.padding(end = 10.dp)
    // Keyed on every captured argument, so the click lambda is rebuilt whenever any holder, scope
    // or flag changes. title is not a key because the lambda does not use it.
    val invokeSave = remember(overview,routeState,carOwnerInfo,leaveAfterSave,getCarChannel,getCarChannelId,keepCallbacksOnDispose,channelEventKey,channelSubscriptionId,wxEventKey,wxSubscriptionId,latestOnBack,scope,book) {
        {
            bookCarGetcarGetcarPageSave(leaveAfterSave, scope, overview, routeState, carOwnerInfo, getCarChannel, getCarChannelId, keepCallbacksOnDispose, channelEventKey, channelSubscriptionId, wxEventKey, wxSubscriptionId, latestOnBack, book)
        }
    }
    Text(
        text = title,
        modifier = modifier.clickable(onClick = invokeSave),
        color = colorResource,
        fontSize = fontSize,
        fontWeight = FontWeight.Bold
    )
}

/**
 * Non-composable wrapper that forwards the same holders to leavePage and returns its Unit.
 */
private fun bookCarGetcarGetcarPageLambda118Lambda77Lambda76(
    keepCallbacksOnDispose: MutableState<Boolean>,
    channelEventKey: MutableState<String>,
    channelSubscriptionId: MutableState<String>,
    wxEventKey: MutableState<String>,
    wxSubscriptionId: MutableState<String>,
    latestOnBack: State<() -> Unit>
): Unit {
    return leavePage(keepCallbacksOnDispose, channelEventKey, channelSubscriptionId, wxEventKey, wxSubscriptionId, latestOnBack)
}

/**
 * Changes owner info only when guardEdit returns true. If sex equals "男" it becomes "女"; any other
 * value becomes "男".
 */
internal fun toggleOwnerSex(
    editable: Boolean,
    routeState: MutableState<GetcarRouteState>,
    carOwnerInfo: MutableState<CarOwnerInfo>
): Unit {
    if (guardEdit(editable, routeState)) {
        // copy keeps every other owner field and replaces only sex, and the result is written back
        // through writeOwnerInfo.
        return writeOwnerInfo(carOwnerInfo, ownerInfoOf(carOwnerInfo).copy(sex = if (ownerInfoOf(carOwnerInfo).sex == "男") "女" else "男"))
    }
}

/**
 * A full-width white bar with a divider and a rounded button that calls whatever onSave it is
 * given.
 */
@Composable
internal fun BottomSaveBar(
    saveButtonText: String,
    onSave: () -> Unit
) {
    val density = LocalDensity.current
    // getBottom yields pixels, so it is converted to dp inside the density scope.
    val navigationBarHeight = density.run { WindowInsets.navigationBars.getBottom(this).toDp() }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        HorizontalDivider(
            thickness = 0.5.dp,
            color = colorResource(R.color.color_DCDCDC)
        )
        // The bar grows by the navigation bar inset so the button stays above it
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(54.dp + navigationBarHeight)
                .padding(start = 25.dp, top = 6.dp, end = 25.dp, bottom = navigationBarHeight),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The row is 54dp plus the inset, with 6dp top padding and the inset as bottom
            // padding, which leaves 48dp for a centred 42dp button. With a 24dp inset the row is
            // 78dp and the button has 3dp above and below.
            Button(
                onClick = onSave,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(42.dp),
                shape = CircleShape,
                colors = ButtonDefaults.buttonColors(
                    containerColor = colorResource(R.color.color_C40000)
                )
            ) {
                // The label size scales from a base of 17 through getDisplayService().
                Text(
                    text = saveButtonText,
                    color = Color.White,
                    fontSize = getDisplayService().getFontSize(17f).sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}

/**
 * Shows an icon and label whose look follows checked; it handles no clicks, so the caller must
 * toggle the state.
 */
@Composable
private fun ToggleText(
    text: String,
    checked: Boolean
) {
    Row(
        modifier = Modifier,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Decorative icon with no content description; its drawable is chosen by checked.
        Image(
            painter = painterResource(
                if (checked) R.drawable.toggle_check else R.drawable.toggle_bg
            ),
            contentDescription = null,
            modifier = Modifier.size(16.dp)
        )
        // When checked, the label is bold and uses color_454545; otherwise it is normal weight and
        // uses color_A9A9A9.
        Text(
            text = text,
            modifier = Modifier.padding(start = 6.dp),
            color = colorResource(if (checked) R.color.color_454545 else R.color.color_A9A9A9),
            fontSize = getDisplayService().getFontSize(14f).sp,
            fontWeight = if (checked) FontWeight.Bold else FontWeight.Normal
        )
    }
}
