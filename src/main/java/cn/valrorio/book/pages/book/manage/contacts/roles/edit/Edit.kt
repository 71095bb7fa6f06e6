/*
 * Shows a book's custom roles and lets the user add, rename, delete and reorder them through the
 * bookRole endpoints. On entry it resolves a book id, fetches the roles, then applies any sort
 * result left as a sticky event. While composed it also listens for add, reload and sort events.
 * Dialog callbacks launch suspend submitters in the page's scope. Each submitter resolves the book
 * and user ids, posts on the IO dispatcher, and on code 200 writes the roles from the response
 * into both list states, then fires a sticky "contacts.init". Loosely typed responses are read
 * through coercion helpers that accept maps, JSON objects and JSON strings.
 */
package cn.valrorio.book.pages.book.manage.contacts.roles.edit

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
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
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.launch
import androidx.compose.runtime.MutableState
import cn.valrorio.common.services.bookService
import cn.valrorio.common.services.userService
import cn.valrorio.core.services.httpManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import cn.valrorio.common.services.getUserService
import cn.valrorio.core.services.getHttpManager
import kotlinx.coroutines.CoroutineScope
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import cn.valrorio.book.R as BookR
import cn.valrorio.common.services.displayService
import org.json.JSONArray
import org.json.JSONObject

/* 页面常量与路由 */
private const val ADD_ROLE_API = "bookRole/add"
private const val DELETE_ROLE_API = "bookRole/del"
private const val GET_ROLES_API = "bookRole/get"
private const val SORT_ROLE_API = "bookRole/sort"
private const val SORT_ROUTE = "pages/book/manage/contacts/roles/sort/sort"
private const val UPDATE_ROLE_API = "bookRole/upt"
private const val VIP_ROUTE = "pages/payment/vip/vip"

