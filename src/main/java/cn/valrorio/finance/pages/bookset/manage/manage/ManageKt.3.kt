package cn.valrorio.finance.pages.bookset.manage.manage

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.models.Bookset
import cn.valrorio.common.services.bookManagerService
import cn.valrorio.common.services.booksetManagerService
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.database.dbManager
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 初始化数据 */
suspend fun initData(
    booksetState: MutableState<Bookset>,
    userId: Long,
    logger: Logger
) {
    syncViewBookset(booksetState)
    getMembers(userId, logger, booksetState)
    getLinkbook(userId, logger, booksetState)
}

/**
 * 应用当前用户名下的 bookset 列表。
 * 选中项不存在时依次选择当前账套或第一个。
 */
private fun applyBooksetList(
    bsIdState: MutableLongState,
    pwdState: MutableState<String>,
    pwdFlagState: MutableState<Boolean>,
    pwdHintState: MutableState<String>,
    booksetState: MutableState<Bookset>,
    booksets: List<Bookset>,
    keepBsId: Long
) {
    // Picks the bookset to select: keepBsId if it is in the list, else the service's current id if
    // it is in the list, else the first entry; 0 only when the list is empty. Example: keepBsId 5,
    // current 7, list [3, 7] gives 7.
    val preferredBsId = when {
        keepBsId > 0L && booksets.any { it.bsId == keepBsId } -> keepBsId
        booksetManagerService.getCurrentBsId() > 0L &&
            booksets.any { it.bsId == booksetManagerService.getCurrentBsId() } ->
            booksetManagerService.getCurrentBsId()

        else -> booksets.firstOrNull()?.bsId ?: 0L
    }
    // The list is loaded before selectBookset runs, so the chosen id is always one of the loaded
    // booksets.
    booksetManagerService.initializeBooksetsFromModels(
        booksets = booksets,
        selectedBsId = preferredBsId
    )
    if (preferredBsId > 0L) {
        booksetManagerService.selectBookset(preferredBsId)
    } else {
        // With no bookset to select, the books are re-initialized from the service's own books and
        // lastBooksetId is stored as 0.
        bookManagerService.initializeBooksFromModels(
            books = bookManagerService.books,
            selectedBookId = bookManagerService.getCurrentBookId(),
            blacklistConfig = false
        )
        StorageUtil.getInstance().put("lastBooksetId", 0)
    }
    syncSelectionPwdState(
        bsIdState = bsIdState,
        pwdState = pwdState,
        pwdFlagState = pwdFlagState,
        pwdHintState = pwdHintState,
        bsId = preferredBsId
    )
    syncViewBookset(booksetState)
}

/**
 * 为当前用户创建一个默认 bookset。
 */
suspend fun createDefaultBookset(
    userId: Long,
    logger: Logger,
    bsIdState: MutableLongState,
    pwdState: MutableState<String>,
    pwdFlagState: MutableState<Boolean>,
    pwdHintState: MutableState<String>,
    booksetState: MutableState<Bookset>
): Boolean {
    // Non-positive user ids are rejected before any loading indicator or request.
    if (userId <= 0L) {
        Uni.showToast("用户信息异常，请重新登录后重试")
        return false
    }

    try {
        Uni.showLoading()
        val params = mapOf(
            "uid" to userId,
            "name" to booksetManagerService.bookset.name
        )
        val response = httpManager.post("finance/bookset/default/crt?", params)
        Uni.hideLoading()

        if (responseCode(response) != 200) {
            Uni.showToast(responseMsg(response, "创建失败"))
            return false
        }

        val data = asMap(response["data"])
        val booksets = asMapList(data?.get("booksets"))
            .mapNotNull { toBookset(it) }
        // An empty booksets list still counts as success; nothing is saved or applied.
        if (booksets.isEmpty()) return true

        // The database write runs on the IO dispatcher; the list is applied after it returns.
        withContext(Dispatchers.IO) {
            dbManager.saveBooksetEntities(toBooksetEntities(booksets, userId))
        }
        // keepBsId keeps the bookset the service already holds, if the server returned it.
        applyBooksetList(
            bsIdState = bsIdState,
            pwdState = pwdState,
            pwdFlagState = pwdFlagState,
            pwdHintState = pwdHintState,
            booksetState = booksetState,
            booksets = booksets,
            keepBsId = booksetManagerService.bookset.bsId
        )

        return true
    } catch (e: Throwable) {
        // Loading is hidden here too, because the exception may be thrown before line 100 runs.
        Uni.hideLoading()
        logger.error("[BooksetManageComponent] createDefaultBookset failed", e.message)
        Uni.showToast("网络异常，请稍候再试")
        return false
    }
}

