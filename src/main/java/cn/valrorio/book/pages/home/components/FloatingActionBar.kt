/*
 * Draws a floating pill-shaped bar with three tabs (daily, stock, sold) and, over the active tab,
 * an add icon that opens a create page. The current book's permission flags seed remembered states
 * keyed by the book id. They are refreshed in a coroutine when the book changes and on every
 * "book.permission.reload" event, and each refresh also writes them to StorageUtil.
 * resolveButtonStates turns the tab index and those flags into per-button visibility and colour,
 * and the layout helpers centre each icon over its text button. Icon taps go through
 * openCreatePage, which blocks re-entry and checks verifyCreateAllowed before calling onNavigate.
 */
package cn.valrorio.book.pages.home.components

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.services.bookManagerService
import cn.valrorio.common.services.bookService
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.StorageUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * currentTabIndex 1, 2 and 3 select daily, stock and sold, and onPageChange receives the same
 * numbering; any other index leaves every button hidden and transparent. When showPageBar is false
 * the bar fades, shrinks and slides down, then asks to be shown again after 20 seconds.
 */
@Composable
fun FloatingActionBar(
    currentTabIndex: Int = 2,
    currentBookId: Long = bookManagerService.currentBookId,
    showPageBar: Boolean = true,
    modifier: Modifier = Modifier,
    onPageBarVisibleChange: (Boolean) -> Unit = {},
    onPageChange: (Int) -> Unit = {},
    onNavigate: (path: String, params: Map<String, Any>) -> Unit = { _, _ -> },
) {
    // 订阅字体缩放，变化时重组
    displayService.fontScaleLevel.collectAsState().value
    // Dark mode swaps the pill background between a light and a dark grey, both partly
    // transparent.
    val isDarkMode : Boolean by displayService.isDarkMode.collectAsState()

    // 状态
    val coroutineScope = rememberCoroutineScope()
    // Read again on every recomposition, but only the value seen when a book id is first composed
    // seeds the three states below, so the first frame already reflects that book's flags before
    // the async sync runs.
    val initialPermission = readCreatePermissionState(bookId = currentBookId)
    val showAdd = remember(currentBookId) { mutableStateOf(initialPermission.overviewAuth) }
    val dailyCreateAuth = remember(currentBookId) { mutableStateOf(initialPermission.dailyCreate) }
    val carCreateAuth = remember(currentBookId) { mutableStateOf(initialPermission.carCreate) }
    // Shared by every create tap for this book; true while a create attempt is pending or in its
    // one-second hold, so rapid taps open only one page.
    val createRouteOpening = remember(currentBookId) { mutableStateOf(false) }
    // Not remembered: rebuilt on each recomposition from the current state values, so a permission
    // sync or tab change restyles the buttons directly.
    val buttonStates = resolveButtonStates(
        currentTabIndex = currentTabIndex,
        showAdd = showAdd.value,
        dailyCreateAuth = dailyCreateAuth.value,
        carCreateAuth = carCreateAuth.value
    )
    // All three bar animations share the 180 ms tween, so the fade, the shrink to half size and
    // the 20 dp downward slide finish together.
    val barAlpha by animateFloatAsState(
        targetValue = if (showPageBar) 1f else 0f,
        animationSpec = tween(durationMillis = 180),
        label = "FloatingActionBarAlpha"
    )
    val barScale by animateFloatAsState(
        targetValue = if (showPageBar) 1f else 0.5f,
        animationSpec = tween(durationMillis = 180),
        label = "FloatingActionBarScale"
    )
    val barOffset by animateDpAsState(
        targetValue = if (showPageBar) 0.dp else 20.dp,
        animationSpec = tween(durationMillis = 180),
        label = "FloatingActionBarOffset"
    )

    // 效果
    LaunchedEffect(currentBookId) {
        // The refresh is launched in the remembered composition scope rather than this effect's
        // own scope, so changing the book id again does not cancel an earlier refresh.
        syncPermissions(coroutineScope, currentBookId, showAdd, dailyCreateAuth, carCreateAuth, currentBookId)
    }
    // Keyed on showPageBar: if the bar is shown again before the 20000 ms delay ends, this
    // coroutine is cancelled and the callback does not fire.
    LaunchedEffect(showPageBar) {
        if (!showPageBar) {
            delay(20000)
            onPageBarVisibleChange(true)
        }
    }
    // Keyed on the book id so the listener is re-registered with a closure over the new id, while
    // onDispose removes the old one through the key returned by EventUtil.on.
    DisposableEffect(currentBookId) {
        val eventKey = EventUtil.on("book.permission.reload") {
            syncPermissions(coroutineScope, currentBookId, showAdd, dailyCreateAuth, carCreateAuth, currentBookId)
        }
        onDispose {
            EventUtil.off(eventKey)
        }
    }
    // maxWidth inside this scope is the width left after fillMaxWidth(0.52f), and every x position
    // below derives from it; with the fixed 110 dp height, the centred 36 dp pill spans y 37 to 73
    // dp.
    BoxWithConstraints(
        modifier = modifier
            .fillMaxWidth(0.52f)
            .height(110.dp)
            .alpha(barAlpha)
            .scale(barScale)
            .offset(y = barOffset),
        contentAlignment = Alignment.Center
    ) {
        // Each show flag requires its own tab index, so at most one of these three is true at a
        // time.
        val showDailyIcon = showAdd.value && buttonStates.daily.show
        val showStockIcon = showAdd.value && buttonStates.stock.show
        val showSoldIcon = showAdd.value && buttonStates.sold.show
        val halfWidth = maxWidth / 2f
        val tabWidth = maxWidth / 3f
        val stockText = "库存"
        val soldText = "已售"
        // At 11 dp per wide character, 库存 gives 22 + 2×17 + 4 = 60 dp and 已售 gives 22 + 2×22 + 4 =
        // 70 dp; these paddings must match the ones passed to the stock and sold buttons below or
        // the icons sit off-centre.
        val stockFixedButtonWidth = estimateButtonWidth(text = stockText, horizontalPadding = 17.dp)
        val soldFixedButtonWidth = estimateButtonWidth(text = soldText, horizontalPadding = 22.dp)
        // 库存和已售按钮尺寸保持按文字宽度不变，只改 x 轴位置。
        val stockButtonTargetLeft = buttonLeft(
            centerX = halfWidth,
            buttonWidth = stockFixedButtonWidth,
            actionBarWidth = maxWidth
        )
        // With maxWidth 200 dp, buttonLeft gives 100 − 30 = 70, inside [0, 140], plus 2 → 72 dp,
        // so the stock centre is 72 + 30 = 102 dp.
        val stockButtonTargetCenterX = stockButtonTargetLeft + (stockFixedButtonWidth / 2f)
        // The sold button is TopEnd-aligned with a -2 dp offset. Its centre is therefore the right
        // edge minus half its width, adjusted by the offsets used here. With maxWidth 200 dp and a
        // 70 dp button: 200 - 2 - 35 = 163 dp.
        val soldButtonTargetCenterX = maxWidth - 2.dp - (soldFixedButtonWidth / 2f)
        // Both add icons are 62 dp wide, so each sits 31 dp left of its button's centre: 102 − 31
        // = 71 dp for stock and 163 − 31 = 132 dp for sold in the 200 dp example.
        val stockIconLeft = iconLeft(targetButtonCenterX = stockButtonTargetCenterX, iconWidth = 62.dp)
        val soldIconLeft = iconLeft(targetButtonCenterX = soldButtonTargetCenterX, iconWidth = 62.dp)

        Box(modifier = Modifier.fillMaxSize()) {
            // The 2 dp y offset given to each text button centres its 32 dp height in this 36 dp
            // pill.
            Box(
                modifier = Modifier
                    .align(Alignment.Center)
                    .fillMaxWidth()
                    .height(36.dp)
                    .clip(RoundedCornerShape(36.dp))
                    .background(if (isDarkMode) Color(0xE6C4C4C4) else Color(0xE6454545)),
            ) {
                // Inset 2 dp from the pill's left, matching the 2 dp added in buttonLeft and the
                // −2 dp used for the sold button.
                FloatingTextButton(
                    text = "日常记账",
                    state = buttonStates.daily,
                    horizontalPadding = 13.dp,
                    modifier = Modifier.offset(x = 2.dp, y = 2.dp),
                    onClick = { onPageChange(1) },
                )
                // Uses the computed left so its centre lands near the middle of the bar, clamped
                // so it never runs past either edge.
                FloatingTextButton(
                    text = "库存",
                    state = buttonStates.stock,
                    horizontalPadding = 17.dp,
                    modifier = Modifier.offset(x = stockButtonTargetLeft, y = 2.dp),
                    onClick = { onPageChange(2) },
                )
                FloatingTextButton(
                    text = "已售",
                    state = buttonStates.sold,
                    horizontalPadding = 22.dp,
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .offset(x = (-2).dp, y = 2.dp),
                    onClick = { onPageChange(3) },
                )
            }
            // 背景按钮负责切换首页主体 Tab 对应的列表内容
            FloatingTabTouchArea(
                modifier = Modifier
                    .offset(x = 0.dp, y = 24.dp)
                    .width(tabWidth)
                    .height(62.dp),
                onClick = { onPageChange(1) },
            )
            // Each tab touch area takes a third of the width and spans y 24 to 86 dp, covering the
            // pill vertically; drawn after the pill, they sit above it in the Box and receive taps
            // there first.
            FloatingTabTouchArea(
                modifier = Modifier
                    .offset(x = tabWidth, y = 24.dp)
                    .width(tabWidth)
                    .height(62.dp),
                onClick = { onPageChange(2) },
            )
            FloatingTabTouchArea(
                modifier = Modifier
                    .offset(x = tabWidth * 2f, y = 24.dp)
                    .width(tabWidth)
                    .height(62.dp),
                onClick = { onPageChange(3) },
            )
            // 新增入口图标
            FloatingActionIcon(
                visible = showDailyIcon,
                resId = R.drawable.add_daily,
                width = 74.dp,
                height = 37.dp,
                modifier = Modifier.offset(x = (-1).dp, y = 36.dp),
                onClick = { openDailyCreate(coroutineScope, createRouteOpening, onNavigate) },
            )
            // Stock and sold icons both open the car create page, in line with their shared car
            // permission, while the daily icon uses its own 74×37 dp drawable at a fixed position.
            FloatingActionIcon(
                visible = showStockIcon,
                resId = R.drawable.add_bill,
                width = 62.dp,
                height = 62.dp,
                modifier = Modifier.offset(x = stockIconLeft, y = 24.dp),
                onClick = { openCarCreate(coroutineScope, createRouteOpening, onNavigate) },
            )
            FloatingActionIcon(
                visible = showSoldIcon,
                resId = R.drawable.add_bill,
                width = 62.dp,
                height = 62.dp,
                modifier = Modifier.offset(x = soldIconLeft, y = 24.dp),
                onClick = { openCarCreate(coroutineScope, createRouteOpening, onNavigate) },
            )
            // 图标可见时在其上方覆盖点击区域
            when {
                // Drawn last, so the overlay sits above the tab touch areas, and only the visible
                // icon gets one; for the daily icon it widens the tap target to the full 62 dp
                // height although the image is 37 dp tall.
                showDailyIcon -> {
                    FloatingTabTouchArea(
                        modifier = Modifier
                            .offset(x = (-1).dp, y = 24.dp)
                            .width(74.dp)
                            .height(62.dp),
                        onClick = { openDailyCreate(coroutineScope, createRouteOpening, onNavigate) },
                    )
                }

                showStockIcon -> {
                    FloatingTabTouchArea(
                        modifier = Modifier
                            .offset(x = stockIconLeft, y = 24.dp)
                            .width(62.dp)
                            .height(62.dp),
                        onClick = { openCarCreate(coroutineScope, createRouteOpening, onNavigate) },
                    )
                }

                showSoldIcon -> {
                    FloatingTabTouchArea(
                        modifier = Modifier
                            .offset(x = soldIconLeft, y = 24.dp)
                            .width(62.dp)
                            .height(62.dp),
                        onClick = { openCarCreate(coroutineScope, createRouteOpening, onNavigate) },
                    )
                }
            }
        }
    }
}