/* 自定义角色页面 */
@Composable
fun BookManageContactsRolesEditPage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> },
) {
    /* 资源与状态 */
    val logger = remember { Logger("BookManageContactsRolesEditPage") }
    // Tied to the composition, so coroutines launched from dialogs and event listeners are
    // cancelled when the page leaves it.
    val scope = rememberCoroutineScope()
    val scroll = rememberScrollState()

    val colorF0 = colorResource(id = R.color.color_F0F0F0)
    val colorFF = colorResource(id = R.color.color_FFFFFF)
    val colorDC = colorResource(id = R.color.color_DCDCDC)
    val color333 = colorResource(id = R.color.color_333333)
    val color272 = colorResource(id = R.color.color_272727)
    val color606 = colorResource(id = R.color.color_606060)
    val colorC40 = colorResource(id = R.color.color_C40000)

    // roles drives the rows. applyRoles writes the same rebuilt list into both this state and
    // sorts, so the two always change together.
    val roles = remember { mutableStateOf<List<EditCustomRole>>(emptyList()) }
    val sorts = remember { mutableStateOf<List<EditCustomRole>>(emptyList()) }
    // Zero means not yet resolved. ensureBookId fills it lazily and keeps trying while it stays
    // non-positive.
    val bookId = remember { mutableStateOf(0L) }
    // Holds the role being renamed. openModifyDialog sets it before showing the dialog, and
    // submitUpdateRole later reads its id from here.
    val customRole = remember { mutableStateOf(EditCustomRole()) }
    // Set only while a sort request is in flight. handleSortPayload drops any payload that arrives
    // while it is true.
    val working = remember { mutableStateOf(false) }

    /* 初始化 */
    LaunchedEffect(params) {
        val initial = buildInitialState(params)
        // Invalid means no positive book id came from the params or the book service. The page
        // toasts and leaves without fetching.
        if (!initial.valid) {
            Uni.showFailToast("页面参数错误")
            onBack()
            return@LaunchedEffect
        }
        bookId.value = initial.bookId
        // The sticky sort result is consumed only after this fetch, so the sort is applied to a
        // filled list rather than the empty initial one.
        fetchRoles(logger, bookId, roles, sorts)
        EventUtil.consumeSticky("roles.sort-item")?.let { payload ->
            handleSortPayload(logger, working, bookId, roles, sorts, payload)
        }
    }

    /* 事件监听 */
    DisposableEffect(Unit) {
        val addToken = EventUtil.on("onAddRoleSuccess") {
            scope.launch { fetchRoles(logger, bookId, roles, sorts) }
        }
        val reloadToken = EventUtil.on("roles.reload") {
            scope.launch { fetchRoles(logger, bookId, roles, sorts) }
        }
        // A live sort result takes the same path as the sticky one consumed at start-up. The
        // working flag keeps two payloads from posting at once.
        val sortToken = EventUtil.on("roles.sort-item") { payload ->
            scope.launch { handleSortPayload(logger, working, bookId, roles, sorts, payload) }
        }
        onDispose {
            EventUtil.off(addToken)
            EventUtil.off(reloadToken)
            EventUtil.off(sortToken)
        }
    }

    /* UI 结构 */
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(color = colorF0),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(color = colorF0),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The right action opens the sort page only when at least one role is loaded.
            NavBar(
                title = "自定义身份",
                rightText = "排序",
                rightTextColor = color333,
                rightTextFontSize = 16,
                onBackClick = onBack,
                onRightClick = { openSortPage(onNavigate, roles, bookId) },
            )

            // weight(1f) gives the scrolling list all the height left below the nav bar.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .background(color = colorF0)
                    .verticalScroll(scroll),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // The empty message shows before the first fetch finishes, and also after a
                // successful response that held no usable roles.
                if (roles.value.isEmpty()) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(220.dp),
                        contentAlignment = Alignment.TopCenter,
                    ) {
                        Text(
                            text = "暂无自定义身份",
                            color = color606,
                            fontSize = getDisplayService().getFontSize(14f).sp,
                            modifier = Modifier.padding(top = 150.dp),
                        )
                    }
                } else {
                    // Each row's callbacks capture their own item, so modify and delete act on the
                    // role shown in that row.
                    roles.value.forEach { item ->
                        RoleEditRow(
                            item,
                            colorDC,
                            colorFF,
                            color333,
                            color272,
                            colorC40,
                            onModify = { openModifyDialog(customRole, scope, logger, bookId, roles, sorts, item) },
                            onDelete = { openDeleteDialog(scope, logger, bookId, roles, sorts, item) },
                        )
                    }
                }

                // The footer is overlaid at the bottom of the outer Box, so this trailing space
                // lets the last rows scroll clear of it.
                Spacer(modifier = Modifier.height(120.dp))
            }
        }

        // Placed after the Column inside the Box, so it is drawn on top of the list rather than
        // taking layout space from it.
        RolesEditFooter(
            modifier = Modifier.align(Alignment.BottomCenter),
            colorFF,
            colorDC,
            colorC40,
            onClick = { openAddDialog(scope, logger, bookId, roles, sorts, onNavigate) },
        )
    }
}

internal fun emptyAction() {}

internal fun ignoreEntry(key: String, value: Map<String, Any?>) {}

internal fun currentRoles(state: MutableState<List<EditCustomRole>>): List<EditCustomRole> = state.value

internal fun currentRolesSnapshot(state: MutableState<List<EditCustomRole>>): List<EditCustomRole> = state.value

internal fun currentBookId(state: MutableState<Long>): Long = state.value

internal fun setBookId(state: MutableState<Long>, value: Long) {
  state.value = value
}

internal fun currentEditRole(state: MutableState<EditCustomRole>): EditCustomRole = state.value

internal fun currentFlag(state: MutableState<Boolean>): Boolean = state.value

