package cn.valrorio.finance.pages.bookset.manage.manage

import androidx.annotation.StringRes
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.models.Bookset
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.finance.R

@Composable
fun BooksetManageScreen(
    state: BooksetManageScreenState,
    onAction: (BooksetManageAction) -> Unit,
    @StringRes throwBack: Int,
    @StringRes title: Int
) {
    val context = LocalContext.current
    // Switching to another bookset is reported back through this handler as an
    // Event.SwitchedBookset, rather than by opening a new activity.
    val backPressedActivity = LocalOnBackPressedActivity.current
    val coreScrollState = rememberCoreScrollState()
    // Keyed on the commanders instance, so a new instance cancels the running handler and starts
    // one on it, while recompositions with the same instance keep the current handler.
    LaunchedEffect(state.commanders) {
        state.commanders.handle { command ->
            when (command) {
                is LaunchBookset -> context.launchActivity(BooksetListActivityTransformer(ManageType.LAUNCH))
                is JumpManage -> context.launchActivity(NavigationActivityTransformer(command.bookset.id))
                is JumpSwitchedToDashboard -> backPressedActivity.invoke(
                    Event.SwitchedBookset(
                        command.bookset
                    )
                )
                // 去手机扫码添加管理者
                is TabBarData -> context.launchActivity(AddManagerByScanActivityTransformer())
                // 同意管理员授权
                is TabBarRefuse -> context.launchActivity(ReceiveAuthorizedActivityTransformer())
            }
        }
    }
    // The three dialogs below are later children of this Box, so they are drawn over the whole
    // column, including the top bar and the tab bar.
    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally) {
            ManageTitleTopBar(
                throwBack = throwBack,
                title = title,
                scrollState = coreScrollState
            )
            CoreScrollLayout(
                coreScrollState = coreScrollState,
                header = {
                    if (state.currentBookset != null) {
                        // The header is shown only while a current bookset exists. Its tap reuses
                        // the same non-null bookset for the navigation action.
                        BooksetHeader(
                            state.currentBookset,
                            state.tagType,
                            state.managerCount,
                            state.navigationPressed
                        ) {
                            // The action carries only the id, tag type and role type of the
                            // bookset, not the bookset object.
                            onAction.invoke(
                                BooksetManageAction.ToManageNav(
                                    state.currentBookset.id,
                                    state.currentBookset.tagEnumType,
                                    state.currentBookset.role.type
                                )
                            )
                        }
                    }
                },
                floating = {
                    if (state.currentBooksetManagerRole != BooksetRole.OTHERS) {
                        val middleItems = mutableListOf(TabItem.Bookset(), TabItem.Manage())
                            .apply {
                                if (state.relations.size > 1) {
                                    add(5, TabItem.Switch())
                                }
                                if (state.currentBooksetManagerRole == BooksetRole.ORIGINAL_HOLDER) {
                                    add(5, TabItem.AdminAuthorized())
                                }
                            }
                        CoreTabContent(
                            autoDismiss = false,
                            tabItems = TabItem.default(middleItems = middleItems.toTypedArray()),
                            handler = { item ->
                                when (item) {
                                    // 切换账本
                                    is TabItem.Switch -> onAction(BooksetManageAction.Switch)
                                    // 接受管理授权
                                    is TabItem.AdminAuthorized -> onAction(
                                        BooksetManageAction.AdminAuthorized
                                    )
                                }
                            }
                        )
                    }
                },
                matchedPairs = listOf(
                    MatchedPair(
                        ScrollRole.Panel,
                        ScrollRole.Panel,
                        ScrollLayoutModifierScope::pair
                    )
                ),
            ) {
                // A tap on a relation row opens role editing. The caller's own role goes with it,
                // so the handler can judge what changes are allowed.
                Content(state.relations) { role, name, headIcon, status ->
                    onAction(
                        BooksetManageAction.ToSetRole(
                            currentRole = state.currentBooksetManagerRole,
                            people = role,
                            peopleName = name,
                            peopleTag = status,
                            headIcon = headIcon
                        )
                    )
                }
                Items(records = state.currentApplicationDetails) {
                    // Taps on application records do nothing while there is no current bookset,
                    // because the choice needs a bookset to act on.
                    state.currentBookset?.let { bookset ->
                        onAction(BooksetManageAction.OperationChoice(bookset, it))
                    }
                }
            }
        }
        // Confirming a role throws IllegalArgumentException if the current bookset has become
        // null. The action sends both the member's present role and tag and the newly chosen ones,
        // so the handler can compare old with new.
        if (state.managerSingleMenu.isShow) {
            SingleMenu(
                role = state.managerSingleMenu.people,
                state = state.managerSingleMenu,
                chosen = { singleTag, enableStatus ->
                    onAction(
                        BooksetManageAction.ConfirmRole(
                            currentRole = state.currentBooksetManagerRole,
                            currentBooksetId = state.currentBookset?.id
                                ?: throw IllegalArgumentException("当前账本配置出现问题"),
                            userId = state.managerSingleMenu.people.userId,//被操作用户的userId
                            people = state.managerSingleMenu.singleTag,//被操作用户的角色权限
                            peopleTag = state.managerSingleMenu.singleTagIs,//被操作用户的角色类型
                            changedPeople = singleTag,//被修改后的类新
                            changedPeopleTag = enableStatus//被修改用户的账户类性
                        )
                    )
                },
                dismissRequest = {
                    onAction(BooksetManageAction.CloseManagerSingleSelected)
                }
            )
        }
        // The switcher gets the current bookset, which may be null, together with the sorted list.
        // Dismissing it and selecting in it are sent as separate actions.
        if (state.bookSetSwitcherMenu.isShow) {
            BookSwitcherMenu(
                currentBookset = state.currentBookset,
                bookSetSwitcherSingleMenu = state.bookSetSwitcherMenu,
                sortedBooksets = state.sortedBooksets,
                selectedChange = {
                    onAction(BooksetManageAction.SwitchBooksetSingleSelected(it))
                },
                dismissRequest = {
                    onAction(BooksetManageAction.CloseSwitchBooksetSingleSelected)
                }
            )
        }
        // Choosing a delete scope needs both a current bookset and state.question.record. A null
        // bookset throws IllegalArgumentException, and a null record throws NullPointerException
        // through the !! operator. Dismissing resets the question through ToReset.
        if (state.question.isShow) {
            DeleteQuestion(
                income = state.question.income,
                expense = state.question.expense,
                left = state.question.left,
                management = state.question.management,
                nonparticipation = state.question.nonparticipation,
                name = state.question.name,
                headIcon = state.question.headIcon,
                choice = { deleteAccountScope ->
                    onAction(
                        BooksetManageAction.DeleteManager(
                            currentRole = state.currentBooksetManagerRole,
                            currentBooksetId = state.currentBookset?.id ?: throw IllegalArgumentException("当前账本配置出现问题"),
                            record = state.question.record!!,
                            deleteAccountScope = deleteAccountScope
                        )
                    )
                },
                dismissRequest = {
                    onAction(BooksetManageAction.ToReset)
                }
            )
        }
    }
}