/** 检查初始化设置 */
private fun ifInit(
    scope: CoroutineScope,
    userId: Long,
    logger: Logger,
    bsIdState: MutableLongState,
    pwdHintState: MutableState<String>,
    pwdFlagState: MutableState<Boolean>,
    pwdState: MutableState<String>,
    booksetState: MutableState<Bookset>,
    rowKey: String,
    scrollState: ScrollState,
    navBsIdState: MutableLongState,
    navPwdState: MutableState<String>,
    navigate: (String, Map<String, Any?>) -> Unit,
    onReady: () -> Unit
) {
    val bookset = booksetManagerService.bookset
    // A bookset counts as uninitialized when its id is 0 or its date is blank or only whitespace.
    if (bookset.bsId == 0L || bookset.date.trim().isEmpty()) {
        Uni.showModal(
            content = "当前账套暂未初始化设置，请先设置好之后再使用",
            showCancel = true,
            confirmText = "去设置",
            cancelText = "取消",
            success = { res ->
                if (res.confirm) {
                    scope.launch {
                        setupBookset(userId, logger, bsIdState, pwdHintState, pwdFlagState, pwdState, booksetState, rowKey, scrollState, scope, navBsIdState, navPwdState, navigate)
                    }
                }
            }
        )
        // onReady is never called on this path, even after the user confirms setup.
        return
    }
    onReady()
}

/** 检查准备就绪 */
private fun guardReady(
    pwdState: MutableState<String>,
    pwdFlagState: MutableState<Boolean>,
    scope: CoroutineScope,
    userId: Long,
    logger: Logger,
    bsIdState: MutableLongState,
    pwdHintState: MutableState<String>,
    booksetState: MutableState<Bookset>,
    rowKey: String,
    scrollState: ScrollState,
    navBsIdState: MutableLongState,
    navPwdState: MutableState<String>,
    navigate: (String, Map<String, Any?>) -> Unit,
    onReady: () -> Unit
) {
    // The password check runs only after the init check passes; if ifPwd returns true, onReady is
    // skipped.
    ifInit(
        scope = scope,
        userId = userId,
        logger = logger,
        bsIdState = bsIdState,
        pwdHintState = pwdHintState,
        pwdFlagState = pwdFlagState,
        pwdState = pwdState,
        booksetState = booksetState,
        rowKey = rowKey,
        scrollState = scrollState,
        navBsIdState = navBsIdState,
        navPwdState = navPwdState,
        navigate = navigate,
        onReady = {
            if (ifPwd(pwdState, pwdFlagState)) return@ifInit
            onReady()
        }
    )
}

/** 选择账套事件 */
private fun onSelectBookset(
    rowKey: String,
    scrollState: ScrollState,
    scope: CoroutineScope,
    bsIdState: MutableLongState,
    pwdState: MutableState<String>,
    navigate: (String, Map<String, Any?>) -> Unit
) {
    navigateFromRow(
        rowKey = rowKey,
        scrollState = scrollState,
        scope = scope,
        bsIdState = bsIdState,
        pwdState = pwdState,
        navigate = navigate,
        path = "pages/book/manage/books/books"
    )
}