internal fun setFlag(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

// Roles without a positive index get their 1-based list position.
private fun applyRoles(
  roles: MutableState<List<EditCustomRole>>,
  rolesCopy: MutableState<List<EditCustomRole>>,
  list: List<EditCustomRole>
) {
  // Each role is rebuilt as a new instance. For example, server rows [A index 3, B index 0] become
  // A keeping 3 and B taking 2.
  val rebased = list.mapIndexed { index, role ->
    val idx = if (role.index > 0) role.index else index + 1
    EditCustomRole(id = role.id, role = role.role, index = idx)
  }
  // Both states receive the same list instance.
  roles.setRoleListFirst(rebased)
  rolesCopy.setRoleListSecond(rebased)
}

/**
 * Reads data.roles from the response and drops rows whose trimmed name is blank. The fallback
 * index is the row's position in the raw array, counting dropped rows. So [{role:" "}, {role:"X"}]
 * gives X index 2. With no data.roles the result is empty, and callers then write that empty list.
 */
private fun responseRoles(map: Map<String, Any?>): List<EditCustomRole> {
  val data = map["data"].asMap()
  val roles = data?.get("roles").asMapList()
  return roles.mapIndexedNotNull { index, item ->
    val role = item["role"].asString().trim()
    if (role.isBlank()) null else EditCustomRole(
      id = item["id"].asLong(),
      role = role,
      index = item["index"].asInt(index + 1).takeIf { it > 0 } ?: (index + 1)
    )
  }
}

/**
 * The order is the cached state if positive, then bookService.getBookId(), then getBook()?.bookId,
 * then 0. The result is stored even when it is 0, so a later call tries again.
 */
private suspend fun ensureBookId(bookId: MutableState<Long>): Long {
  if (currentBookId(bookId) > 0) return currentBookId(bookId)
  val currentBookId = bookService.getBookId()
  val resolved = if (currentBookId > 0) currentBookId else bookService.getBook()?.bookId.orZero()
  setBookId(bookId, resolved)
  return resolved
}

/**
 * Both id checks run before showLoading, so the early returns need no hideLoading.
 */
private suspend fun fetchRoles(
  logger: Logger,
  bookId: MutableState<Long>,
  roles: MutableState<List<EditCustomRole>>,
  rolesCopy: MutableState<List<EditCustomRole>>
) {
  val resolvedBookId = ensureBookId(bookId)
  if (resolvedBookId <= 0) {
    Uni.showFailToast("账本信息异常，请返回重试")
    return
  }
  val userId = userService.getRuntimeUserId()
  if (userId <= 0) {
    Uni.showFailToast("用户信息异常，请重新登录")
    return
  }
  Uni.showLoading("加载中")
  try {
    // Only the post runs on IO. The state writes after it resume on the caller's dispatcher.
    val response = withContext(Dispatchers.IO) {
      httpManager.post<Map<String, Any?>>("bookRole/get", mapOf("userId" to userId, "bookId" to resolvedBookId))
    }
    // responseCode takes "code" and falls back to "status". Any other value, including a missing
    // one, shows the server message or the default.
    if (response.responseCode() == 200) {
      applyRoles(roles, rolesCopy, responseRoles(response))
    } else Uni.showFailToast(response.responseMsg("获取失败"))
  } catch (error: Exception) {
    logger.error("[BookManageContactsRolesEditPage] fetch roles failed", error.message ?: "")
    Uni.showFailToast("网络异常，请稍候再试")
  } finally {
    Uni.hideLoading()
  }
}

/**
 * Sticky, so a listener that subscribes after this fires still receives the value.
 */
private fun syncContactsInit() {
  EventUtil.fireSticky("contacts.init", true)
}

/**
 * 提交新增自定义身份：校验名称与账本/用户 id，请求接口后刷新身份列表；
 * 返回 500 时提示升级会员。
 */
suspend fun submitAddRole(
    logger: Logger,
    bookIdState: MutableState<Long>,
    loaded: MutableState<List<EditCustomRole>>,
    current: MutableState<List<EditCustomRole>>,
    navigate: (String, Map<String, Any>) -> Unit,
    roleName: String,
) {
    // Symbol and unassigned code points are stripped first. A name made only of emoji becomes
    // blank and is rejected here, even though the dialog already refused blank input.
    val name = sanitizeRoleText(roleName)
    if (name.isBlank()) {
        Uni.showToast("自定义身份名称不能为空")
        return
    }
    // The book id is resolved, and may be cached, before the user id is checked. Either one
    // non-positive aborts with a single shared message.
    val bid = ensureBookId(bookIdState)
    val uid = userService.getRuntimeUserId()
    if (bid <= 0L || uid <= 0L) {
        Uni.showFailToast("参数错误")
        return
    }
    Uni.showLoading("提交中")
    try {
        val map = withContext(Dispatchers.IO) {
            httpManager.post<Map<String, Any?>>(
                "bookRole/add",
                mapOf("userId" to uid, "bookId" to bid, "role" to name),
            )
        }
        // 200 applies the returned roles and notifies listeners. 500 opens an upgrade prompt, and
        // confirming navigates to the VIP page with up=1. Any other code shows a failure toast.
        when (map.responseCode()) {
            200 -> {
                Uni.showSuccessToast("新增成功")
                applyRoles(loaded, current, responseRoles(map))
                syncContactsInit()
                // The page's onAddRoleSuccess listener refetches the roles, the new one with them.
                EventUtil.fire("onAddRoleSuccess", name)
            }

            500 -> Uni.showModal(
                title = "提示",
                content = map.responseMsg("需升级会员后使用"),
                showCancel = true,
                cancelText = "取消",
                confirmText = "去升级",
            ) { result ->
                if (result.confirm) navigate("pages/payment/vip/vip", mapOf("up" to 1))
            }

            else -> Uni.showFailToast(map.responseMsg("新增失败"))
        }
    } catch (throwable: Exception) {
        logger.error("[BookManageContactsRolesEditPage] add role failed", throwable.message ?: "")
        Uni.showFailToast("网络异常，请稍候再试")
    } finally {
        Uni.hideLoading()
    }
}

/**
 * The role id comes from the editing state, not a parameter, so openModifyDialog must have set it
 * first. A non-positive id aborts before any request.
 */
private suspend fun submitUpdateRole(
    logger: Logger,
    bookIdState: MutableState<Long>,
    currentState: MutableState<EditCustomRole>,
    rolesState: MutableState<List<EditCustomRole>>,
    rolesAltState: MutableState<List<EditCustomRole>>,
    rawName: String,
) {
    val name = sanitizeRoleText(rawName)
    if (name.isBlank()) {
        Uni.showToast("自定义身份名称不能为空")
        return
    }

    val bookId = ensureBookId(bookIdState)
    val userId = getUserService().getRuntimeUserId()
    if (bookId <= 0L || userId <= 0L || currentEditRole(currentState).id <= 0L) {
        Uni.showFailToast("参数错误")
        return
    }

    Uni.showLoading("提交中")
    try {
        val resMap = withContext(Dispatchers.IO) {
            getHttpManager().post<Map<String, Any?>>("bookRole/upt", mapOf(
                "userId" to userId,
                "bookId" to bookId,
                "id" to currentEditRole(currentState).id,
                "role" to name,
            ))
        }
        if (resMap.responseCode() == 200) {
            Uni.showSuccessToast("修改成功")
            applyRoles(rolesState, rolesAltState, responseRoles(resMap))
            syncContactsInit()
        } else {
            Uni.showFailToast(resMap.responseMsg("修改失败"))
        }
    } catch (e: Exception) {
        logger.error("[BookManageContactsRolesEditPage] update role failed", e.message.orEmpty())
        Uni.showFailToast("网络异常，请稍候再试")
    } finally {
        Uni.hideLoading()
    }
}

/**
 * A non-positive role id returns silently with no message. A server rejection is shown in a
 * one-button modal rather than a toast, so its message stays on screen until dismissed.
 */
private suspend fun deleteRole(
    logger: Logger,
    bookIdState: MutableState<Long>,
    rolesState: MutableState<List<EditCustomRole>>,
    rolesAltState: MutableState<List<EditCustomRole>>,
    roleId: Long,
) {
    if (roleId <= 0L) return
    val bookId = ensureBookId(bookIdState)
    val userId = getUserService().getRuntimeUserId()
    if (bookId <= 0L || userId <= 0L) {
        Uni.showFailToast("参数错误")
        return
    }

    Uni.showLoading("删除中")
    try {
        val resMap = withContext(Dispatchers.IO) {
            getHttpManager().post<Map<String, Any?>>("bookRole/del", mapOf(
                "userId" to userId,
                "bookId" to bookId,
                "id" to roleId,
            ))
        }
        if (resMap.responseCode() == 200) {
            Uni.showSuccessToast("删除成功")
            applyRoles(rolesState, rolesAltState, responseRoles(resMap))
            syncContactsInit()
        } else {
            Uni.showModal(
                title = "提示",
                content = resMap.responseMsg("删除失败"),
                showCancel = false,
                confirmText = "确定",
            )
        }
    } catch (e: Exception) {
        logger.error("[BookManageContactsRolesEditPage] delete role failed", e.message.orEmpty())
        Uni.showFailToast("网络异常，请稍候再试")
    } finally {
        Uni.hideLoading()
    }
}

// Sends the order chosen on the sort page to the server and applies the roles it returns.
private suspend fun handleSortPayload(logger: Logger, loading: MutableState<Boolean>, bookIdState: MutableState<Long>, rolesState: MutableState<List<EditCustomRole>>, listState: MutableState<List<EditCustomRole>>, raw: Any?) {
    // The early return shows nothing. The flag is set only after validation passes, so the
    // validation returns never leave it stuck at true.
    if (currentFlag(loading)) return

    // Ends silently when the payload is not a map, its list is empty, or it has no valid moved
    // role under "data".
    val payload = parseSortPayload(raw) ?: return
    val moved = payload.data ?: return
    val bookId = ensureBookId(bookIdState)
    val userId = userService.getRuntimeUserId()

    if (bookId <= 0L || userId <= 0L) {
        Uni.showFailToast("参数错误")
        return
    }

    // Orders ascending by index. sortedWith is stable, so roles with equal indices keep their
    // payload order. For example, indices [2, 1, 2] become [1, 2, 2], with the two 2s in their
    // original order.
    val ordered = payload.list.sortedWith { left, right -> compareValues(left.index, right.index) }
    setFlag(loading, true)
    Uni.showLoading("请稍候...")

    try {
        val result = withContext(Dispatchers.IO) {
            httpManager.post<Map<String, Any?>>(
                "bookRole/sort", mapOf(
                    "userId" to userId,
                    "bookId" to bookId,
                    "id" to moved.id,
                    "frontId" to (payload.frontData?.id ?: 0L),
                    "list" to ordered.map { it.toRouteMap() },
                )
            )
        }
        val response = result
        if (response.responseCode() == 200) {
            Uni.showSuccessToast("排序成功")
            applyRoles(rolesState, listState, responseRoles(response))
            syncContactsInit()
        } else {
            Uni.showFailToast(response.responseMsg("排序失败"))
        }
    } catch (e: Exception) {
        logger.error("[BookManageContactsRolesEditPage] sort role failed", e.message.orEmpty())
        Uni.showFailToast("网络异常，请稍候再试")
    } finally {
        // Cleared in finally, so a failed or thrown request does not block later sort payloads.
        setFlag(loading, false)
        Uni.hideLoading()
    }
}

/**
 * The sort page gets the current book id and the loaded roles as route maps. The result comes back
 * through the "roles.sort-item" event.
 */
private fun openSortPage(switchTab: (String, Map<String, Any>) -> Unit, rolesState: MutableState<List<EditCustomRole>>, bookIdState: MutableState<Long>) {
    if (currentRoles(rolesState).isEmpty()) {
        Uni.showToast("暂无自定义身份")
        return
    }
    switchTab("pages/book/manage/contacts/roles/sort/sort", mapOf("bookId" to currentBookId(bookIdState), "roles" to currentRoles(rolesState).map { it.toRouteMap() }))
}

/**
 * maxLength caps input in the dialog at 5 characters. A cancel or a blank trimmed value stops
 * before any coroutine starts.
 */
private fun openAddDialog(scope: CoroutineScope, logger: Logger, bookIdState: MutableState<Long>, rolesState: MutableState<List<EditCustomRole>>, listState: MutableState<List<EditCustomRole>>, switchTab: (String, Map<String, Any>) -> Unit) {
    Uni.showModal(
        title = "新增自定义身份",
        content = "",
        showCancel = true,
        confirmText = "确定",
        cancelText = "取消",
        editable = true,
        placeholderText = "请输入",
        maxLength = 5,
        success = { result ->
            if (!result.confirm) return@showModal
            val value = result.content.trim()
            if (value.isBlank()) {
                Uni.showToast("请输入新增自定义身份")
                return@showModal
            }
            scope.launch {
                submitAddRole(logger, bookIdState, rolesState, listState, switchTab, value)
            }
        },
    )
}

private fun openModifyDialog(editingState: MutableState<EditCustomRole>, scope: CoroutineScope, logger: Logger, bookIdState: MutableState<Long>, rolesState: MutableState<List<EditCustomRole>>, listState: MutableState<List<EditCustomRole>>, role: EditCustomRole) {
    // Set before the dialog opens, so the confirm callback's submitUpdateRole reads this role's id
    // from editingState.
    editingState.setEditRole(role)
    Uni.showModal(
        title = "修改自定义身份",
        content = role.role,
        showCancel = true,
        confirmText = "确定",
        cancelText = "取消",
        editable = true,
        placeholderText = "请输入",
        maxLength = 5,
        success = { result ->
            if (!result.confirm) return@showModal
            val value = result.content.trim()
            if (value.isBlank()) {
                Uni.showToast("请输入修改自定义身份")
                return@showModal
            }
            scope.launch {
                submitUpdateRole(logger, bookIdState, editingState, rolesState, listState, value)
            }
        },
    )
}

/**
 * Only a confirm launches the delete. It passes role.id from the row captured when the dialog
 * opened.
 */
private fun openDeleteDialog(scope: CoroutineScope, logger: Logger, bookIdState: MutableState<Long>, rolesState: MutableState<List<EditCustomRole>>, listState: MutableState<List<EditCustomRole>>, role: EditCustomRole) {
    Uni.showModal(
        title = "提示",
        content = "确定删除“${role.role}”项目吗？",
        showCancel = true,
        confirmText = "确定",
        cancelText = "取消",
        success = { result ->
            if (!result.confirm) return@showModal
            scope.launch {
                deleteRole(logger, bookIdState, rolesState, listState, role.id)
            }
        },
    )
}

/**
 * A 52dp-high row: the name takes the remaining width on one ellipsized line, the two actions sit
 * at the end, and a hairline divider lies beneath. Font sizes pass through the display service's
 * scaling.
 */
@Composable
private fun RoleEditRow(
    item: EditCustomRole,
    lineColor: Color,
    cardBg: Color,
    textColor: Color,
    actionColor: Color,
    primaryColor: Color,
    onModify: () -> Unit,
    onDelete: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .height(52.dp)
            .background(cardBg),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 15.dp, end = 12.dp),
                text = item.role,
                color = textColor,
                fontSize = getDisplayService().getFontSize(14f).sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            Row(
                modifier = Modifier
                    .width(112.5.dp)
                    .height(50.dp)
                    .padding(end = 15.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    modifier = Modifier
                        .width(56.25.dp)
                        .clickable(onClick = onModify),
                    text = "修改",
                    color = actionColor,
                    fontSize = getDisplayService().getFontSize(15f).sp,
                    textAlign = TextAlign.Center,
                )
                Text(
                    modifier = Modifier
                        .width(56.25.dp)
                        .clickable(onClick = onDelete),
                    text = "删除",
                    color = primaryColor,
                    fontSize = getDisplayService().getFontSize(15f).sp,
                    textAlign = TextAlign.Center,
                )
            }
        }
        DividerLine(lineColor)
    }
}

