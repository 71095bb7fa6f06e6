/*
 * Builds the user page's menu cards with Jetpack Compose, along with an order card and a function
 * menu. UserPageMenuCards stacks several UserMenuCard blocks. Each block is a column of
 * fixed-height rows of MenuEntry items. Every entry gets its click action from a builder call that
 * is passed fields of `state` (multiPane, numericMine, mine, menuPressedKey,
 * navigationPressedKey), and some builders also get `scope` or `user`. OrderCard takes a list of
 * items and a parallel list of counts, and it reports taps by position. FunctionMenu draws one row
 * per FunctionMenuText entry and reports taps by the entry's id. None of these pieces keeps state
 * of its own: `state`, `scope`, `user`, the counts and hideTrade are read from outside the
 * function, not passed in as parameters.
 */
package cn.valrorio.user.pages.home

import cn.valrorio.user.BuildConfig
import androidx.compose.runtime.Composable

// Pieces of another version of the user page that the built UserPage does not call: its menu cards
// (MenuEntry rows with the menuOpen* click builders), the order card and the function menu. Left
// out of the build (see build/sources/user.txt).

@Composable
private fun UserPageMenuCards() {
            // The wallet, contract and message entries are hidden along with the trade card
            // whenever hideTrade is set.
            if (!hideTrade) {
                // This is the trade card: one row holding the wallet, contract and message
                // entries, with a half-dp line under it. Every card in this function passes 15.dp
                // and cardBackground as its first two arguments.
                UserMenuCard(
                    15.dp,
                    cardBackground,
                ) {
                    // Rows in this column use the ColumnScope weight(1f) on top of a fixed
                    // MenuRowHeight, and the children sit 2dp apart and are centred across the
                    // width.
                    Column(
                        verticalArrangement = Arrangement.spacedBy(2.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // This row holds three entries side by side. Only the first one passes
                        // isFirst = true, which is the pattern every row here follows for its
                        // leading entry.
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(MenuRowHeight)
                                .padding(horizontal = MenuRowEdgePadding)
                                .weight(1f),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The wallet click comes from menuPortraitUrl with `state`, `scope`
                            // and the result of shouldOpenCoinSettings(). The contract entry below
                            // passes that same result as its onNavigate.
                            MenuEntry(
                                isFirst = true,
                                icon = R.drawable.menu_qianb,
                                title = "我的钱包",
                                click = menuPortraitUrl(state, scope, shouldOpenCoinSettings()),
                            )
                            // The count is shown raw with its unit, so a zero count reads "0份".
                            MenuEntry(
                                isFirst = false,
                                icon = R.drawable.menu_hetong,
                                title = "我的合同",
                                subTitle = "${contractCount}份",
                                hasMore = true,
                                click = menuOpenWebview(
                                    multiPane = state.multiPane.value,
                                    numericMine = state.numericMine,
                                    mine = state.mine,
                                    menuPressedKey = state.menuPressedKey,
                                    navigationPressedKey = state.navigationPressedKey,
                                    onNavigate = shouldOpenCoinSettings(),
                                    title = "我的合同",
                                    jiebuUrl = state.jiebuUrl,
                                    userInfo = user,
                                    pressedKey = "title",
                                ),
                            )
                            // This entry is built the same way as the contract entry, with the
                            // same state fields and pressedKey "title". It differs only in passing
                            // shouldOpenTicket() as onNavigate and using smsCount with the unit 条
                            // as its raw subtitle.
                            MenuEntry(
                                isFirst = false,
                                icon = R.drawable.menu_xinxi,
                                title = "互动消息",
                                subTitle = "${smsCount}条",
                                hasMore = true,
                                click = menuOpenWebview(
                                    multiPane = state.multiPane.value,
                                    numericMine = state.numericMine,
                                    mine = state.mine,
                                    menuPressedKey = state.menuPressedKey,
                                    navigationPressedKey = state.navigationPressedKey,
                                    onNavigate = shouldOpenTicket(),
                                    title = "互动消息",
                                    jiebuUrl = state.jiebuUrl,
                                    userInfo = user,
                                    pressedKey = "title",
                                ),
                            )
                        }
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(0.5.dp)
                                .background(menuDivider)
                                .padding(horizontal = MenuDividerPadding),
                        )
                    }
                }
            }

            // This card is always drawn, whatever hideTrade is. It has three single-entry rows
            // split by UserMenuRowDivider. None of the rows is weighted, so the card is as tall as
            // its rows and dividers added together.
            UserMenuCard(
                15.dp,
                cardBackground,
            ) {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(MenuRowHeight)
                            .padding(horizontal = MenuRowEdgePadding),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The "Theone" page always receives firm 12533 as its only parameter.
                        MenuEntry(
                            isFirst = true,
                            icon = R.drawable.menu_phone,
                            title = "原酒宝",
                            hasMore = true,
                            click = menuOpenNative(
                                multiPane = state.multiPane.value,
                                numericMine = state.numericMine,
                                mine = state.mine,
                                menuPressedKey = state.menuPressedKey,
                                navigationPressedKey = state.navigationPressedKey,
                                onNavigate = onNavigate,
                                title = "原酒宝",
                                page = "Theone",
                                params = mapOf("firm" to 12533),
                            ),
                        )
                    }
                    // This divider takes the same MenuDividerPadding that the inline divider boxes
                    // in the other cards pass to their padding modifier.
                    UserMenuRowDivider(MenuDividerPadding)
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(MenuRowHeight)
                            .padding(horizontal = MenuRowEdgePadding),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The URL is plain string concatenation: GOPHONE_URL followed directly by
                        // "gophone?suid=...". So the base value has to end with the separator the
                        // path needs, because none is added here. This builder gets no onNavigate,
                        // unlike the webview and native builders.
                        MenuEntry(
                            isFirst = true,
                            icon = R.drawable.menu_book,
                            title = "示例智能电话公海版",
                            hasMore = true,
                            click = menuOpenUrl(
                                multiPane = state.multiPane.value,
                                numericMine = state.numericMine,
                                mine = state.mine,
                                menuPressedKey = state.menuPressedKey,
                                navigationPressedKey = state.navigationPressedKey,
                                title = "示例智能电话公海版",
                                url = BuildConfig.GOPHONE_URL + "gophone?suid=YOUR_SUID",
                            ),
                        )
                    }
                    UserMenuRowDivider(MenuDividerPadding)
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(MenuRowHeight)
                            .padding(horizontal = MenuRowEdgePadding),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The click here is the value that shouldOpenMoreServices() returns, not
                        // the result of a builder call. The help, settings, logout, account and
                        // finance entries below all pass that same call as their onNavigate.
                        MenuEntry(
                            isFirst = true,
                            icon = R.drawable.menu_more,
                            title = "更多服务",
                            hasMore = true,
                            click = shouldOpenMoreServices(),
                        )
                    }
                }
            }

            // This is the account card. Its first weighted row holds help, settings and about-us,
            // then comes an inline divider, and its second weighted row holds logout and account
            // deletion.
            UserMenuCard(
                15.dp,
                cardBackground,
            ) {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(MenuRowHeight)
                            .padding(horizontal = MenuRowEdgePadding)
                            .weight(1f),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The help center builder gets the same five state fields that the webview
                        // builders get, but no title, user or pressedKey.
                        MenuEntry(
                            isFirst = true,
                            icon = R.drawable.menu_helpCenter,
                            title = "帮助中心",
                            hasMore = true,
                            click = menuOpenHelpCenter(
                                multiPane = state.multiPane.value,
                                numericMine = state.numericMine,
                                mine = state.mine,
                                menuPressedKey = state.menuPressedKey,
                                navigationPressedKey = state.navigationPressedKey,
                                onNavigate = shouldOpenMoreServices(),
                            ),
                        )
                        // The settings builder takes a smaller set of arguments. menuPressedKey
                        // goes in as selectedTabKey, and numericMine and mine are not passed at
                        // all.
                        MenuEntry(
                            isFirst = false,
                            icon = R.drawable.menu_setting,
                            title = "设置",
                            hasMore = true,
                            click = menuOpenSetup(
                                multiPane = state.multiPane.value,
                                selectedTabKey = state.menuPressedKey,
                                navigationPressedKey = state.navigationPressedKey,
                                onNavigate = shouldOpenMoreServices(),
                            ),
                        )
                        // About-us uses exactly the same four arguments as settings; only the
                        // builder function differs.
                        MenuEntry(
                            isFirst = false,
                            icon = R.drawable.menu_aboutUs,
                            title = "关于我们",
                            hasMore = true,
                            click = menuOpenAboutUs(
                                multiPane = state.multiPane.value,
                                selectedTabKey = state.menuPressedKey,
                                navigationPressedKey = state.navigationPressedKey,
                                onNavigate = shouldOpenMoreServices(),
                            ),
                        )
                    }
                    // This divider sits between the two weighted rows. Because the column uses
                    // spacedBy(2.dp), there is a 2dp gap on each side of it.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(0.5.dp)
                            .background(menuDivider)
                            .padding(horizontal = MenuDividerPadding),
                    )
                    // This row has only two entries, so a weighted Spacer is added after them.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(MenuRowHeight)
                            .padding(horizontal = MenuRowEdgePadding)
                            .weight(1f),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The logout and account-deletion builders take the settings argument set
                        // plus `scope`.
                        MenuEntry(
                            isFirst = true,
                            icon = R.drawable.menu_tuichu,
                            title = "退出登录",
                            hasMore = true,
                            click = menuConfirmLogOut(
                                multiPane = state.multiPane.value,
                                selectedTabKey = state.menuPressedKey,
                                navigationPressedKey = state.navigationPressedKey,
                                onNavigate = shouldOpenMoreServices(),
                                scope = scope,
                            ),
                        )
                        MenuEntry(
                            isFirst = false,
                            icon = R.drawable.menu_helpCenter,
                            title = "注销账号",
                            hasMore = true,
                            click = menuAccountDelete(
                                multiPane = state.multiPane.value,
                                selectedTabKey = state.menuPressedKey,
                                navigationPressedKey = state.navigationPressedKey,
                                onNavigate = shouldOpenMoreServices(),
                                scope = scope,
                            ),
                        )
                        // The Spacer takes weight(1f) of the row's width after the two entries.
                        Spacer(Modifier.weight(1f))
                    }
                }
            }

            // This is the share card. It uses a literal 15.dp for the row padding and 45.dp for
            // the divider padding, where the other cards use MenuRowEdgePadding and
            // MenuDividerPadding.
            UserMenuCard(
                15.dp,
                cardBackground,
            ) {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(MenuRowHeight)
                            .padding(horizontal = 15.dp)
                            .weight(1f),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The share builder gets state.numericMine as controllerKey, state.mine as
                        // userInterfaceAvatar, plus shareController and scope. It gets no
                        // multiPane and no onNavigate, and the entry leaves hasMore unset.
                        MenuEntry(
                            isFirst = true,
                            icon = R.drawable.share,
                            title = "分享APP",
                            click = menuOpenAppShareChannels(
                                controllerKey = state.numericMine,
                                userInterfaceAvatar = state.mine,
                                controller = shareController,
                                scope = scope,
                            ),
                        )
                    }
                    // This line comes after the card's only row, so it is drawn at the bottom of
                    // the card rather than between rows.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(0.5.dp)
                            .background(menuDivider)
                            .padding(horizontal = 45.dp),
                    )
                }
            }

            // This is the finance card: four single-entry rows that all share the menu_yin icon.
            // Each one calls a different open*Finance builder with identical arguments.
            UserMenuCard(
                15.dp,
                cardBackground,
            ) {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(MenuRowHeight)
                            .padding(horizontal = MenuRowEdgePadding),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The finance builders receive state fields under different parameter
                        // names. numericMine goes in as userInterfaceAvatar, mine as userTransfer,
                        // menuPressedKey as userUri, and navigationPressedKey as
                        // navigationRefreshKey.
                        MenuEntry(
                            isFirst = true,
                            icon = R.drawable.menu_yin,
                            title = "银行卡融资",
                            hasMore = true,
                            click = openBankCardFinance(
                                multiPane = state.multiPane.value,
                                userInterfaceAvatar = state.numericMine,
                                userTransfer = state.mine,
                                userUri = state.menuPressedKey,
                                navigationRefreshKey = state.navigationPressedKey,
                                onNavigate = shouldOpenMoreServices(),
                                scope = scope,
                            ),
                        )
                    }
                    UserMenuRowDivider(MenuDividerPadding)
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(MenuRowHeight)
                            .padding(horizontal = MenuRowEdgePadding),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The arguments are the same as for the bank card entry; only
                        // openCarBuyFinance and the title change.
                        MenuEntry(
                            isFirst = true,
                            icon = R.drawable.menu_yin,
                            title = "车款购买",
                            hasMore = true,
                            click = openCarBuyFinance(
                                multiPane = state.multiPane.value,
                                userInterfaceAvatar = state.numericMine,
                                userTransfer = state.mine,
                                userUri = state.menuPressedKey,
                                navigationRefreshKey = state.navigationPressedKey,
                                onNavigate = shouldOpenMoreServices(),
                                scope = scope,
                            ),
                        )
                    }
                    UserMenuRowDivider(MenuDividerPadding)
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(MenuRowHeight)
                            .padding(horizontal = MenuRowEdgePadding),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The same argument mapping goes to openBuyBaskFinance under the title
                        // 车款回购.
                        MenuEntry(
                            isFirst = true,
                            icon = R.drawable.menu_yin,
                            title = "车款回购",
                            hasMore = true,
                            click = openBuyBaskFinance(
                                multiPane = state.multiPane.value,
                                userInterfaceAvatar = state.numericMine,
                                userTransfer = state.mine,
                                userUri = state.menuPressedKey,
                                navigationRefreshKey = state.navigationPressedKey,
                                onNavigate = shouldOpenMoreServices(),
                                scope = scope,
                            ),
                        )
                    }
                    UserMenuRowDivider(MenuDividerPadding)
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(MenuRowHeight)
                            .padding(horizontal = MenuRowEdgePadding),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // This is the last finance row, and it has no divider after it, so the
                        // card ends on the entry.
                        MenuEntry(
                            isFirst = true,
                            icon = R.drawable.menu_yin,
                            title = "车行垫资",
                            hasMore = true,
                            click = openCarShopFinance(
                                multiPane = state.multiPane.value,
                                userInterfaceAvatar = state.numericMine,
                                userTransfer = state.mine,
                                userUri = state.menuPressedKey,
                                navigationRefreshKey = state.navigationPressedKey,
                                onNavigate = shouldOpenMoreServices(),
                                scope = scope,
                            ),
                        )
                    }
                }
            }

}