/**
 * Example: tab 2 with showAdd true and carCreateAuth false gives stock.show false and a red stock
 * colour, while daily and sold stay hidden and transparent; with carCreateAuth true, stock.show
 * becomes true and its colour transparent.
 */
private fun resolveButtonStates(
    currentTabIndex: Int,
    showAdd: Boolean,
    dailyCreateAuth: Boolean,
    carCreateAuth: Boolean,
): FloatingButtonStates {
    // 库存和已售共用车辆录入权限。
    val dailyActionEnabled = showAdd && dailyCreateAuth
    val carActionEnabled = showAdd && carCreateAuth

    return FloatingButtonStates(
        daily = FloatingActionBarButtonState(
            show = currentTabIndex == 1 && dailyActionEnabled,
            color = if (currentTabIndex == 1 && !dailyActionEnabled) Color(0xFFC40000) else Color.Transparent
        ),
        stock = FloatingActionBarButtonState(
            show = currentTabIndex == 2 && carActionEnabled,
            color = if (currentTabIndex == 2 && !carActionEnabled) Color(0xFFC40000) else Color.Transparent
        ),
        sold = FloatingActionBarButtonState(
            show = currentTabIndex == 3 && carActionEnabled,
            color = if (currentTabIndex == 3 && !carActionEnabled) Color(0xFFC40000) else Color.Transparent
        ),
    )
}