/**
 * navigationBarsPadding lifts the button above the system navigation bar. Padding comes before
 * clip, so the 54dp row holds a 42dp pill inset 15dp at the sides. A 21dp radius is half of 42,
 * which gives fully round ends. Because clickable follows clip, only the pill area responds to
 * taps.
 */
@Composable
private fun RolesEditFooter(
    modifier: Modifier,
    cardBg: Color,
    lineColor: Color,
    primaryColor: Color,
    onClick: () -> Unit
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(cardBg)
            .navigationBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        DividerLine(color = lineColor)

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(54.dp)
                .padding(start = 15.dp, top = 6.dp, end = 15.dp, bottom = 6.dp)
                .clip(RoundedCornerShape(21.dp))
                .background(primaryColor)
                .clickable(onClick = onClick),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Image(
                painter = painterResource(id = BookR.drawable.add_item),
                contentDescription = null,
                modifier = Modifier
                    .padding(end = 7.5.dp)
                    .size(21.dp),
                colorFilter = ColorFilter.tint(Color.White)
            )
            Text(
                text = "新增自定义身份",
                color = Color.White,
                fontSize = displayService.getFontSize(18f).sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}

/**
 * A full-width 0.5dp line drawn as a filled Box.
 */
@Composable
private fun DividerLine(color: Color) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(0.5.dp)
            .background(color)
    )
}

