/*
 * Draws the home page's top bar: a spacer the height of the status bar, then either the current
 * book's header with up to four shortcut menus and a "more" item, or the current bookset's header
 * with no menus. Header fields, the display flags and the menu list live in the holder from
 * rememberBookMenusState, so they survive recomposition. They are filled from bookManagerService
 * and storage on first entry, on book changes and on event-bus messages. A snapshot of the last
 * handled context in the holder lets the keyed effect skip a full refresh when nothing relevant
 * changed. Clicks are handed to the caller's callbacks or to handleTopMenuClick.
 */
package cn.valrorio.book.pages.home.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.foundation.text.appendInlineContent
import androidx.compose.material3.Text
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.Placeholder
import androidx.compose.ui.text.PlaceholderVerticalAlign
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.book.services.menusService
import cn.valrorio.common.components.PressPosition
import cn.valrorio.common.components.PressSide
import cn.valrorio.common.components.pressEffectClickable
import cn.valrorio.common.models.Bookset
import cn.valrorio.common.services.bookManagerService
import cn.valrorio.common.services.booksetManagerService
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.StorageUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Keeps one BookMenusState per call site, so header text, flags and menus persist across
 * recompositions of BookMenus.
 */
@Composable
fun rememberBookMenusState(): BookMenusState = remember { BookMenusState() }

