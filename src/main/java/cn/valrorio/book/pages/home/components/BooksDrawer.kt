/*
 * Renders the sliding book drawer: a left column of links and a list of book and bookset cards,
 * each of which switches the current book or bookset. The panel's position is the sum of two
 * values. The first is the Animatable drawerTranslate, which runs from minus the width when hidden
 * to 0 when open. The second is closeDragOffsetPx, which holds the live drag distance, and the
 * mask's opacity follows the same sum. Every open resets the drag offset, shows the local sort
 * order and slides in while the server order loads. Every close path (mask tap, link, card
 * selection, drag) runs through closeDrawer or finishCloseDrag. These set isClosingByMaskClick or
 * isClosingByGesture so that only one slide-out runs, and they report the drawer hidden through
 * onShowDrawerChange(false) even if the animation is interrupted.
 */
package cn.valrorio.book.pages.home.components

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
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableFloatStateOf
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
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.book.pages.book.common.book_sort.BooksSortItem
import cn.valrorio.book.pages.book.common.create_books.CreateBooks
import cn.valrorio.common.models.Book
import cn.valrorio.common.models.Bookset
import cn.valrorio.common.services.bookManagerService
import cn.valrorio.common.services.booksetManagerService
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 账本侧边栏：用户的账本与账套（按排序页的顺序），点选切换当前账本/账套；头像进个人信息，
 * “管理”进管理页，“排序”进排序页，“新建”打开新建类型弹窗（CreateBooks）。
 */
