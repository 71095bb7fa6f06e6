package cn.valrorio.user.pages.user.uinfo.uinfo

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import cn.valrorio.common.components.Icon
import cn.valrorio.common.services.authService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.user.R
import cn.valrorio.user.pages.user.UserCardBackgroundColor
import cn.valrorio.user.pages.user.UserListRow
import cn.valrorio.user.pages.user.UserPrimaryButton
import cn.valrorio.user.pages.user.UserPrimaryColor
import cn.valrorio.user.pages.user.UserSection
import cn.valrorio.user.pages.user.UserSimpleScaffold
import cn.valrorio.user.pages.user.UserTextMutedColor
import cn.valrorio.user.pages.user.about.resolveVersionName
import cn.valrorio.user.pages.user.asBooleanValue
import cn.valrorio.user.pages.user.asLongValue
import cn.valrorio.user.pages.user.uinfo.logout.delete.logoutAccount as logoutAndReopenLogin

import coil.compose.AsyncImage

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private const val PORTRAIT_ROUTE = "pages/user/uinfo/portrait/portrait"
private const val PHONE_ROUTE = "pages/user/uinfo/phone/phone"
private const val LOGOUT_ROUTE = "pages/user/uinfo/logout/logout/logout"
private const val SCROLL_KEY = "pages/user/uinfo/uinfo/uinfo"
private const val ROUTE_TRANSITION_FINISHED = "main.routeTransition.finished"
private const val USER_INFO_UPDATED = "user.info.updated"

/**
 * The user settings pages that the router draws and that no other page opens, each shown under its page's own title
 * (the pieces name only the tabbar one, by its tip).
 */
private val SETTING_ROUTES = listOf(
    "界面与显示" to "pages/user/setting/display/display",
    "设置我接收的通知" to "pages/user/setting/msg/msg",
    "设置个性音效" to "pages/user/setting/audio/audio",
    "设置安全登录方式" to "pages/user/setting/safety/safety",
)
private const val TABBAR_TITLE = "自定义首页"
private const val TABBAR_ROUTE = "pages/user/setting/tabbar/tabbar"
private const val ABOUT_TITLE = "关于"
private const val ABOUT_ROUTE = "pages/user/about/about"

/**
 * 用户中心 - 个人信息与设置页（用户首页的头像行和“设置”、账本抽屉、账本/店铺成员详情打开它）。
 *
 * 1. 头像、昵称、登录手机号、同行联系电话：头像和手机号打开各自页面，昵称在输入框里改，经用户服务保存
 * 2. 设置各页、关于（带版本号）；“自定义首页”在用户看过之前带红点
 * 3. 注销账号、退出登录
 *
 * `onlyInfo` 为 true 时（成员详情页查看自己）只显示第 1 部分。
 */
@Composable
fun UcenterUinfoPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val state = remember(params) { UinfoPageState(asBooleanValue(params["onlyInfo"]), userService.getUser()) }
    val scrollState = rememberScrollState(UinfoScrollPositionCache.read(SCROLL_KEY))

    LaunchedEffect(state) {
        state.version = resolveVersionName(context.packageManager, context.packageName)
        state.hidePoint = readTabbarTip(tabbarTipKey())
    }

    // The auth service pushes its routes (the login's) through this page while it is shown; a row's pressed state
    // stays until the page it opened has come up.
    DisposableEffect(state, onNavigate) {
        authService.bindNavigator(onNavigate)
        val routeTransitionSubscription = EventUtil.on(ROUTE_TRANSITION_FINISHED) { payload ->
            val requestId = (payload as? Map<*, *>)?.get("__routeTransitionRequestId").asLongValue()
            if (requestId != 0L && requestId == state.navigationTransitionRequestId) {
                state.navigationPressedKey = ""
                state.navigationTransitionRequestId = 0L
            }
        }
        UinfoRouteDisposable(routeTransitionSubscription)
    }

    // The portrait and phone pages report their changes by this event; the page shows the user service's user again.
    DisposableEffect(state) {
        val userInfoSubscription = EventUtil.on(USER_INFO_UPDATED) {
            state.user = userService.getUser()
        }
        onDispose {
            EventUtil.off(USER_INFO_UPDATED, userInfoSubscription)
            UinfoScrollPositionCache.write(SCROLL_KEY, scrollState.value)
        }
    }

    val user = state.user
    UserSimpleScaffold(
        title = if (state.onlyInfo) "个人信息" else "设置",
        onBack = onBack,
        navBackgroundColor = UserCardBackgroundColor,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .verticalScroll(scrollState)
                .padding(bottom = 30.dp),
        ) {
            UserSection {
                UinfoRow(state, "头像", trailing = {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Placeholder, error and fallback (a blank address) all show the local portrait.
                        AsyncImage(
                            model = user.portraitUrl.trim().ifBlank { null },
                            contentDescription = null,
                            modifier = Modifier
                                .size(40.dp)
                                .clip(CircleShape),
                            placeholder = painterResource(R.drawable.portrait),
                            error = painterResource(R.drawable.portrait),
                            fallback = painterResource(R.drawable.portrait),
                            contentScale = ContentScale.Crop,
                        )
                        RowArrow()
                    }
                }) {
                    navigateRow(scope, state, onNavigate, "头像", PORTRAIT_ROUTE)
                }
                UinfoRow(state, "昵称", value = user.nickname) {
                    editNickname(scope, state)
                }
                UinfoRow(state, "登录手机号", value = user.phone) {
                    navigateRow(scope, state, onNavigate, "登录手机号", PHONE_ROUTE, mapOf("mode" to "bind"))
                }
                // As the phone page shows it: the login phone while no contact phone is set.
                UinfoRow(state, "同行联系电话", value = user.contactPhone.ifBlank { user.phone }, showDivider = false) {
                    navigateRow(scope, state, onNavigate, "同行联系电话", PHONE_ROUTE, mapOf("mode" to "contact"))
                }
            }

            if (!state.onlyInfo) {
                UserSection(top = 10.dp) {
                    SETTING_ROUTES.forEach { (title, route) ->
                        UinfoRow(state, title) {
                            navigateRow(scope, state, onNavigate, title, route)
                        }
                    }
                    UinfoRow(state, TABBAR_TITLE, trailing = {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            if (!state.hidePoint) {
                                Box(
                                    modifier = Modifier
                                        .size(8.dp)
                                        .clip(CircleShape)
                                        .background(UserPrimaryColor),
                                )
                            }
                            RowArrow()
                        }
                    }) {
                        // The tip is marked seen once the user opens the tabbar page.
                        scope.launch {
                            markTabbarTip()
                            state.hidePoint = true
                        }
                        navigateRow(scope, state, onNavigate, TABBAR_TITLE, TABBAR_ROUTE)
                    }
                    UinfoRow(state, ABOUT_TITLE, value = "v${state.version}", showDivider = false) {
                        navigateRow(scope, state, onNavigate, ABOUT_TITLE, ABOUT_ROUTE)
                    }
                }

                UserSection(top = 10.dp) {
                    UinfoRow(state, "注销账号", showDivider = false) {
                        navigateRow(scope, state, onNavigate, "注销账号", LOGOUT_ROUTE)
                    }
                }

                UserPrimaryButton(
                    text = "退出登录",
                    modifier = Modifier.padding(start = 15.dp, top = 30.dp, end = 15.dp),
                ) {
                    scope.launch { logoutAction(onNavigate) }
                }
            }
        }
    }
}