// Resolves the book id from the route params first, then from the book service.
private fun buildInitialState(params: Map<String, Any?>): RolesEditInitialState {
    // Inside a nested "book" map, value("bookId", "id") prefers "id" whenever that key exists. So
    // {id: 7, bookId: 3} resolves to 7, and a present but unparsable "id" yields 0 and moves on to
    // the book service.
    val source = params.routeSource()
    val bookId = source["bookId"].asLong().takeIf { it > 0L }
        ?: source["book"].asMap()?.let { book -> book.value("bookId", "id").asLong() }.orZero().takeIf { it > 0L }
        ?: bookService.getBookId().takeIf { it > 0L }
        ?: bookService.getBook()?.bookId.orZero()
    return RolesEditInitialState(
        bookId,
        bookId > 0L
    )
}

/**
 * "data" is the moved role and "frontData" its neighbour. Either is null when toRole rejects it.
 * Only an empty list makes the whole payload null.
 */
private fun parseSortPayload(raw: Any?): RolesSortPayload? {
    val map = raw.asMap() ?: return null
    val rows = map["list"].toRoleList()
    if (rows.isEmpty()) return null
    return RolesSortPayload(
        rows,
        map["data"].toRole(),
        map["frontData"].toRole()
    )
}

/**
 * Accepts a List, a JSONArray, a JSON array string, a JSON object string with a nested "list", a
 * map with a "list" key, or a single role map. For example, the string {"list":[...]} fails as an
 * array, parses as an object and recurses into its list. Elements that toRole rejects are dropped.
 */
