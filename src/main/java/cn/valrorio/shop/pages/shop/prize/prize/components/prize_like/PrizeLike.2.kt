package cn.valrorio.shop.pages.shop.prize.prize.components.prize_like

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import cn.valrorio.common.components.DateTimePicker
import cn.valrorio.common.components.DateTimePickerController
import cn.valrorio.common.components.Keyboard
import cn.valrorio.common.components.KeyboardController
import cn.valrorio.common.components.ShareDrawer
import cn.valrorio.common.components.ShareDrawerController
import cn.valrorio.shop.R
import kotlinx.coroutines.CoroutineScope

// Prize-by-likes settings page: like count, participants, draw times, prize list, end time and remarks.
// The share drawer is only drawn here when no parent share drawer controller is given.
@Composable
fun PrizeLike(
    controller: PrizeLikeController = remember { PrizeLikeController() },
    onSaved: () -> Unit = {},
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> },
    parentShareDrawerController: ShareDrawerController? = null,
    parentShareScope: CoroutineScope? = null,
    modifier: Modifier = Modifier
) {
    val state = remember { PrizeLikeState() }
    val selfShareScope = rememberCoroutineScope()
    // Falls back to this page's own scope when no parent scope is given.
    val shareScope = parentShareScope ?: selfShareScope
    val focusManager = LocalFocusManager.current
    val keyboardController = remember { KeyboardController() }
    val dateTimePickerController = remember { DateTimePickerController() }
    val selfControllerShareDrawerController = remember { ShareDrawerController() }
    // The parent's drawer controller wins when present. The local one is then never drawn.
    val shareDrawerController = parentShareDrawerController ?: selfControllerShareDrawerController
    // Remembered per focus manager so the click lambdas below keep a stable reference. Each action
    // calls it first to clear focus before a custom keyboard, picker or navigation opens.
    val hideKeyboard = remember(focusManager) { { focusManager.clearFocus() } }

    // The Unit key runs initData once each time the page enters composition, not on recomposition.
    LaunchedEffect(Unit) {
        state.initData()
    }

    // Keyed on every value it copies into the controller, so a new callback or controller rebinds
    // it. Compose runs the old onDispose before the new effect, so the controller always points at
    // the latest values.
    DisposableEffect(
        controller,
        state,
        selfShareScope,
        shareScope,
        shareDrawerController,
        onSaved,
        onBack,
        onNavigate
    ) {
        controller.state = state
        // scope is always this page's own scope, even when a parent share scope is given. Only
        // shareScope follows the parent.
        controller.scope = selfShareScope
        controller.shareScope = shareScope
        controller.shareDrawerController = shareDrawerController
        controller.onSaved = onSaved
        controller.onBack = onBack
        controller.onNavigate = onNavigate
        // Detaches the controller when this page leaves composition. Later calls then see null
        // state and scopes and run no-op callbacks instead of touching a disposed page.
        onDispose {
            controller.state = null
            controller.scope = null
            controller.shareScope = null
            controller.shareDrawerController = null
            controller.onSaved = {}
            controller.onBack = {}
            controller.onNavigate = { _, _ -> }
        }
    }

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(colorResource(id = R.color.color_F0F0F0)),
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(colorResource(id = R.color.color_F0F0F0)),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // weight(1f, true) gives the scrolling column the height left in the outer column.
            // verticalScroll then scrolls inside that bound.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f, true)
                    .verticalScroll(rememberScrollState())
                    .background(colorResource(id = R.color.color_F0F0F0)),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // The keyboard's value is read from state.myForm at click time, so it opens with
                // the current count. onSure writes back through a copy of the form.
                PrizeLikeCountRow(
                    likeCount = state.myForm.likeCount,
                    onLike = remember(
                        state,
                        keyboardController,
                        hideKeyboard
                    ) {
                        {
                            hideKeyboard()
                            keyboardController.show(
                                KeyboardData(
                                    type = 1,
                                    title = "获赞",
                                    value = state.myForm.likeCount,
                                    width = KeyboardWidth.Percent50,
                                    onSure = { value ->
                                        state.updateMyForm { copy(likeCount = value) }
                                    }
                                )
                            )
                        }
                    }
                )
                PrizeLikeDivider()
                PrizeLikePersonRow(
                    personType = state.myForm.personType,
                    size = state.myForm.phoneList.size,
                    onClick = remember(onNavigate, state, hideKeyboard) {
                        {
                            hideKeyboard()
                            // Passes the whole current form under the key "param".
                            onNavigate("prize_person", mapOf("param" to state.myForm))
                        }
                    }
                )
                PrizeLikeDivider()
                PrizeLikeTimesRow(
                    prizeTimes = state.myForm.prizeTimes,
                    onClick = remember(
                        state,
                        keyboardController,
                        hideKeyboard
                    ) {
                        {
                            hideKeyboard()
                            keyboardController.show(
                                KeyboardData(
                                    type = 2,
                                    title = "抽奖次数",
                                    value = state.myForm.prizeTimes,
                                    width = KeyboardWidth.Percent50,
                                    onSure = { value ->
                                        state.updateMyForm { copy(prizeTimes = value) }
                                    }
                                )
                            )
                        }
                    }
                )
                PrizeLikeSpacer(5)
                PrizeLikePrizeHeader(rateText = state.rateText)
                PrizeLikeSettingList(
                    list = state.myForm.settingList,
                    version = state.formDataVersion,
                    onChange = remember(state) {
                        { index, input ->
                            state.updateRate(index, input)
                        }
                    },
                    onSelect = remember(
                        state,
                        keyboardController,
                        hideKeyboard
                    ) {
                        { index ->
                            hideKeyboard()
                            keyboardController.show(
                                KeyboardData(
                                    type = 3,
                                    title = "内容名称",
                                    value = state.myForm.settingList.getOrNull(index)?.prizeName.orEmpty(),
                                    width = KeyboardWidth.Percent75,
                                    onSure = { value ->
                                        state.updatePrizeName(index, value)
                                    }
                                )
                            )
                        }
                    }
                )
                PrizeLikeSpacer(5)
                PrizeLikeEndTimeRow(
                    date = state.followDate,
                    onClick = remember(
                        state,
                        dateTimePickerController,
                        hideKeyboard
                    ) {
                        {
                            hideKeyboard()
                            // The picker starts at the current followDate, and the chosen value
                            // goes through selectFollowDate.
                            dateTimePickerController.show(
                                initialDateTime = state.followDate,
                                onSure = { state.selectFollowDate(it) }
                            )
                        }
                    }
                )
                PrizeLikeSpacer(5)
                PrizeLikeRemarks(
                    remarks = state.myForm.remarks,
                    onChange = remember(state) {
                        { value -> state.updateRemarks(value) }
                    }
                )
                PrizeLikeTips()
                // Adds 200dp of blank space after the tips at the end of the scroll content.
                Spacer(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(200.dp)
                        .background(colorResource(id = R.color.color_F0F0F0))
                )
            }
        }
        // These overlays come after the column in the Box, so they are drawn on top of the form.
        DateTimePicker(controller = dateTimePickerController)
        Keyboard(controller = keyboardController)
        // When a parent supplies the drawer controller, the parent also draws the drawer. Drawing
        // it here too would show two drawers bound to one controller.
        if (parentShareDrawerController == null) {
            ShareDrawer(controller = shareDrawerController)
        }
    }
}
