/*
 * Shows a left-hand drawer of the user's shops over a dimmed scrim and slides it in and out with
 * an Animatable. Each time showDrawer turns true, the drawer shows the list from
 * LoadShopSortItems, slides in, and then swaps in the server order. The panel's position is always
 * drawerTranslate plus closeDragOffsetPx. Drags feed the offset through DrawerDragHandler, and
 * finishCloseDrag folds it back into drawerTranslate. close() and a gesture close both set
 * isClosingByGesture while the exit runs, and both finish by reporting false through
 * onShowDrawerChange.
 */
package cn.valrorio.shop.pages.home.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.services.shopService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.shop.R
import cn.valrorio.shop.pages.shop.common.shop_sort.ShopSortItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 店铺侧边栏：用户的店铺与市场（按排序页的顺序），点选切换当前店铺；“新建”打开新建类型弹窗
 * （CreateShops），“管理”进管理页，“排序”进排序页。
 */
@Composable
fun ShopsDrawer(
    showDrawer: Boolean,
    onShowDrawerChange: (Boolean) -> Unit,
    onClearMainPathStack: () -> Unit = {},
    onShopChanged: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    val scope = rememberCoroutineScope()
    val density = LocalDensity.current
    // The panel is 85% of the screen width, capped at 360dp: a 400dp screen gives 340dp, and a
    // 480dp screen gives 408dp, which is capped to 360dp.
    val drawerWidth = (LocalConfiguration.current.screenWidthDp.dp * 0.85f).coerceAtMost(360.dp)
    // The state is updated every recomposition, so close(), the drag handler and finishCloseDrag
    // read the current pixel width even after the screen size changes.
    val drawerWidthPx = rememberUpdatedState(with(density) { drawerWidth.toPx() })
    val drawerTranslate = remember { Animatable(-drawerWidthPx.value) }
    // Drag distance is kept apart from drawerTranslate so a finger can move the panel without
    // fighting a running animation.
    val closeDragOffsetPx = remember { mutableFloatStateOf(0f) }
    // This flag is true during any close animation, whether from a tap or a gesture; close()
    // ignores calls while it is set.
    val isClosingByGesture = remember { mutableStateOf(false) }
    val showCreateShops = remember { mutableStateOf(false) }
    val sortedItems = remember { mutableStateOf<List<ShopSortItem>>(emptyList()) }
    val sortReloadToken = remember { mutableStateOf(0L) }
    // Stays 0 until the drawer first opens, so no item is highlighted before then.
    val currentShopId = remember { mutableLongStateOf(0L) }

    // Keyed on showDrawer, so this runs on every change, but only the opening side does any work.
    LaunchedEffect(showDrawer) {
        if (!showDrawer) return@LaunchedEffect
        // Clears an offset left by an earlier gesture so the drawer does not open shifted.
        closeDragOffsetPx.floatValue = 0f
        // Read again on each open so the highlight follows a shop change made elsewhere.
        currentShopId.longValue = shopService.getStoreId()
        sortedItems.value = LoadShopSortItems()(this)
        // Snapping off-screen first makes each open slide in from the left, even if the last close
        // was cut short.
        drawerTranslate.snapTo(-drawerWidthPx.value)
        // Launched as a child coroutine, so the server refresh below runs during the 220ms slide
        // instead of after it.
        launch { drawerTranslate.animateTo(0f, tween(220)) }
        // The order saved on the server wins once it arrives; a failure keeps the local order.
        runCatching { RefreshShopSortItems()(this) }.onSuccess { sortedItems.value = it }
    }

    // Keyed on Unit, so the listener lives as long as the composable, including while the drawer
    // is hidden.
    DisposableEffect(Unit) {
        // The sort page fires this after a drag, so the drawer shows the new order.
        val sortId = EventUtil.on("shop.drawer.sort") {
            // Failures are swallowed, and the list keeps its current order.
            scope.launch { runCatching { SortedItemsLoader(sortedItems, sortReloadToken)() } }
        }
        onDispose { SortEventDisposable(sortId).dispose() }
    }

    // This sits before the early return, so the dialog stays composed after the drawer hides; the
    // 新建 link relies on this.
    if (showCreateShops.value) {
        CreateShops(onClose = { showCreateShops.value = false }, onNavigate = onNavigate)
    }
    // While hidden, nothing below is composed, but the effects above stay registered.
    if (!showDrawer) return

    fun close() {
        if (isClosingByGesture.value) return
        isClosingByGesture.value = true
        scope.launch {
            try {
                // Slides from wherever the panel is now to fully off-screen in 200ms.
                drawerTranslate.animateTo(-drawerWidthPx.value, tween(200))
            } finally {
                isClosingByGesture.value = false
                onShowDrawerChange(false)
            }
        }
    }

    Box(modifier = Modifier.fillMaxSize()) {
        // Scrim opacity follows the panel position as 1 + position / width, clamped to 0..1. With
        // a width of 1000px, a position of -250 gives 0.75, fully open gives 1, and fully closed
        // gives 0. A tap closes the drawer without a ripple.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer { alpha = (1f + (drawerTranslate.value + closeDragOffsetPx.floatValue) / drawerWidthPx.value).coerceIn(0f, 1f) }
                .background(Color.Black.copy(alpha = 0.5f))
                .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) { close() },
        )
        // The empty clickable takes taps on the panel so they do not reach the scrim below and
        // close the drawer. pointerInput restarts its handler whenever showDrawer changes.
        Row(
            modifier = Modifier
                .width(drawerWidth)
                .fillMaxHeight()
                .graphicsLayer { translationX = drawerTranslate.value + closeDragOffsetPx.floatValue }
                .background(colorResource(R.color.color_F0F0F0))
                .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {}
                .pointerInput(
                    showDrawer,
                    DrawerDragHandler(drawerWidthPx, scope, closeDragOffsetPx, drawerTranslate, onShowDrawerChange, isClosingByGesture, showDrawer),
                )
                .padding(top = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()),
        ) {
            // A fixed 90dp column of links sits beside the shop list.
            Column(
                modifier = Modifier.width(90.dp).fillMaxHeight().padding(top = 20.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(24.dp),
            ) {
                ShopsDrawerLink("新建") {
                    close()
                    // The dialog flag is set through ShowCreateShopsDelay in the drawer scope
                    // while the close animation runs.
                    scope.launch { ShowCreateShopsDelay(showCreateShops)(this) }
                }
                ShopsDrawerLink("管理") {
                    close()
                    // Navigation starts at once, without waiting for the slide-out to finish.
                    NavigateToManagerAction(onNavigate)()
                }
                ShopsDrawerLink("排序") {
                    close()
                    scope.launch { ShopSortNavigation(onNavigate)() }
                }
            }
            LazyColumn(modifier = Modifier.weight(1f).fillMaxHeight().padding(top = 10.dp, end = 10.dp)) {
                // Keying by item.key keeps each card's identity when a refresh or a sort event
                // reorders the list.
                items(sortedItems.value, key = { it.key }) { item ->
                    ShopDrawerItem(
                        item = item,
                        isCurrent = item.id == currentShopId.longValue,
                        onClick = SelectShopAction(scope, onClearMainPathStack, { if (!it) close() }, onShopChanged, item)::invoke,
                    )
                }
                item(content = shopsDrawerBottomSpacer)
            }
        }
    }
}