private fun Any?.toRoleList(): List<EditCustomRole> {
    val source = this
    if (source == null || source == JSONObject.NULL) return emptyList()
    if (source is List<*>) return source.mapNotNull { it.toRole() }
    if (source is JSONArray) return source.toListValue().mapNotNull { it.toRole() }
    if (source is String) {
        return runCatching { JSONArray(source).toListValue().mapNotNull { it.toRole() } }
            .getOrElse {
                source.asMap()?.let { nested -> nested["list"].toRoleList() }.orEmpty()
            }
    }
    val map = source.asMap()
    if (map != null && map.containsKey("list")) {
        return map["list"].toRoleList()
    }
    return map?.let { listOfNotNull(it.toRole()) } ?: emptyList()
}

/**
 * Requires a positive id and a non-blank trimmed name. A missing index becomes 0 here, unlike
 * responseRoles, which falls back to the row's position.
 */
private fun Any?.toRole(): EditCustomRole? {
    val map = asMap() ?: return null
    val id = map["id"].asLong()
    val role = map["role"].asString().trim()
    if (id <= 0L || role.isBlank()) return null
    return EditCustomRole(
        id,
        role,
        map["index"].asInt()
    )
}

/**
 * \p{So} covers other symbols such as emoji, and \p{Cn} covers unassigned code points. Trimming
 * happens after removal, so surrounding spaces left behind are also dropped.
 */