private fun openCreatePage(
    coroutineScope: CoroutineScope,
    createRouteOpening: MutableState<Boolean>,
    onNavigate: (path: String, params: Map<String, Any>) -> Unit,
    path: String,
    title: String,
) {
    // Checked and set in the click handler before any suspension, so a second tap arriving while
    // verification is pending returns here.
    if (createRouteOpening.value) return
    createRouteOpening.value = true
    coroutineScope.launch {
        try {
            val verify = verifyCreateAllowed()
            // A failed check leaves without navigating, and finally still clears the flag so the
            // user can tap again at once.
            if (!verify) return@launch
            onNavigate(path, mapOf("title" to title))
            // Holds the flag for one more second after navigating, so taps in that second are
            // ignored.
            delay(1000)
        } finally {
            // In finally so an exception from verifyCreateAllowed or onNavigate, or cancellation
            // of the scope, still releases the flag.
            createRouteOpening.value = false
        }
    }
}

private fun openDailyCreate(
    coroutineScope: CoroutineScope,
    createRouteOpening: MutableState<Boolean>,
    onNavigate: (path: String, params: Map<String, Any>) -> Unit,
) {
    openCreatePage(
        coroutineScope = coroutineScope,
        createRouteOpening = createRouteOpening,
        onNavigate = onNavigate,
        path = "pages/book/daily/create/create",
        title = "添加账单"
    )
}