@Composable
private fun ShopsDrawerLink(text: String, onClick: () -> Unit) {
    // The font size goes through the display service's scaling from a 14sp base.
    Text(
        text = text,
        modifier = Modifier.clickable(onClick = onClick).padding(horizontal = 8.dp, vertical = 6.dp),
        color = colorResource(R.color.color_000000),
        fontSize = getDisplayService().getFontSize(14f).sp,
        maxLines = 1,
    )
}

@Composable
private fun ShopDrawerItem(item: ShopSortItem, isCurrent: Boolean, onClick: () -> Unit) {
    val red = Color(0xFFC40000)
    // The current shop gets a red 1dp border, and its title below is red as well.
    Column(
        modifier = Modifier
            .padding(bottom = 10.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(colorResource(R.color.color_FFFFFF))
            .then(if (isCurrent) Modifier.border(1.dp, red, RoundedCornerShape(8.dp)) else Modifier)
            .clickable(onClick = onClick)
            .padding(12.dp),
    ) {
        Text(
            text = item.shop.storeName.ifBlank { item.name },
            color = if (isCurrent) red else colorResource(R.color.color_000000),
            fontSize = getDisplayService().getFontSize(15f).sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        Text(
            text = if (item.shop.market) "市场店铺" else "默认店铺",
            modifier = Modifier.padding(top = 4.dp),
            color = colorResource(R.color.color_A9A9A9),
            fontSize = getDisplayService().getFontSize(11f).sp,
        )
    }
}

/**
 * Ends a close drag: past a quarter of the width the drawer slides out from where the finger left it, otherwise it
 * springs back open.
 */
internal fun finishCloseDrag(
    drawerScope: CoroutineScope,
    closeDragOffsetPx: MutableFloatState,
    drawerTranslate: Animatable<Float, AnimationVector1D>,
    onShowDrawerChange: (Boolean) -> Unit,
    isClosingByGesture: MutableState<Boolean>,
    drawerWidthPx: State<Float>,
    dragOffsetPx: Float,
    shouldCloseDrawer: Boolean,
) {
    drawerScope.launch {
        // Moves the drag offset into drawerTranslate and then zeroes it, so their sum and the
        // panel's position do not change. For example, a translate of 0 with a drag of -120
        // becomes a translate of -120 with an offset of 0.
        drawerTranslate.snapTo(drawerTranslate.value + dragOffsetPx)
        closeDragOffsetPx.floatValue = 0f
        if (shouldCloseDrawer) {
            // Set during the animation so a tap on the scrim cannot start a second close.
            isClosingByGesture.value = true
            try {
                drawerTranslate.animateTo(-drawerWidthPx.value, tween(200))
            } finally {
                isClosingByGesture.value = false
                onShowDrawerChange(false)
            }
        } else {
            // Springs back to fully open; the show state is left unchanged.
            drawerTranslate.animateTo(0f, tween(200))
        }
    }
}
