package cn.valrorio.book.pages.book.manage.contacts.roles.edit

import androidx.compose.runtime.MutableState
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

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
    // The name is checked after sanitizing, so input that is blank once cleaned never reaches the
    // server.
    val name = sanitizeRoleText(roleName)
    if (name.isBlank()) {
        Uni.showToast("自定义身份名称不能为空")
        return
    }
    val bid = ensureBookId(bookIdState)
    val uid = userService.getRuntimeUserId()
    // Both ids must be positive before any request is sent. A zero or negative id stops here with
    // a failure toast and no loading indicator.
    if (bid <= 0L || uid <= 0L) {
        Uni.showFailToast("参数错误")
        return
    }
    Uni.showLoading("提交中")
    try {
        val map = withContext(Dispatchers.IO) {
            httpManager.post(
                "bookRole/add",
                mapOf("userId" to uid, "bookId" to bid, "role" to name),
            )
        }
        // Only 200 and 500 get special handling; every other code shows the server message, or
        // "新增失败" when it has none.
        when (responseCode(map)) {
            200 -> {
                Uni.showSuccessToast("新增成功")
                applyRoles(loaded, current, responseRoles(map))
                syncContactsInit()
            }

            // Code 500 asks the user to upgrade membership. Only confirming the modal navigates to
            // the VIP page with up=1.
            500 -> Uni.showModal(
                title = "提示",
                content = responseMsg(map, "需升级会员后使用"),
                showCancel = true,
                cancelText = "取消",
                confirmText = "去升级",
            ) { result ->
                if (result.confirm) navigate("pages/payment/vip/vip", mapOf("up" to 1))
            }

            else -> Uni.showFailToast(responseMsg(map, "新增失败"))
        }
    } catch (throwable: Exception) {
        logger.error("[BookManageContactsRolesEditPage] add role failed", throwable.message ?: "")
        Uni.showFailToast("网络异常，请稍候再试")
    } finally {
        // Runs on success, server error and exception alike, so the loading shown above is always
        // dismissed.
        Uni.hideLoading()
    }
}