private fun openCarCreate(
    coroutineScope: CoroutineScope,
    createRouteOpening: MutableState<Boolean>,
    onNavigate: (path: String, params: Map<String, Any>) -> Unit,
) {
    openCreatePage(
        coroutineScope = coroutineScope,
        createRouteOpening = createRouteOpening,
        onNavigate = onNavigate,
        path = "pages/book/car/create/create",
        title = "录入车辆"
    )
}

/**
 * Returns at once after launching; the coroutine updates the three states and persists the flags
 * under four StorageUtil keys, with overviewAuth written under two of them.
 */
private fun syncPermissions(
    coroutineScope: CoroutineScope,
    currentBookId: Long,
    showAdd: MutableState<Boolean>,
    dailyCreateAuth: MutableState<Boolean>,
    carCreateAuth: MutableState<Boolean>,
    bookId: Long,
) {
    coroutineScope.launch {
        // Reads the book again on each call, so a reload event picks up changed flags for an
        // unchanged book id.
        val permission = readCreatePermissionState(bookId = bookId)
        // 账本 id 不一致时丢弃结果，不覆盖 UI。
        if (bookId != currentBookId) return@launch
        showAdd.value = permission.overviewAuth
        dailyCreateAuth.value = permission.dailyCreate
        carCreateAuth.value = permission.carCreate
        // Persisted on every sync, including when the book is missing and the default state is
        // used.
        StorageUtil.getInstance().put("cashbookOverviewAuth", permission.overviewAuth)
        StorageUtil.getInstance().put("overviewAuth", permission.overviewAuth)
        StorageUtil.getInstance().put("cashbookDailyCreateAuth", permission.dailyCreate)
        StorageUtil.getInstance().put("cashbookCarCreateAuth", permission.carCreate)
    }
}

/**
 * A bare tap target with no ripple, using its own remembered interaction source.
 */
@Composable
private fun FloatingTabTouchArea(
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    val interactionSource = remember { MutableInteractionSource() }
    Box(
        modifier = modifier.clickable(
            interactionSource = interactionSource,
            indication = null,
            onClick = onClick,
        )
    )
}