/**
 * isAdminVip receives state.tagType. When it is true, the card is 15dp taller (72.5 against 57.5),
 * has more bottom padding under the title row (15 against 10), and shows the member-count strip.
 */
@Composable
private fun BooksetHeader(
    bookset: Bookset,
    isAdminVip: Boolean,
    managerCount: Int,
    navigationPressed: Boolean,
    onClick: () -> Unit
) {
    // The source is remembered so the pressed state lasts across recompositions. It is also handed
    // to clickable, so that presses on the card drive the pressed value.
    val interactionSource = remember { MutableInteractionSource() }

    val pressed by interactionSource.collectIsPressedAsState()
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(color = colorResource(R.color.color_FFFFFF))
            .padding(start = 15.dp, end = 15.dp)
    ) {
        Column(
            modifier = Modifier
                .padding(top = 8.dp)
                .fillMaxWidth()
                .height(
                    height = if (isAdminVip) (72.5f).dp else (57.5f).dp
                )
                .clip(RoundedCornerShape(size = 4.dp))
                .background(
                    // Highlighted while pressed or while navigating away
                    color = if (pressed || navigationPressed) {
                        colorResource(R.color.color_pressed)
                    } else {
                        colorResource(
                            R.color.color_F0F0F0
                        )
                    }
                )
                .clickable(
                    interactionSource = interactionSource,
                    indication = null,
                    onClick = onClick
                ),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Row(
                modifier = Modifier
                    .padding(
                        top = 10.dp,
                        bottom = if (isAdminVip) 15.dp else 10.dp
                    ),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Image(
                    painter = painterResource(id = R.drawable.bookset),
                    contentDescription = null,
                    modifier = Modifier
                        .width(
                            width = (29f).dp
                        )
                        .height(
                            height = (18).dp
                        )
                )
                // A single line capped at 260dp, so a long bookset name ends in an ellipsis and
                // does not push the arrow icon out of the row.
                Text(
                    modifier = Modifier
                        .padding(
                            start = (7.5f).dp
                        )
                        .widthIn(max = (260).dp),
                    text = bookset.name,
                    color = colorResource(id = R.color.color_C40000),
                    fontSize = getDisplayService().getFontSize(19f).sp,
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                Image(
                    painter = painterResource(id = R.drawable.book_down),
                    contentDescription = null,
                    modifier = Modifier
                        .padding(
                            start = (7.5f).dp
                        )
                        .size(
                            size = 14.dp
                        )
                )
            }
            if (isAdminVip) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height((28f).dp),
                    contentAlignment = Alignment.Center
                ) {
                    // FillBounds stretches the background image to the full width and the 28dp
                    // height of the strip, whatever its own aspect ratio.
                    Image(
                        painter = painterResource(R.drawable.count_bg),
                        contentDescription = null,
                        contentScale = ContentScale.FillBounds,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height((28f).dp)
                    )
                    // fillMaxSize with wrapContentHeight centres the text vertically in the 28dp
                    // strip. With lineHeight equal to fontSize and font padding turned off, no
                    // extra space above or below the text shifts it off centre.
                    Text(
                        modifier = Modifier
                            .fillMaxSize()
                            .wrapContentHeight(Alignment.CenterVertically),
                        text = "已管理账本帐套总人数${managerCount}人",
                        color = colorResource(R.color.color_keyboard_confirm_text),
                        fontSize = getDisplayService().getFontSize(12f).sp,
                        lineHeight = getDisplayService().getFontSize(12f).sp,
                        textAlign = TextAlign.Center,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = TextStyle(
                            platformStyle = PlatformTextStyle(
                                includeFontPadding = false
                            )
                        )
                    )
                }
            }
        }
    }
}
