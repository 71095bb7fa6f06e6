package cn.valrorio.book.pages.book.manage.manage

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.Velocity
import androidx.compose.ui.unit.dp
import cn.valrorio.book.R
import cn.valrorio.common.models.Book

@Composable
private fun BookManageContent(
    book: Book,
    scrollState: ScrollState,
    managerCount: Int,
    autoBookOpen: Boolean,
    userVipOpened: Boolean,
    navigationPressedRoute: String,
    onSelectBook: () -> Unit,
    onBookName: () -> Unit,
    onBookContact: () -> Unit,
    onBookLinks: () -> Unit,
    onCloseAcct: () -> Unit,
    onPermission: () -> Unit,
    onDefaultAuthority: () -> Unit,
    onCustomerPermission: () -> Unit,
    onSetTip: () -> Unit,
    onAutoBook: () -> Unit,
    onBoard: () -> Unit,
    onLinkBookset: () -> Unit,
    onSyncShop: () -> Unit,
    onExportBill: () -> Unit,
    onTransferOwner: () -> Unit,
    onDeleteBook: () -> Unit
) {
    val pageBackground = colorResource(R.color.color_F0F0F0)
    val itemBackground = colorResource(R.color.color_FFFFFF)
    val primaryTextColor = colorResource(R.color.color_333333)
    val secondaryTextColor = colorResource(R.color.color_A9A9A9)
    val red = colorResource(R.color.color_C40000)
    val lineColor = colorResource(R.color.color_DCDCDC)
    val currentBookBackground = colorResource(R.color.color_F0F0F0)
    val density = LocalDensity.current
    val maxElasticOffsetPx = with(density) { 90.dp.toPx() }
    var elasticOffset by remember { mutableStateOf(0f) }
    // Setting elasticOffset only sets a target. The visible offset follows it through a spring, so
    // resets ease back instead of jumping.
    val animatedElasticOffset by animateFloatAsState(
        targetValue = elasticOffset,
        animationSpec = spring(),
        label = "BookManageElasticOffset"
    )
    val targetElasticOffset = with(density) { animatedElasticOffset.toDp() }
    // 下拉超过顶部或上拉超过底部时，整页内容产生轻微弹性位移。
    val elasticScrollConnection = remember(maxElasticOffsetPx, scrollState) {
        object : NestedScrollConnection {
            override fun onPreScroll(
                available: Offset,
                source: NestedScrollSource
            ): Offset {
                // Any leftover drag from the edge pull is undone here, before the scroll moves. A
                // drag back toward the center shrinks the offset first, and the consumed amount is
                // capped at the offset so it never crosses zero. For example, an offset of 30px
                // and a drag of -50px consume -30px, bringing the offset to 0, and the remaining
                // -20px scrolls the content.
                if (source == NestedScrollSource.UserInput && elasticOffset != 0f) {
                    // The drag returns toward the center only when its sign is opposite to the
                    // sign of the offset. A drag in the same direction passes through and is
                    // handled by onPostScroll.
                    val isReturningToCenter = (elasticOffset > 0f && available.y < 0f) ||
                        (elasticOffset < 0f && available.y > 0f)
                    if (isReturningToCenter) {
                        val consumedY = if (elasticOffset > 0f) {
                            available.y.coerceAtLeast(-elasticOffset)
                        } else {
                            available.y.coerceAtMost(-elasticOffset)
                        }
                        elasticOffset = (elasticOffset + consumedY)
                            .coerceIn(-maxElasticOffsetPx, maxElasticOffsetPx)
                        return Offset(0f, consumedY)
                    }
                    return Offset.Zero
                }
                return Offset.Zero
            }

            override fun onPostScroll(
                consumed: Offset,
                available: Offset,
                source: NestedScrollSource
            ): Offset {
                if (source == NestedScrollSource.UserInput) {
                    // The pull applies only at an edge: the top when the value is 0, the bottom
                    // when the value equals maxValue. Elsewhere the scroll consumes the delta
                    // itself.
                    val pulledAtTop = scrollState.value == 0 && available.y > 0f
                    val pulledAtBottom = scrollState.value == scrollState.maxValue && available.y < 0f
                    if (pulledAtTop || pulledAtBottom) {
                        // Only 45% of the leftover delta moves the content, clamped to ±90dp in
                        // px. For example, a 100px pull at the top adds 45px. All of available.y
                        // is reported as consumed, so none of it reaches outer scroll containers.
                        elasticOffset = (elasticOffset + available.y * 0.45f)
                            .coerceIn(-maxElasticOffsetPx, maxElasticOffsetPx)
                        return Offset(0f, available.y)
                    }
                    return Offset.Zero
                }
                return Offset.Zero
            }

            override suspend fun onPreFling(available: Velocity): Velocity {
                // When a fling starts with the content displaced, the offset is reset and all
                // vertical velocity is consumed. The scroll then does not fling, and the spring
                // animates the content back to rest.
                if (elasticOffset != 0f) {
                    elasticOffset = 0f
                    return Velocity(0f, available.y)
                }
                return Velocity.Zero
            }

            override suspend fun onPostFling(consumed: Velocity, available: Velocity): Velocity {
                // This is a final reset after every fling, so no offset remains even when the
                // pre-fling branch did not run.
                elasticOffset = 0f
                return Velocity.Zero
            }
        }
    }
    // nestedScroll sits before verticalScroll, which makes the connection the parent of the
    // scroll. It therefore sees each delta before and after the scroll consumes it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(pageBackground)
            .nestedScroll(elasticScrollConnection)
            .verticalScroll(scrollState),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // 顶部下拉时的弹性留白
        if (targetElasticOffset > 0.dp) {
            // A positive offset inserts blank space above the card, pushing the content down for a
            // pull at the top.
            Spacer(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(targetElasticOffset)
                    .background(itemBackground)
            )
        }
        // The card's flag is computed from role and VIP status here. The autoBookOpen parameter is
        // used only by the switch further down.
        CurrentBookCard(
            book = book,
            managerCount = managerCount,
            autoBookOpen = book.bookRole == "管理员" && userVipOpened,
            red = red,
            currentBookBackground = currentBookBackground,
            selectBooksPressed = navigationPressedRoute == "pages/book/manage/books/books",
            onClick = onSelectBook
        )
        // 通用：账本权限部分
        SectionGroup {
            // An overview book shows a different label for the same callback.
            LabelListCell(
                if (book.bookType == "总览账本") "传递权限" else "权限设置",
                onBookName,
                textColor = primaryTextColor,
                arrowColor = secondaryTextColor,
                bottomLineColor = lineColor,
                bottomLineWidth = 1.dp
            )

            BookSet(
                1,
                "客服权限设置",
                arrowColor = secondaryTextColor,
                checkTextColor = red,
                onClick = onBookName
            )
            // The extra rows in this file appear only when the pressed route is the books page.
            if (navigationPressedRoute == "pages/book/manage/books/books") {
                LabelListCell(
                    label1 = "添加合伙人",
                    onClick = onBookContact,
                    textColor = primaryTextColor,
                    arrowColor = secondaryTextColor
                )
            }

        }
        // 总览账本：关联账本
        if (book.bookType == "总览账本" && (book.bookRole == "管理员" || book.managerRole)) {
            // The linked books section appears only for overview books whose user is an admin or
            // has managerRole.
            SectionDivider()
            SectionGroup {
                // 关联账本
                LabelListCell(
                    label1 = "关联账本",
                    onClick = onBookLinks,
                    textColor = primaryTextColor,
                    arrowColor = secondaryTextColor
                )
            }
        }
        // 显示账本的结束和关闭
        if (book.bookType != "总览账本" && (book.bookRole == "管理员" || book.acctClosed)) {
            // Closing is offered for non-overview books when the user is an admin or the account
            // is already closed.
            SectionDivider()
            SectionGroup {
                LabelListCell(
                    label1 = "关闭账本",
                    onClick = onCloseAcct,
                    textColor = primaryTextColor,
                    arrowColor = secondaryTextColor
                )
            }
        }
        // 非总览账本：记账、查账
        if (book.bookType != "总览账本") {
            // The divider depends on role, but the permission group below is always shown for
            // non-overview books.
            if (book.bookRole == "管理员" || book.managerRole || book.bookRole == "合伙人") {
                SectionDivider()
            }
            // 记账/查账权限
            SectionGroup {
                LabelListCell(
                    "记账/查帐权限",
                    onPermission,
                    textColor = primaryTextColor,
                    arrowColor = secondaryTextColor,
                    bottomLineColor = lineColor,
                    bottomLineWidth = 1.dp
                )

                if (navigationPressedRoute == "pages/book/manage/books/books") {
                    BookSet(
                        2,
                        "默认权限设置",
                        arrowColor = secondaryTextColor,
                        checkTextColor = primaryTextColor,
                        onClick = onDefaultAuthority
                    )
                    BookSet(
                        3,
                        "扫码记账\n设置",
                        arrowColor = secondaryTextColor,
                        checkTextColor = primaryTextColor,
                        onClick = onCustomerPermission
                    )
                    BookSet(
                        4,
                        "消息提醒设置",
                        arrowColor = secondaryTextColor,
                        checkTextColor = primaryTextColor,
                        onClick = onSetTip
                    )
                }
            }
            // 自动记账
            if (book.bookRole == "管理员" || book.managerRole) {
                SectionDivider()
                SectionGroup {
                    SectionItemRow(
                        title = "自动记账",
                        label = "(VIP开通后使用)",
                        checked = autoBookOpen,
                        activeColor = red,
                        borderColor = secondaryTextColor,
                        emptyColor = Color.White,
                        enabled = navigationPressedRoute == "pages/book/manage/books/books",
                        onCheckedChange = { onAutoBook() },
                        showLine = false
                    )
                }
            }
        }
        // 公告栏模块
        SectionDivider()
        SectionGroup {
            // 公告栏
            LabelListCell(
                label1 = "公告栏",

                onClick = onBoard,
                textColor = primaryTextColor,
                arrowColor = secondaryTextColor
            )
            if (navigationPressedRoute == "pages/book/manage/books/books") {
                // 语音账本设置
                SectionItemRow(
                    title = "语音记账设置",
                    label = "(填写语音密钥，开启一键语音记账）",
                    checked = false,
                    activeColor = primaryTextColor,
                    borderColor = secondaryTextColor,
                    emptyColor = Color.White,
                    enabled = false
                )
            }
        }
        // 合伙人授权账本集
        if (book.bookType != "总览账本") {
            // Unlike the sections above, managerRole alone does not show this section.
            if (book.bookRole == "管理员" || book.bookRole == "合伙人") {
                SectionDivider()
                SectionGroup {
                    LabelListCell(
                        label1 = "合伙人授权账本集设置(已授权0本)",
                        onClick = onLinkBookset,
                        textColor = primaryTextColor,
                        arrowColor = secondaryTextColor,
                        bottomLineColor = lineColor,
                        bottomLineWidth = 1.dp
                    )
                    if (navigationPressedRoute == "pages/book/manage/books/books") {
                        SectionItemRow(
                            title = "\u6e90\u8d26\u672c\u5386\u53f2\u540c\u6b65",
                            label = "(合伙人策略填充，协助贵同步进来)",
                            checked = false,
                            activeColor = primaryTextColor,
                            emptyColor = Color.White,
                            borderColor = lineColor,
                            onCheckedChange = { onSyncShop() }
                        )
                    }
                }
            }
        }
        // 导出账单
        SectionDivider()
        SectionGroup {
            LabelListCell(
                label1 = "导出账单记录",
                onClick = onExportBill,
                textColor = primaryTextColor,
                arrowColor = secondaryTextColor
            )
        }
        // 管理员可转让账本
        if (book.bookRole == "管理员")
            // The divider and the transfer group use the same admin check, so they always appear
            // together.
            SectionDivider()
        if (book.bookRole == "管理员")
            SectionGroup {
                LabelListCell(
                    label1 = "转让账本给他人",
                    onClick = onTransferOwner,
                    textColor = primaryTextColor,
                    arrowColor = secondaryTextColor
                )
            }
        // 底部红色行
        DeleteBookButton(
            label = if (book.bookRole == "管理员") "删除【${book.bookName}】账本" else "退出【${book.bookName}】账本",
            red = red,
            itemBackground = itemBackground,
            onClick = onDeleteBook
        )
        // 底部上拉时的弹性留白
        if (targetElasticOffset < 0.dp) {
            // A negative offset adds space after the last row, with its height negated to stay
            // positive, for a pull at the bottom.
            Spacer(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(-targetElasticOffset)
                    .background(pageBackground)
            )
        }
    }
}