@Composable
private fun FloatingTextButton(
    text: String,
    state: FloatingActionBarButtonState,
    horizontalPadding: Dp,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // The active button with permission loses its rounding and stays transparent; the active one
    // without permission is a red rounded pill; inactive ones are transparent.
    Box(
        modifier = modifier
            .height(32.dp)
            .clip(RoundedCornerShape(if (state.show) 0.dp else 32.dp))
            .background(state.color)
            .clickable(onClick = onClick)
            .padding(horizontal = horizontalPadding),
        contentAlignment = Alignment.Center,
    ) {
        // Font size goes through displayService.getFontSize, which is why the bar subscribes to
        // fontScaleLevel; maxLines 1 keeps each label on a single line.
        Text(
            text = text,
            color = colorResource(R.color.color_FFFFFF),
            fontSize = displayService.getFontSize(11f).sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            maxLines = 1,
        )
    }
}

@Composable
private fun FloatingActionIcon(
    visible: Boolean,
    resId: Int,
    width: Dp,
    height: Dp,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // Alpha and scale animate together over 250 ms, so a hidden icon shrinks to nothing as it
    // fades.
    val iconAlpha by animateFloatAsState(
        targetValue = if (visible) 1f else 0f,
        animationSpec = tween(durationMillis = 250),
        label = "FloatingActionIconAlpha"
    )
    val iconScale by animateFloatAsState(
        targetValue = if (visible) 1f else 0f,
        animationSpec = tween(durationMillis = 250),
        label = "FloatingActionIconScale"
    )
    // clickable is disabled as soon as visible turns false, even while the fade-out is still
    // running.
    Image(
        painter = painterResource(resId),
        contentDescription = null,
        modifier = modifier
            .width(width)
            .height(height)
            .alpha(iconAlpha)
            .scale(iconScale)
            .clickable(enabled = visible, onClick = onClick),
        contentScale = ContentScale.Fit,
    )
}

/**
 * Estimates width without measuring text: each character above code 255 counts 11 dp and every
 * other one 6.05 dp, then both paddings and 4 dp are added; "ab" with 10 dp padding gives 12.1 +
 * 20 + 4 = 36.1 dp.
 */
private fun estimateButtonWidth(text: String, horizontalPadding: Dp): Dp {
    val textWidth = text.fold(0f) { width, char ->
        width + if (char.code > 255) 11f else 6.05f
    }
    return textWidth.dp + (horizontalPadding * 2) + 4.dp
}

private fun buttonLeft(
    centerX: Dp,
    buttonWidth: Dp,
    actionBarWidth: Dp
): Dp {
    // Upper bound that keeps the button inside the bar, floored at zero for a button wider than
    // the bar so coerceIn never gets a minimum above its maximum, which would throw.
    val safeLeft = (actionBarWidth - buttonWidth).coerceAtLeast(0.dp)
    // Centres the button on centerX, clamps it into [0, safeLeft], then shifts it 2 dp right; with
    // centre 20, width 60 and bar 200, 20 − 30 = −10 clamps to 0, giving 2 dp.
    return ((centerX - (buttonWidth / 2f)).coerceIn(0.dp, safeLeft)) + 2.dp
}

/**
 * Puts the icon's centre on the given x; the result is not clamped and can be negative or past the
 * bar's edge.
 */
private fun iconLeft(
    targetButtonCenterX: Dp,
    iconWidth: Dp
): Dp = targetButtonCenterX - (iconWidth / 2f)

/**
 * Passes the user id from userService.getUser to bookService.verifyVIP; openCreatePage navigates
 * only when this returns true.
 */
private suspend fun verifyCreateAllowed(): Boolean {
    val user = userService.getUser()
    val bookUserId = user.userId
    return bookService.verifyVIP(bookUserId)
}

/**
 * A missing book yields the default state, an overview-type book yields overviewAuth false, and
 * any other book yields overviewAuth true with its own dailyCreate and carCreate flags.
 */
private fun readCreatePermissionState(bookId: Long): BookCreatePermissionState {
    val book = bookService.getBook(bookId) ?: return BookCreatePermissionState()
    // overviewAuth false hides every add icon and, through resolveButtonStates, turns the active
    // tab's button red.
    if (book.bookType == "总览账本") {
        return BookCreatePermissionState(overviewAuth = false)
    }
    return BookCreatePermissionState(
        overviewAuth = true,
        dailyCreate = book.dailyCreate,
        carCreate = book.carCreate,
    )
}