private fun sanitizeRoleText(value: String): String {
    return value.replace(Regex("[\\p{So}\\p{Cn}]"), "").trim()
}

/**
 * Route data may arrive wrapped under "param" or "data". It falls back to the params map itself
 * when neither key holds a map.
 */
private fun Map<String, Any?>.routeSource(): Map<String, Any?> {
    return this["param"].asMap() ?: this["data"].asMap() ?: this
}

/**
 * "code" wins when it can be read as an Int. Otherwise "status" is used, and 0 if neither key is
 * present.
 */
private fun Map<String, Any?>.responseCode(): Int {
    return this["code"].asInt(this["status"].asInt())
}

/**
 * The order is "msg", then "message", then the default. A blank message from the server is also
 * replaced by the default.
 */
private fun Map<String, Any?>.responseMsg(defaultValue: String): String {
    return this["msg"].asString(this["message"].asString(defaultValue)).ifBlank { defaultValue }
}

/**
 * The alias wins whenever its key exists, even when its value is null.
 */
private fun Map<String, Any?>.value(primary: String, alias: String? = null): Any? {
    return if (alias != null && containsKey(alias)) this[alias] else this[primary]
}

private fun Long?.orZero(): Long = this ?: 0L

/**
 * Keys are stringified with toString. A JSONObject or a JSON object string is converted to a
 * nested plain map. Every other type, and an unparsable string, gives null.
 */
