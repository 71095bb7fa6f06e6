package cn.valrorio.book.pages.book.manage.create

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.colorResource
import cn.valrorio.book.R
import cn.valrorio.common.components.customKeyboardPan
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.rememberHasUnsavedChanges
import cn.valrorio.common.models.Book
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger

/**
 * 账本新建页面路由状态。
 */
private data class CreatePageRouteState(
    val rawMode: String?,
    val mode: CreatePageMode,
    val valid: Boolean
) {
    fun isOverview(): Boolean {
        return mode == CreatePageMode.Overview
    }
}

/**
 * 账本名称输入框渲染状态。
 */
private data class CreateBookNameInputState(
    val hasFocus: Boolean,
    val showActiveHint: Boolean
)

/**
 * 新建账本页面入口。
 */
@Composable
fun BookManageCreatePage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> }
) {
    val logger = remember { Logger("BookManageCreatePage") }
    val scope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current
    val bookNameFocusRequester = remember { FocusRequester() }

    // 状态对象本身需要传给提交、加载等辅助函数，供其读写
    val routeStateHolder = remember(params) { mutableStateOf(params.toCreatePageRouteState()) }
    var routeState by routeStateHolder
    val bookNameState = remember { mutableStateOf("") }
    var bookName by bookNameState
    val selectedBookIdsState = remember { mutableStateOf<List<Long>>(emptyList()) }
    val selectedBookIds by selectedBookIdsState
    val overviewBooksState = remember { mutableStateOf<List<Book>>(emptyList()) }
    val limitToastShownState = remember { mutableStateOf(false) }
    val isSubmittingState = remember { mutableStateOf(false) }
    val isSubmitting by isSubmittingState
    val nameInputEnabledState = remember { mutableStateOf(false) }
    var nameInputEnabled by nameInputEnabledState
    // The request id is read from the route map under the key "__routeAutoFocusRequestId" and
    // drives the auto-focus effect below.
    val routeAutoFocusRequestId = params["__routeAutoFocusRequestId"].asLong()

    val colorBg = colorResource(R.color.color_F0F0F0)
    val colorWhite = colorResource(R.color.color_FFFFFF)
    val colorText = colorResource(R.color.color_000000)
    val colorGray = colorResource(R.color.color_333333)
    val colorHint = colorResource(R.color.color_A9A9A9)
    val colorDivider = colorResource(R.color.color_DCDCDC)
    val colorRed = colorResource(R.color.color_C40000)

    // This reruns whenever params change. It reparses the route, so the title, list and submit all
    // follow the latest mode.
    LaunchedEffect(params) {
        // Name input starts disabled for each new route. Only the auto-focus effect, which
        // receives this same state holder, turns it back on.
        nameInputEnabled = false
        routeState = params.toCreatePageRouteState()
        // An invalid route shows a toast and leaves the page. Returning here means the book list
        // is never loaded for a route that cannot be used.
        if (!routeState.valid) {
            Uni.showFailToast("页面参数错误")
            onBack()
            return@LaunchedEffect
        }

        // Books are loaded into the holder that the overview list renders from.
        loadBooks(overviewBooksState)
    }

    // Keyed on the auto-focus request id. A route carrying a new id reruns focusing even if the
    // page stays composed.
    DisposableEffect(routeAutoFocusRequestId) {
        autoFocusEffect(
            routeAutoFocusRequestId = routeAutoFocusRequestId,
            scope = scope,
            keyboardController = keyboardController,
            nameInputEnabled = nameInputEnabledState,
            requester = bookNameFocusRequester,
            disposableEffectScope = this
        )
    }
    // Keyed on Unit, so it is set up once and released only when the page leaves composition.
    DisposableEffect(Unit) {
        releaseFocusEffect(disposableEffectScope = this)
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .customKeyboardPan()
            .background(color = colorBg)
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(color = colorBg),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            NavBar(
                title = if (routeState.isOverview()) "新建总览账本" else "新建账本",
                onBack = { onBackPressed(onBack, keyboardController, focusManager) },
                hasUnsavedChanges = rememberHasUnsavedChanges(
                    listOf(bookName, selectedBookIds.distinct().sorted()),
                    false,
                    routeState
                ),
                onSubmit = {
                    submitCreate(
                        scope = scope,
                        keyboardController = keyboardController,
                        focusManager = focusManager,
                        isSubmitting = isSubmittingState,
                        bookName = bookNameState,
                        routeState = routeStateHolder,
                        logger = logger,
                        onNavigate = onNavigate,
                        selectedBookIds = selectedBookIdsState
                    )
                }
            )

            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .background(color = colorBg),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                BookNameRow(
                    bookName = bookName,
                    bookNameFocusRequester = bookNameFocusRequester,
                    nameInputEnabled = nameInputEnabled,
                    colorWhite = colorWhite,
                    colorGray = colorGray,
                    colorText = colorText,
                    colorHint = colorHint,
                    colorRed = colorRed,
                    onNameChange = {
                        onBookNameChange(
                            bookName = bookNameState,
                            limitToastShown = limitToastShownState,
                            value = it
                        )
                    }
                )

                // Only overview mode shows the book list to pick from. The plain mode fills the
                // space with a spacer, so the bottom bar stays at the bottom.
                if (routeState.isOverview()) {
                    LazyColumn(
                        modifier = Modifier
                            .fillMaxWidth()
                            .weight(1f)
                            .background(color = colorBg)
                    ) {
                        bookListContent(
                            colorWhite = colorWhite,
                            colorText = colorText,
                            colorHint = colorHint,
                            colorDivider = colorDivider,
                            colorRed = colorRed,
                            colorBg = colorBg,
                            books = overviewBooksState,
                            keyboardController = keyboardController,
                            focusManager = focusManager,
                            selectedBookIds = selectedBookIdsState,
                            lazyListScope = this
                        )
                    }
                } else {
                    Spacer(modifier = Modifier.weight(1f))
                }
            }

            // A name of only whitespace counts as empty and keeps submit disabled. Submitting is
            // also blocked while a request is in flight.
            val canSubmit = bookName.trim().isNotEmpty() && !isSubmitting
            BottomCreateBar(
                canSubmit = canSubmit,
                colorWhite = colorWhite,
                colorRed = colorRed,
                colorHint = colorHint,
                onClick = {
                    submitCreate(
                        scope = scope,
                        keyboardController = keyboardController,
                        focusManager = focusManager,
                        isSubmitting = isSubmittingState,
                        bookName = bookNameState,
                        routeState = routeStateHolder,
                        logger = logger,
                        onNavigate = onNavigate,
                        selectedBookIds = selectedBookIdsState
                    )
                }
            )
        }
    }
}

/**
 * 解析新建账本页路由状态。
 */
private fun Map<String, Any>.toCreatePageRouteState(): CreatePageRouteState {
    // Both "mode" and "createMode" are accepted as the key for the page mode.
    val rawMode = asString(listOf("mode", "createMode"))
    val mode = resolveCreatePageMode(rawMode)
    // The route counts as valid only when resolveCreatePageMode yields a mode. An invalid result
    // makes the page exit on launch.
    return CreatePageRouteState(
        rawMode = rawMode,
        mode = mode,
        valid = mode != null
    )
}

/**
 * 账本名称最大长度。
 */
private const val BOOK_NAME_MAX_LENGTH = 12
/**
 * 新建账本接口路径。
 */
private const val CREATE_BOOK_API = "accountBook/create/v2"
/**
 * 主面板路由。
 */
private const val MAIN_PAGE_ROUTE = "pages/MainPage"
/**
 * 会员页面路由。
 */
private const val VIP_ROUTE = "pages/payment/vip/vip"