@Composable
fun BooksDrawer(
    showDrawer: Boolean,
    onShowDrawerChange: (Boolean) -> Unit,
    clearMainPathStackOnSelect: Boolean = true,
    onClearMainPathStack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    // The scope belongs to this composition, so the slide animations and the actions launched
    // after a close are cancelled if the drawer leaves composition.
    val scope = rememberCoroutineScope()
    val density = LocalDensity.current
    // The width is 85% of the screen width, capped at 360dp: a 400dp screen gives 340dp, and a
    // 480dp screen gives 408dp, which is cut to 360dp.
    val drawerWidth = (LocalConfiguration.current.screenWidthDp.dp * 0.85f).coerceAtMost(360.dp)
    // rememberUpdatedState lets the close helpers and the mask alpha read the current pixel width
    // after a configuration or density change, not the width captured when they were created.
    val drawerWidthPx = rememberUpdatedState(with(density) { drawerWidth.toPx() })
    // The drawer starts fully off-screen to the left, so the first frame never shows it before the
    // open animation runs.
    val drawerTranslate = remember { Animatable(-drawerWidthPx.value) }
    val closeDragOffsetPx = remember { mutableFloatStateOf(0f) }
    val isClosingByGesture = remember { mutableStateOf(false) }
    val isClosingByMaskClick = remember { mutableStateOf(false) }
    val showCreateBooks = remember { mutableStateOf(false) }
    val items = remember { mutableStateOf<List<BooksSortItem>>(emptyList()) }

    // Keyed on showDrawer, so the block restarts on each change; setting it to false cancels a
    // running open and returns at once.
    LaunchedEffect(showDrawer) {
        if (!showDrawer) return@LaunchedEffect
        // A drag offset left over from an earlier close would otherwise shift the panel on every
        // later open.
        setCloseDragOffsetPx(closeDragOffsetPx, 0f)
        items.value = loadSorts1()
        // Snapping to the hidden position first makes every open slide in from the left edge,
        // wherever an earlier close left the panel.
        drawerTranslate.snapTo(-getDrawerWidthPx(drawerWidthPx))
        // The slide runs in a child coroutine so the server refresh below starts at the same time,
        // instead of waiting the 220ms.
        launch { drawerTranslate.animateTo(0f, tween(220)) }
        // The saved order on the server wins once it arrives; a failure keeps the local order.
        runCatching { refreshSorts() }.onSuccess { items.value = it }
    }

    // Keyed on Unit, so the listener is registered once for the drawer's lifetime and removed with
    // EventUtil.off when it leaves composition.
    DisposableEffect(Unit) {
        // The sort page fires this after a drag, so the drawer shows the new order.
        val sortId = EventUtil.on("book.drawer.sort") {
            // The reload runs in the drawer's scope because the event callback is not a coroutine.
            scope.launch { items.value = loadSorts2() }
        }
        onDispose { EventUtil.off(sortId) }
    }

    // The create dialog is composed before the early return, so it can stay visible after the
    // drawer has hidden; the "新建" link hides the drawer and then shows the dialog.
    CreateBooks(
        show = showCreateBooks.value,
        scope = scope,
        onShowChange = { setShowCreateBooks(showCreateBooks, it) },
        onNavigate = onNavigate,
    )
    // While hidden, only the effects above and the create dialog stay composed.
    if (!showDrawer) return

    // This local wrapper captures the current state objects, so every link and the mask share one
    // guarded close path.
    fun close() = closeDrawer(showDrawer, scope, isClosingByGesture, isClosingByMaskClick, drawerTranslate, onShowDrawerChange, drawerWidthPx)

    val maskInteraction = remember { MutableInteractionSource() }
    Box(modifier = Modifier.fillMaxSize()) {
        // The mask's alpha is 1 + (translate + drag) / width, clamped to 0..1: with a width of
        // 300px and the panel at -150px, alpha is 0.5, which halves the 50% black.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer { alpha = (1f + (drawerTranslate.value + closeDragOffsetPx.floatValue) / drawerWidthPx.value).coerceIn(0f, 1f) }
                .background(Color.Black.copy(alpha = 0.5f))
                .clickable(interactionSource = maskInteraction, indication = null) { close() },
        )
        // The empty clickable on the panel consumes taps, so they do not fall through to the mask
        // underneath and close the drawer; the pointerInput block restarts whenever showDrawer
        // changes.
        Row(
            modifier = Modifier
                .width(drawerWidth)
                .fillMaxHeight()
                .graphicsLayer { translationX = drawerTranslate.value + closeDragOffsetPx.floatValue }
                .background(colorResource(R.color.color_F0F0F0))
                .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {}
                .pointerInput(
                    showDrawer,
                    BooksDrawerDragHandler(
                        drawerWidthPx, scope, closeDragOffsetPx, drawerTranslate, onShowDrawerChange,
                        { setCloseDragOffsetPx(closeDragOffsetPx, it) }, {}, isClosingByGesture, showDrawer,
                    ),
                )
                .padding(top = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()),
        ) {
            Column(
                modifier = Modifier.width(90.dp).fillMaxHeight().padding(top = 20.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(24.dp),
            ) {
                // The label falls back to the phone number when the nickname is blank.
                val user = userService.user
                DrawerLink(user.nickname.ifBlank { user.phone }) {
                    // Each link calls close() first; closeDrawer launches its own coroutine, so
                    // the follow-up action is launched right away and does not wait for the
                    // slide-out to finish.
                    close()
                    scope.launch { delayNavigateUserInfo(onNavigate) }
                }
                DrawerLink("新建") {
                    close()
                    scope.launch { delayShowCreateBooks(showCreateBooks) }
                }
                DrawerLink("管理") {
                    close()
                    scope.launch { delayNavigateManager(onNavigate) }
                }
                DrawerLink("排序") {
                    close()
                    scope.launch { NavigateToBookSortAction(onNavigate).execute() }
                }
            }
            // The card width is the drawer width minus 105dp, but at least 180dp: 340dp gives
            // 235dp, while 260dp would give 155dp and is raised to 180dp.
            val itemWidth = (drawerWidth - 105.dp).coerceAtLeast(180.dp)
            LazyColumn(modifier = Modifier.weight(1f).fillMaxHeight().padding(top = 10.dp, end = 10.dp)) {
                // Item keys come from item.key, so they must be unique across books and booksets,
                // or the lazy list throws.
                itemsIndexed(items.value, key = { _, item -> item.key }) { _, item ->
                    val book = item.book
                    val bookset = item.bookset
                    // A book item without its book, a bookset item without its bookset, or any
                    // other type renders nothing.
                    if (item.type == "book" && book != null) {
                        // A book is current only outside bookset mode.
                        val isCurrent = book.bookId == bookManagerService.currentBookId && !bookManagerService.showBookset
                        BookCardItem(
                            book, isCurrent, itemWidth,
                            SelectBookAndCloseLauncher(
                                scope, book, clearMainPathStackOnSelect, onClearMainPathStack, showDrawer,
                                isClosingByGesture, isClosingByMaskClick, drawerTranslate, onShowDrawerChange, drawerWidthPx,
                            ),
                        )
                    } else if (item.type == "bookset" && bookset != null) {
                        // A bookset is current only in bookset mode, the mirror of the book check
                        // above, so at most one kind of card is highlighted at a time.
                        val isCurrent = bookset.bsId == booksetManagerService.currentBsId && bookManagerService.showBookset
                        BooksetCardItem(
                            bookset, isCurrent, userService.user.userId, itemWidth,
                            SelectBooksetAndCloseAction(
                                bookset, clearMainPathStackOnSelect, onClearMainPathStack, showDrawer, scope,
                                isClosingByGesture, isClosingByMaskClick, drawerTranslate, onShowDrawerChange, drawerWidthPx,
                            ),
                        )
                    }
                }
                // The trailing spacer lets the last card scroll clear of the bottom edge.
                item(content = drawerBottomSpacer)
            }
        }
    }
}