private fun Any?.asMap(): Map<String, Any?>? {
    if (this == null || this == JSONObject.NULL) return null
    return when (this) {
        is Map<*, *> -> linkedMapOf<String, Any?>().apply {
            for ((key, value) in this@asMap) {
                put(key.toString(), value)
            }
        }

        is JSONObject -> toMap()
        is String -> runCatching { JSONObject(this).toMap() }.getOrNull()
        else -> null
    }
}

/**
 * Elements that are not maps are dropped. A lone JSONObject becomes a one-element list.
 */
private fun Any?.asMapList(): List<Map<String, Any?>> {
    return when (this) {
        is List<*> -> this.mapNotNull { it.asMap() }
        is JSONArray -> this.toListValue().mapNotNull { it.asMap() }
        is JSONObject -> listOf(this.toMap())
        // A string is parsed as an array first, then as a single object.
        is String -> runCatching { JSONArray(this).toListValue().mapNotNull { it.asMap() } }
            .getOrElse { runCatching { listOf(JSONObject(this).toMap()) }.getOrElse { emptyList() } }
        else -> emptyList()
    }
}

/**
 * Only strings, numbers and booleans produce text. Maps, lists and other objects fall back to the
 * default rather than calling toString.
 */
private fun Any?.asString(defaultValue: String = ""): String {
    return when (this) {
        null, JSONObject.NULL -> defaultValue
        is String -> this
        is Number, is Boolean -> this.toString()
        else -> defaultValue
    }
}

/**
 * Strings are trimmed, then parsed as a whole number, then as a decimal truncated toward zero. So
 * " 12.9 " gives 12 and "abc" gives the default. A true boolean gives 1.
 */
private fun Any?.asLong(defaultValue: Long = 0L): Long {
    return when (this) {
        null, JSONObject.NULL -> defaultValue
        is Number -> toLong()
        is String -> this.trim().toLongOrNull() ?: this.trim().toDoubleOrNull()?.toLong() ?: defaultValue
        is Boolean -> if (this) 1L else 0L
        else -> defaultValue
    }
}

/**
 * Follows the same rules as asLong. For example, "3.7" gives 3, and a missing value gives the
 * supplied default.
 */
private fun Any?.asInt(defaultValue: Int = 0): Int {
    return when (this) {
        null, JSONObject.NULL -> defaultValue
        is Number -> toInt()
        is String -> this.trim().toIntOrNull() ?: this.trim().toDoubleOrNull()?.toInt() ?: defaultValue
        is Boolean -> if (this) 1 else 0
        else -> defaultValue
    }
}

/**
 * Keys keep the JSONObject's iteration order in a linked map. Nested objects and arrays are
 * converted recursively, and JSONObject.NULL becomes Kotlin null.
 */
private fun JSONObject.toMap(): Map<String, Any?> {
    val result = linkedMapOf<String, Any?>()
    val keys = keys()
    while (keys.hasNext()) {
        val key = keys.next()
        result[key] = opt(key).toJsonValue()
    }
    return result
}

/**
 * Elements are read by position, and each one is converted the same way as object values.
 */
private fun JSONArray.toListValue(): List<Any?> {
    val result = mutableListOf<Any?>()
    for (index in 0 until length()) {
        result.add(opt(index).toJsonValue())
    }
    return result
}

/**
 * Passes strings, numbers and booleans through unchanged, so the as* helpers above can coerce
 * them.
 */
private fun Any?.toJsonValue(): Any? {
    return when (this) {
        null, JSONObject.NULL -> null
        is JSONObject -> toMap()
        is JSONArray -> toListValue()
        else -> this
    }
}

private fun MutableState<List<EditCustomRole>>.setRoleListFirst(list: List<EditCustomRole>) {
    value = list
}

private fun MutableState<List<EditCustomRole>>.setRoleListSecond(list: List<EditCustomRole>) {
    value = list
}

private fun MutableState<EditCustomRole>.setEditRole(role: EditCustomRole) {
    value = role
}

private fun Throwable.rethrow(): Nothing = throw this