/**
 * Unlike UserFunctionItem there is no id, so order-card clicks are reported by position in the
 * list.
 */
private data class UserOrderCardItem(
    val text: String,
    @DrawableRes val icon: Int
)

/**
 * The id field lets a tap be reported by identity instead of position, which is how FunctionMenu
 * reports rows through item.id.
 */
private data class UserFunctionItem(
    val id: String,
    val text: String,
    @DrawableRes val icon: Int
)

/**
 * OrderCard draws two rows with one column per item in each: a count over a small label on top,
 * and a tappable icon over a larger label below. Every column has weight(1f), so with four items
 * each column takes a quarter of the width. With no items, both rows are empty, but the card keeps
 * the height it gets from mobileRatioHeight.
 */
@Composable
private fun OrderCard(
    items: List<UserOrderCardItem>,
    counts: List<Int>,
    onItemClick: (Int) -> Unit,
    modifier: Modifier = Modifier
) {
    /**
     * The card's height comes from mobileRatioHeight(45f, 49f). Its two rows ask for (45f, 42f)
     * and (360f, 1f), and Arrangement.Center centres them vertically inside the card.
     */
    Column(
        modifier = modifier
            .fillMaxWidth()
            .mobileRatioHeight(45f, 49f)
            .background(Color.White),
        verticalArrangement = Arrangement.Center
    ) {
        // The count row has no click handling. Only the icon row below reports taps.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .mobileRatioHeight(45f, 42f),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Here is a worked case: four items with counts [3, 1] show 3, 1, 0 and 0. With counts
            // [5, 6, 7] and two items, they show 5 and 6.
            items.forEachIndexed { index, item ->
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight(),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Counts pair with items by index. A missing count shows 0, and counts past
                    // the end of items are never shown.
                    Text(
                        text = (counts.getOrNull(index) ?: 0).toString(),
                        color = UserColor,
                        fontSize = displayService.getFontSize(mobileFontSize(11f)).sp,
                        fontWeight = FontWeight.Bold,
                        lineHeight = displayService.getFontSize(mobileFontSize(11f)).sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    // The item's text appears twice: here in gray at size 12 under its count, and
                    // again in the icon row at size 14.
                    Text(
                        text = item.text,
                        modifier = Modifier.padding(top = 5.dp),
                        color = UserTextGray,
                        fontSize = displayService.getFontSize(12f).sp,
                        lineHeight = displayService.getFontSize(12f).sp
                    )
                }
            }
        }
        // Each column's clickable gets its own remembered MutableInteractionSource and a null
        // indication, so a tap calls onItemClick without drawing a ripple.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .mobileRatioHeight(360f, 1f)
        ) {
            // The index passed to onItemClick is the position in items. Callers must keep their
            // handling in the same order as the list.
            items.forEachIndexed { index, item ->
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .background(Color.White)
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null,
                            onClick = { onItemClick(index) }
                        ),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // The icon is fixed at 24dp and drawn with ContentScale.Fit, so the whole
                    // drawable is scaled to fit inside that box.
                    Image(
                        painter = painterResource(item.icon),
                        contentDescription = null,
                        modifier = Modifier.size(24.dp),
                        contentScale = ContentScale.Fit
                    )
                    Text(
                        text = item.text,
                        modifier = Modifier.padding(top = 4.dp),
                        color = UserColor,
                        fontSize = displayService.getFontSize(14f).sp,
                        lineHeight = displayService.getFontSize(14f).sp
                    )
                }
            }
        }
    }
}