@Composable
private fun DrawerLink(text: String, onClick: () -> Unit) {
    // Link text is a single line, ellipsized, and sized through displayService.getFontSize.
    Text(
        text = text,
        modifier = Modifier.clickable(onClick = onClick).padding(horizontal = 8.dp, vertical = 6.dp),
        color = colorResource(R.color.color_272727),
        fontSize = displayService.getFontSize(14f).sp,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}

@Composable
private fun DrawerCard(title: String, detail: String, isCurrent: Boolean, width: Dp, onClick: () -> Unit) {
    // The current card gets a 1dp red border with the same 8dp corners as the clip, and its title
    // turns red as well.
    Column(
        modifier = Modifier
            .padding(bottom = 10.dp)
            .width(width)
            .clip(RoundedCornerShape(8.dp))
            .background(colorResource(R.color.color_FFFFFF))
            .then(if (isCurrent) Modifier.border(1.dp, colorResource(R.color.color_C40000), RoundedCornerShape(8.dp)) else Modifier)
            .clickable(onClick = onClick)
            .padding(12.dp),
    ) {
        Text(
            text = title,
            color = colorResource(if (isCurrent) R.color.color_C40000 else R.color.color_272727),
            fontSize = displayService.getFontSize(15f).sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        Text(
            text = detail,
            modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
            color = colorResource(R.color.color_8B8B8B),
            fontSize = displayService.getFontSize(11f).sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

@Composable
private fun BookCardItem(book: Book, isCurrent: Boolean, width: Dp, onClick: () -> Unit) {
    // A book of type "总览账本" is labelled "总账", and any other type "账本"; the detail reads, for
    // example, "账本 3人 | " followed by bookRole.
    val typeLabel = if (book.bookType == "总览账本") "总账" else "账本"
    DrawerCard(book.bookName.ifBlank { "默认账本" }, "$typeLabel ${book.contactCount}人 | ${book.bookRole}", isCurrent, width, onClick)
}

/**
 * A role of "账套管理员" shows as "管理员", and a role that is blank after the prefix is removed shows as
 * "成员".
 */
@Composable
private fun BooksetCardItem(bookset: Bookset, isCurrent: Boolean, userId: Long, width: Dp, onClick: () -> Unit) {
    // The creator is known by uid whatever the role text says.
    val role = if (bookset.uid == userId) "创建人" else bookset.role.removePrefix("账套").ifBlank { "成员" }
    DrawerCard(bookset.name.ifBlank { "默认账套" }, "账套 ${bookset.members}人 | $role", isCurrent, width, onClick)
}

/**
 * These small helpers give the drag handler and the close functions one place to read the width
 * and write the drawer state.
 */
internal fun getDrawerWidthPx(drawerWidthPx: State<Float>): Float = drawerWidthPx.value

internal fun setCloseDragOffsetPx(closeDragOffsetPx: MutableFloatState, value: Float) {
    closeDragOffsetPx.floatValue = value
}

internal fun setShowCreateBooks(showCreateBooks: MutableState<Boolean>, value: Boolean) {
    showCreateBooks.value = value
}

/**
 * Slides the drawer out and then reports it hidden; a close already running (by a tap on the mask or a drag) is
 * not started again.
 */
internal fun closeDrawer(
    showDrawer: Boolean,
    scope: CoroutineScope,
    isClosingByGesture: MutableState<Boolean>,
    isClosingByMaskClick: MutableState<Boolean>,
    drawerTranslate: Animatable<Float, AnimationVector1D>,
    onShowDrawerChange: (Boolean) -> Unit,
    drawerWidthPx: State<Float>,
) {
    // A tap while any close is already running is ignored, so a double tap on the mask starts only
    // one slide-out.
    if (!showDrawer || isClosingByGesture.value || isClosingByMaskClick.value) return
    // The flag is set before the launch, so a second call in the same frame already sees it and
    // returns.
    isClosingByMaskClick.value = true
    scope.launch {
        try {
            drawerTranslate.animateTo(-getDrawerWidthPx(drawerWidthPx), tween(200))
        } finally {
            // Animatable cancels a running animation when another animateTo or snapTo starts; the
            // finally block still clears the flag and reports the drawer hidden in that case.
            isClosingByMaskClick.value = false
            onShowDrawerChange(false)
        }
    }
}

/**
 * Ends a close drag: past a quarter of the width the drawer slides out from where the finger left it, otherwise it
 * springs back open.
 */
internal fun finishCloseDrag(
    scope: CoroutineScope,
    closeDragOffsetPx: MutableFloatState,
    drawerTranslate: Animatable<Float, AnimationVector1D>,
    onShowDrawerChange: (Boolean) -> Unit,
    onDragXChange: (Float) -> Unit,
    onIsDraggingChange: (Boolean) -> Unit,
    isClosingByGesture: MutableState<Boolean>,
    drawerWidthPx: State<Float>,
    dragX: Float,
    shouldClose: Boolean,
) {
    // Dragging is reported finished at once, before the coroutine folds the offset into the
    // position.
    onIsDraggingChange(false)
    scope.launch {
        // Folding the drag into the translate and then zeroing the offset keeps the on-screen
        // position unchanged: translate 0 with dragX -120 becomes translate -120 with offset 0,
        // and the slide continues from there.
        drawerTranslate.snapTo(drawerTranslate.value + dragX)
        onDragXChange(0f)
        if (shouldClose) {
            // The gesture flag makes closeDrawer ignore mask taps and links during this slide-out.
            isClosingByGesture.value = true
            try {
                drawerTranslate.animateTo(-getDrawerWidthPx(drawerWidthPx), tween(200))
            } finally {
                isClosingByGesture.value = false
                onShowDrawerChange(false)
            }
        } else {
            // Below the threshold, the panel springs back to fully open over 200ms and stays
            // shown.
            drawerTranslate.animateTo(0f, tween(200))
        }
    }
}