@Composable
fun BookMenus(
    showBookset: Boolean = bookManagerService.showBookset,
    booksetId: Long = booksetManagerService.currentBsId,
    booksetSwitchSignal: Long = 0L,
    bigPicStatus: Boolean = false,
    qFormatStatus: Boolean = false,
    state: BookMenusState = rememberBookMenusState(),
    modifier: Modifier = Modifier,
    onShowDrawer: (Boolean) -> Unit = {},
    onShowMore: (Boolean) -> Unit = {},
    onMoreAnchorCenterXChange: (Float) -> Unit = {},
    onShowDrawerChange: (Boolean) -> Unit = {},
    onTopBlankClick: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> },
) {
    val scope = rememberCoroutineScope()
    val density = LocalDensity.current
    val isDarkMode by displayService.isDarkMode().collectAsState()
    val topMenus = state.topMenusState
    val displayBigPicStatus = state.displayBigPicStatusState
    val displayQFormatStatus = state.displayQFormatStatusState
    val headerBookName = state.headerBookNameState
    val headerBookType = state.headerBookTypeState
    val headerContactCount = state.headerContactCountState
    val headerBookRole = state.headerBookRoleState
    val headerManagerRole = state.headerManagerRoleState
    val headerRoleName = state.headerRoleNameState
    // Status-bar inset, converted from pixels to dp, so the spacer below pushes the bar's content
    // under the system status bar.
    val statusBarHeight = with(density) { WindowInsets.statusBars.getTop(this).toDp() }

    // Loads the four visible top menus for the book that is current when called; if the service
    // call throws, the first four of all menus are used instead.
    fun refreshTopMenus() {
        val targetBookId = bookManagerService.currentBookId
        scope.launch {
            val menus = runCatching {
                menusService.getTopVisibleMenus(4, targetBookId)
            }.getOrDefault(menusService.allMenus.take(4))
            // Drops the result if the user switched books while the call was running, so a slow
            // reply cannot overwrite the newer book's menus.
            if (targetBookId == bookManagerService.currentBookId) {
                topMenus.value = menus
            }
        }
    }

    // Re-reads both display flags from storage into the holder; the caller's flag is both the
    // default passed to storage and the fallback when the stored value is not a Boolean.
    fun syncDisplayStatusFromStorage() {
        val storage = StorageUtil.getInstance()
        displayBigPicStatus.value = storage.getSync("bigPicStatus", bigPicStatus) as? Boolean ?: bigPicStatus
        displayQFormatStatus.value = storage.getSync("qFormatStatus", qFormatStatus) as? Boolean ?: qFormatStatus
    }

    // Runs on entry and again whenever the caller passes new flag values.
    LaunchedEffect(bigPicStatus, qFormatStatus) {
        syncDisplayStatusFromStorage()
    }

    // Records the context just handled; the keyed effect below compares against these fields to
    // decide whether another full refresh is needed.
    fun rememberCurrentContext() {
        state.initialized = true
        state.bookId = bookManagerService.currentBookId
        state.showBookset = showBookset
        state.booksetId = booksetId
        state.booksetSwitchSignal = booksetSwitchSignal
    }

    // Full refresh for the current book: header fields, display flags, top menus, and menu counts
    // on the IO dispatcher.
    fun onBookChanged() {
        val book = bookManagerService.book
        headerBookName.value = book.bookName
        headerBookType.value = book.bookType
        headerContactCount.value = book.contactCount
        headerBookRole.value = book.bookRole
        headerManagerRole.value = book.managerRole
        headerRoleName.value = book.roleName
        syncDisplayStatusFromStorage()
        refreshTopMenus()
        scope.launch(Dispatchers.IO) {
            menusService.refreshCounts(bookManagerService.currentBookId)
        }
        // Called last so the snapshot reflects the refresh that was just started.
        rememberCurrentContext()
    }

    // Header fields and flags are always re-copied here, even when the full refresh below is
    // skipped.
    LaunchedEffect(showBookset, booksetId, booksetSwitchSignal) {
        val book = bookManagerService.book
        headerBookName.value = book.bookName
        headerBookType.value = book.bookType
        headerContactCount.value = book.contactCount
        headerBookRole.value = book.bookRole
        headerManagerRole.value = book.managerRole
        headerRoleName.value = book.roleName
        syncDisplayStatusFromStorage()
        // Refreshes on first run or when the book, mode, bookset id or switch signal differs from
        // the snapshot; for example, raising booksetSwitchSignal from 3 to 4 with everything else
        // equal still triggers it.
        if (
            !state.initialized ||
            state.bookId != bookManagerService.currentBookId ||
            state.showBookset != showBookset ||
            state.booksetId != booksetId ||
            state.booksetSwitchSignal != booksetSwitchSignal
        ) {
            // In bookset mode no menus are shown, so only the snapshot is updated and menus and
            // counts are not reloaded.
            if (showBookset) rememberCurrentContext() else onBookChanged()
        }
    }

    // Keyed on Unit, so the listeners are registered once when the bar enters composition and
    // removed only when it leaves.
    DisposableEffect(Unit) {
        val cancel = bookManagerService.onBookChange { onBookChanged() }
        val sortId = EventUtil.on("book.menus.sort") { data ->
            val token = ((data as? Map<*, *>)?.get("token") as? Number)?.toLong()
            if (token == null || token > 0L) refreshTopMenus()
        }
        val countRefreshId = EventUtil.on("book.menus.count.refresh") {
            // A count-refresh message only re-reads the display flags here; it does not reload
            // menus.
            syncDisplayStatusFromStorage()
        }
        val permissionRefreshId = EventUtil.on("book.permission.reload") {
            // The full refresh is posted through the composition's scope instead of running inside
            // the event callback.
            scope.launch {
                onBookChanged()
            }
        }
        val newCountId = EventUtil.on("getNewCount") {
            val currentBookId = bookManagerService.currentBookId
            // Skipped while no real book is selected (id 0 or below).
            if (currentBookId > 0L) {
                scope.launch(Dispatchers.IO) {
                    refreshNewCount(currentBookId)
                }
            }
        }
        // Every registration above is undone here; missing one would leave a listener calling into
        // a disposed composition.
        onDispose {
            cancel()
            EventUtil.off(sortId)
            EventUtil.off(countRefreshId)
            EventUtil.off(permissionRefreshId)
            EventUtil.off(newCountId)
        }
    }

    // Bumping the counter changes the key of the header block below, so the header's composition
    // is discarded and rebuilt; then both drawer callbacks are told to open.
    val onHeaderClick = {
        state.headerPressResetSignal += 1L
        onShowDrawerChange(true)
        onShowDrawer(true)
    }

    Box(modifier = modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(colorResource(if (showBookset) R.color.color_FFF6F6 else R.color.color_FFFFFF)),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Box(modifier = Modifier.fillMaxWidth().height(statusBarHeight))

            // Book mode is fixed at 50dp; bookset mode may grow past it because BooksetHeader can
            // add a third row of linked books.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .then(if (showBookset) Modifier.heightIn(min = 50.dp) else Modifier.height(50.dp)),
                contentAlignment = Alignment.TopStart,
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Anything remembered inside the header, such as press state, is reset
                    // whenever headerPressResetSignal changes.
                    key(state.headerPressResetSignal) {
                        if (showBookset) {
                            // Looks up the bookset by the id passed in and falls back to the
                            // manager's current bookset when the id is not in its list.
                            val bookset = currentHeaderBookset(booksetId)
                            BooksetHeader(
                                bookset = bookset,
                                modifier = Modifier.weight(1f),
                                onClick = onHeaderClick,
                            )
                        } else {
                            BookHeader(
                                bookName = headerBookName.value,
                                bookType = headerBookType.value,
                                contactCount = headerContactCount.value,
                                bookRole = headerBookRole.value,
                                managerRole = headerManagerRole.value,
                                roleName = headerRoleName.value,
                                modifier = Modifier.weight(1f),
                                onClick = onHeaderClick,
                            )
                        }
                    }
                    // Shortcut menus and the "more" item appear only for a single book, never for
                    // a bookset.
                    if (!showBookset) {
                        Row(
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // At most four entries, from refreshTopMenus or its fallback; the list
                            // is empty until the first load finishes.
                            topMenus.value.forEach { item ->
                                MenusItem(
                                    lightIcon = item.lightIcon,
                                    darkIcon = item.darkIcon,
                                    label = item.label,
                                    menuKey = item.key,
                                    bigPicStatus = displayBigPicStatus.value,
                                    qFormatStatus = displayQFormatStatus.value,
                                    modifier = Modifier.padding(end = 3.dp),
                                ) {
                                    scope.launch {
                                        // The menu key becomes its page (or its toggle) in the menus
                                        // service, which then re-reads the display flags it may have
                                        // changed in storage.
                                        handleTopMenuClick(item, onNavigate, bigPicStatus, qFormatStatus, displayBigPicStatus, displayQFormatStatus)
                                    }
                                }
                            }
                            // The "more" entry is always appended after the loaded menus and opens
                            // the caller's overflow panel instead of navigating.
                            MenusItem(
                                lightIcon = R.drawable.menu_more,
                                darkIcon = R.drawable.menu_more_dark,
                                label = "更多",
                                menuKey = "more",
                                bigPicStatus = displayBigPicStatus.value,
                                qFormatStatus = displayQFormatStatus.value,
                                modifier = Modifier.onGloballyPositioned { coordinates ->
                                    onMoreAnchorCenterXChange(coordinates.boundsInWindow().center.x)
                                },
                                endContentPadding = 10,
                            ) {
                                onShowMore(true)
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Links the inline-content slot added after the book name to its entry in the Text's inlineContent
 * map; "›" is the alternate text for that slot.
 */
private val BookHeaderArrowInlineId = "book-header-arrow"

/**
 * Fitted name plus its letter spacing, stored unscaled; users multiply it by the app font scale
 * before applying it.
 */
private data class FittedBookName(
    val text: String,
    val letterSpacing: Float,
)

@Composable
private fun BookHeader(
    bookName: String,
    bookType: String,
    contactCount: Int,
    bookRole: String,
    managerRole: Boolean,
    roleName: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    /**
     * A blank name is shown as the default-book label.
     */
    val displayName = bookName.ifBlank { "默认账本" }
    val identity = currentBookIdentity(bookRole, managerRole, roleName)
    BoxWithConstraints(
        modifier = modifier.height(48.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        // The name is fitted to the box width minus 36dp, floored at zero; a 200dp box gives a
        // 164dp budget.
        val fitted = rememberFittedBookName(
            text = displayName,
            maxWidth = (maxWidth - 36.dp).coerceAtLeast(0.dp),
            appFontScale = displayService.appFontScale,
        )
        // Size, weight and scaled spacing match the style rememberFittedBookName measures with; if
        // they drift apart, the measured fit no longer matches what is drawn.
        val textStyle = TextStyle(
            color = colorResource(R.color.color_272727),
            fontSize = (16f * displayService.appFontScale).sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = (fitted.letterSpacing * displayService.appFontScale).sp,
            lineHeight = (18f * displayService.appFontScale).sp,
        )
        // Negative spacing pulls the subtitle row 2dp closer to the name line.
        Column(
            modifier = Modifier
                .pressEffectClickable(
                    position = PressPosition.Left,
                    tightSides = setOf(PressSide.Top, PressSide.Bottom),
                    onClick = onClick,
                )
                .padding(end = 10.dp),
            verticalArrangement = Arrangement.spacedBy((-2).dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Single line with clipping and no wrap, because the name has already been shortened
            // to fit the width budget.
            Text(
                text = buildAnnotatedString {
                    append(fitted.text)
                    // Puts the arrow right after the possibly truncated name instead of at a fixed
                    // position.
                    appendInlineContent(BookHeaderArrowInlineId, "›")
                },
                style = textStyle,
                overflow = TextOverflow.Clip,
                softWrap = false,
                maxLines = 1,
                inlineContent = mapOf(
                    BookHeaderArrowInlineId to InlineTextContent(
                        Placeholder(
                            width = displayService.getFontSize(16f).sp,
                            height = displayService.getFontSize(11f).sp,
                            placeholderVerticalAlign = PlaceholderVerticalAlign.TextCenter,
                        ),
                    ) {
                        // A 12dp icon tinted to the name colour, centred in a placeholder whose
                        // size follows the display service's font sizing.
                        Image(
                            painter = painterResource(id = cn.valrorio.common.R.drawable.home_name_arrow),
                            contentDescription = null,
                            modifier = Modifier.size(12.dp),
                            contentScale = ContentScale.Fit,
                            colorFilter = ColorFilter.tint(colorResource(R.color.color_272727)),
                        )
                    },
                ),
            )
            Row(
                modifier = Modifier.padding(top = 2.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Only the overview book type gets the short label; every other type, blank
                // included, reads as a plain book, e.g. "账本 5人".
                val bookTypeLabel = if (bookType == "总览账本") "总账" else "账本"
                Text(
                    text = "$bookTypeLabel ${contactCount}人",
                    color = colorResource(R.color.color_8B8B8B),
                    fontSize = 11.sp,
                    lineHeight = 13.sp,
                    softWrap = false,
                    maxLines = 1,
                )
                // Thin divider between the member count and the role label.
                BookHeaderSepLine()
                Text(
                    text = identity,
                    color = colorResource(R.color.color_8B8B8B),
                    fontSize = 11.sp,
                    lineHeight = 13.sp,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                    maxLines = 1,
                )
            }
        }
    }
}

// Tighten letter spacing step by step; if the name still does not fit, truncate it with an ellipsis.
@Composable
private fun rememberFittedBookName(
    text: String,
    maxWidth: Dp,
    appFontScale: Float,
): FittedBookName {
    val density = LocalDensity.current
    val textMeasurer = rememberTextMeasurer()
    // Rounding to whole pixels means width changes smaller than a pixel do not invalidate the
    // cached result.
    val maxWidthPx = with(density) { maxWidth.roundToPx() }
    // Recomputed only when the text, pixel budget, app scale, screen density or system font scale
    // changes.
    return remember(text, maxWidthPx, appFontScale, density.density, density.fontScale, textMeasurer) {
        // Tried in order from normal to tightest; the first spacing at which the whole name fits
        // wins.
        val spacingSteps = listOf(0f, -0.25f, -0.5f, -0.75f, -1f)
        // Measures one unwrapped line in the same size and weight the header draws with and
        // returns its width in pixels.
        fun measuredWidth(value: String, letterSpacing: Float): Int =
            textMeasurer.measure(
                text = value,
                style = TextStyle(
                    fontSize = (16f * appFontScale).sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = (letterSpacing * appFontScale).sp,
                ),
                softWrap = false,
                maxLines = 1,
            ).size.width

        spacingSteps.firstNotNullOfOrNull { spacing ->
            spacing.takeIf { measuredWidth(text, it) <= maxWidthPx }
        }?.let { return@remember FittedBookName(text, it) }

        // When no spacing fits the whole name, truncation uses the tightest spacing so as many
        // characters as possible remain.
        val spacing = spacingSteps.last()
        var from = 0
        var to = text.length
        // Binary search on the prefix length: from is the longest length known to fit (zero is
        // assumed to), and to is the largest length that may still fit.
        while (from < to) {
            // Rounding up keeps the loop moving: with from 4 and to 5, mid is 5, so either from
            // becomes 5 or to becomes 4, and the loop ends.
            val mid = (from + to + 1) / 2
            // Trailing spaces are trimmed before the ellipsis; this candidate's width decides the
            // step.
            val candidate = text.take(mid).trimEnd() + "…"
            if (measuredWidth(candidate, spacing) <= maxWidthPx) {
                from = mid
            } else {
                to = mid - 1
            }
        }
        // If no prefix fits, from stays 0 and the result is the ellipsis alone.
        FittedBookName(text.take(from).trimEnd() + "…", spacing)
    }
}

@Composable
private fun BookHeaderSepLine() {
    // Shared by both headers so the book and bookset subtitles use the same separator.
    VerticalDivider(
        modifier = Modifier
            .padding(horizontal = 4.dp)
            .height(10.dp),
        thickness = 0.5.dp,
        color = colorResource(R.color.color_DCDCDC),
    )
}

@Composable
private fun BooksetHeader(
    bookset: Bookset,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // Uses a plain clickable rather than the book header's press effect.
    Column(
        modifier = modifier
            .clickable(onClick = onClick)
            .padding(start = 11.dp, top = 2.dp, bottom = 4.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A blank name becomes the default-bookset label; names of 17 or more characters are
            // cut to their first 17 plus "...", and the 250dp width cap can still add an ellipsis.
            Text(
                text = bookset.name.ifBlank { "默认账套" }.let { if (it.length < 17) it else "${it.substring(0, 17)}..." },
                modifier = Modifier.widthIn(max = 250.dp),
                color = colorResource(R.color.color_272727),
                fontSize = displayService.getFontSize(16f).sp,
                fontWeight = FontWeight.Bold,
                lineHeight = displayService.getFontSize(18f).sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            Image(
                painter = painterResource(id = cn.valrorio.common.R.drawable.home_name_arrow),
                contentDescription = null,
                modifier = Modifier.padding(start = 3.dp).size(14.dp),
                colorFilter = ColorFilter.tint(colorResource(R.color.color_272727)),
            )
        }
        // Caps the member-count and role row at 267dp so a long role label ends in an ellipsis.
        Row(
            modifier = Modifier.widthIn(max = 267.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = "账套 ${bookset.members}人",
                color = colorResource(R.color.color_8B8B8B),
                fontSize = displayService.getFontSize(11f).sp,
                lineHeight = displayService.getFontSize(13f).sp,
                softWrap = false,
                maxLines = 1,
            )
            BookHeaderSepLine()
            Text(
                text = currentBooksetIdentity(bookset),
                color = colorResource(R.color.color_8B8B8B),
                fontSize = displayService.getFontSize(11f).sp,
                lineHeight = displayService.getFontSize(13f).sp,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                maxLines = 1,
            )
        }
        // Books with blank names are left out of both the shown name and the count.
        val validBooks = bookset.books.filter { it.bookName.isNotBlank() }
        if (validBooks.isNotEmpty()) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(end = 11.dp, top = 5.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Image(
                    painter = painterResource(id = cn.valrorio.book.R.drawable.link),
                    contentDescription = null,
                    modifier = Modifier.size(12.dp),
                    contentScale = ContentScale.Fit,
                )
                // Takes only the width left after the link icon; with fill off, a short name does
                // not stretch and push the count label away.
                Text(
                    text = validBooks[0].bookName.trim(),
                    modifier = Modifier.padding(start = 5.dp).weight(1f, fill = false),
                    color = colorResource(R.color.color_606060),
                    fontSize = displayService.getFontSize(12f).sp,
                    lineHeight = displayService.getFontSize(12f).sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                // The count includes the first book, so three linked books show the first name
                // followed by "等3个账本".
                if (validBooks.size > 1) {
                    Text(
                        text = "等${validBooks.size}个账本",
                        modifier = Modifier.padding(start = 4.dp),
                        color = Color(0xFFC40000),
                        fontSize = displayService.getFontSize(12f).sp,
                        lineHeight = displayService.getFontSize(12f).sp,
                    )
                }
            }
        }
    }
}

/**
 * The current user owning the bookset is shown as creator whatever the role says; otherwise the
 * long and short role names are mapped to one label.
 */
private fun currentBooksetIdentity(bookset: Bookset): String {
    if (bookset.uid == userService.runtimeUserId) return "创建人"
    return when (bookset.role.trim()) {
        "账套创建人", "创建人" -> "创建人"
        "账套管理员", "管理员" -> "管理员"
        "账套成员", "成员" -> "成员"
        else -> bookset.role.removePrefix("账套").ifBlank { "成员" }
    }
}

/**
 * Checks run in order: the admin role is shown as creator, a partner with managerRole as admin and
 * other partners as partner; after that a non-blank roleName wins over the fixed mappings.
 */
private fun currentBookIdentity(bookRole: String, managerRole: Boolean, roleName: String): String {
    if (bookRole == "管理员") return "创建人"
    if (bookRole == "合伙人" && managerRole) return "管理员"
    if (bookRole == "合伙人") return "合伙人"
    if (roleName.isNotBlank()) return roleName
    return when (bookRole) {
        "核心员工" -> "核心成员"
        "员工" -> "账本成员"
        else -> bookRole.ifBlank { "账本成员" }
    }
}

/**
 * A linear search over the manager's bookset list; a stale or unknown id shows the current bookset
 * instead of failing.
 */
private fun currentHeaderBookset(booksetId: Long): Bookset =
    booksetManagerService.booksets.firstOrNull { it.bsId == booksetId } ?: booksetManagerService.bookset

/**
 * Only "approval" and "contract" get starting parameters, each set to 0; every other key navigates
 * with an empty map.
 */
internal fun buildTopMenuParams(key: String): Map<String, Any> {
    return when (key) {
        "approval" -> mapOf("tag" to 0)
        "contract" -> mapOf("index" to 0)
        else -> emptyMap()
    }
}