/**
 * A row of the page: pressed from the first touch (trackImmediatePress) and while the page it opened is coming up.
 */
@Composable
private fun UinfoRow(
    state: UinfoPageState,
    title: String,
    value: String = "",
    showDivider: Boolean = true,
    trailing: (@Composable () -> Unit)? = null,
    onClick: () -> Unit,
) {
    val immediatePressed = remember { mutableStateOf(false) }
    val pressed = immediatePressed.value || state.navigationPressedKey == title
    UserListRow(
        title = title,
        modifier = Modifier.pointerInput(Unit) {
            awaitEachGesture { trackImmediatePress(immediatePressed) }
        },
        value = value,
        showDivider = showDivider,
        backgroundColor = if (pressed) colorResource(R.color.color_pressed) else UserCardBackgroundColor,
        trailing = trailing,
        onClick = onClick,
    )
}

@Composable
private fun RowArrow() {
    Icon(
        symbol = "\uEAC3",
        iconSize = 14f,
        iconColor = UserTextMutedColor,
        modifier = Modifier.padding(start = 8.dp),
    )
}

/**
 * Opens a route as the user home's menu does: the row is marked pressed, two frames pass, and the route gets the
 * request id that its transition-finished event hands back. Taps while one is pending are dropped.
 */
private fun navigateRow(
    scope: CoroutineScope,
    state: UinfoPageState,
    onNavigate: (String, Map<String, Any?>) -> Unit,
    key: String,
    route: String,
    params: Map<String, Any?> = emptyMap(),
) {
    if (state.navigationTransitionRequestId != 0L) return
    val requestId = System.nanoTime()
    state.navigationPressedKey = key
    state.navigationTransitionRequestId = requestId
    scope.launch {
        withFrameNanos { }
        withFrameNanos { }
        if (state.navigationTransitionRequestId != requestId) return@launch
        onNavigate(route, params + mapOf("__routeTransitionRequestId" to requestId))
    }
}

private fun editNickname(scope: CoroutineScope, state: UinfoPageState) {
    Uni.showModal(
        title = "修改昵称",
        content = state.user.nickname,
        editable = true,
        placeholderText = "请输入昵称",
    ) { result ->
        val nextNickname = result.content.trim()
        // Where the pieces are silent: a blank or unchanged name sends nothing.
        if (!result.confirm || nextNickname.isEmpty() || nextNickname == state.user.nickname) return@showModal
        scope.launch {
            Uni.showLoading("请稍后")
            val next = withContext(Dispatchers.IO) { nextUserNickname(nextNickname) }
            Uni.hideLoading()
            if (next == null) {
                Uni.showFailToast("修改失败")
                return@launch
            }
            state.user = next
            // As the portrait and phone pages report theirs: the user home reads the nickname from it.
            EventUtil.fireSticky(
                USER_INFO_UPDATED,
                mapOf(
                    "source" to "nickname",
                    "nickname" to next.nickname,
                    "portraitUrl" to next.portraitUrl,
                    "phone" to next.phone,
                    "contactPhone" to next.contactPhone,
                    "token" to System.currentTimeMillis(),
                ),
            )
            Uni.showSuccessToast("修改成功")
        }
    }
}

/**
 * The key that markTabbarTip writes for the signed-in user.
 */
private fun tabbarTipKey(): String {
    val userId = userService.getUser().userId
    return "TabbarTip-${if (userId > 0L) userId else 0L}"
}

/**
 * LogoutAction's sign-out: the one the delete page runs once the account is gone (loading, the auth service's
 * logout, then the login page); the auth service pushes its routes through onNavigate meanwhile.
 */
internal suspend fun logoutAccount(onNavigate: (String, Map<String, Any?>) -> Unit) {
    authService.bindNavigator(onNavigate)
    coroutineScope { logoutAndReopenLogin(this) }
}