/**
 * FunctionMenu passes the tapped entry's id to onMenuClick, so callers match on ids. That keeps
 * working if the order of FunctionMenuText changes, whereas OrderCard's position indexes would
 * not.
 */
@Composable
private fun FunctionMenu(menu: String, onMenuClick: (String) -> Unit, modifier: Modifier = Modifier) {
    // The top padding comes before background in the modifier chain, so the 15dp gap above the
    // menu stays outside the white fill.
    Column(
        modifier = modifier
            .padding(top = 15.dp)
            .fillMaxWidth()
            .background(Color.White)
    ) {
        // Rows come from FunctionMenuText and are drawn in its order, each 56dp high.
        FunctionMenuText.forEachIndexed { index, item ->
            val borderDp = if (index < FunctionMenuText.size - 1) 1.dp else 0.dp
            // For a list of four, borderDp comes out 1.dp for indexes 0, 1 and 2 and 0.dp for
            // index 3, because only the last index fails index < size - 1.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(56.dp)
                    .background(Color.White)
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick = { onMenuClick(item.id) }
                    ),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The 24dp lead space, the 20dp icon and the 8dp start padding on the text add up
                // to place every label 52dp from the row's left edge.
                Spacer(modifier = Modifier.width(24.dp))
                Image(
                    painter = painterResource(item.icon),
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    contentScale = ContentScale.Fit
                )
                // The font size and line height both use displayService.getFontSize(16f), so the
                // line adds no extra leading around the label.
                Text(
                    text = item.text,
                    modifier = Modifier.padding(start = 8.dp),
                    color = UserColor,
                    fontSize = displayService.getFontSize(16f).sp,
                    lineHeight = displayService.getFontSize(16f).sp
                )
            }

        }
    }
}

