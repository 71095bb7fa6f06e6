package cn.valrorio.book.pages.book.common.custom

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Helpers for the custom-items page: refreshing the book authorisation, computing the edit title,
// and showing the permission and cancel confirmation dialogs.

private const val CUSTOM_ITEMS_CANCEL_LABEL = "不取消"

private const val CUSTOM_ITEMS_CONFIRM_LABEL = "确定"

private const val CUSTOM_ITEMS_CANCEL_CONFIRM_TITLE = "提示"

private const val CUSTOM_ITEMS_CANCEL_CONFIRM_MESSAGE = "取消选项吗？"

private const val CUSTOM_ITEMS_PERMISSION_TITLE = "提示"

internal const val CUSTOM_ITEMS_PERMISSION_MESSAGE = "您暂无自定义项目名称的权限，如需自定义请联系此账本管理员设置。"

private suspend fun bookCommonCustomItemsPageRefreshBookAuthIfNeeded(
    bookInfoState: MutableState<CustomItemsBookInfo>,
    bookInfoLastUpdateTime: MutableState<Long>,
    logger: Logger,
    shouldRefresh: Boolean
) {
    // Returns early unless the check says a refresh is due, so the auth call and timestamp update
    // are both skipped.
    if (!bookCommonCustomItemsPageShouldRefreshBookAuth(bookInfoState, bookInfoLastUpdateTime, shouldRefresh)) {
        return
    }
    bookCommonCustomItemsPageEnsureBookAuth(logger, bookInfoState)
    // Stamped only after the auth call returns; if that call throws, the old time stays and a
    // later check can retry.
    bookCommonCustomItemsPageLambda77(bookInfoLastUpdateTime, System.currentTimeMillis())
}

private fun bookCommonCustomItemsPageEditTitle(currentType: MutableState<String>, salaryModel: MutableState<String>): String {
    val selectStateName = bookCommonCustomItemsPageLambda31(currentType)
    // Unknown or unlisted types fall through to the generic title.
    return when (selectStateName) {
        "payType" -> "编辑支付方式"
        "daily" -> {
            val salaryModelValue = bookCommonCustomItemsPageLambda28(salaryModel)
            // Exact label match; any other value, including empty, gives the income title.
            if (salaryModelValue == "选择支出项目") {
                "编辑支出项目"
            } else {
                "编辑收入项目"
            }
        }
        "vehicletype" -> "编辑车辆类型"
        "label" -> "编辑车辆标签"
        "bookDetail" -> {
            val salaryModelValue = bookCommonCustomItemsPageLambda28(salaryModel)
            // Any value other than this exact label gives the transfer-out title.
            if (salaryModelValue == "选择投入事项") {
                "编辑投入事项"
            } else {
                "编辑转出事项"
            }
        }
        "soldCost" -> "编辑支出项目"
        "soldSale" -> "编辑收入项目"
        "soldName" -> "编辑售后主题"
        "soldShop" -> "编辑售后门店"
        "customerSource" -> "编辑客户来源"
        "carChannel" -> "编辑收车渠道"
        "newCar", "car" -> {
            val salaryModelValue = bookCommonCustomItemsPageLambda28(salaryModel)
            if (salaryModelValue == "选择支出项目") {
                "编辑支出项目"
            } else {
                "编辑收入项目"
            }
        }
        else -> "编辑项目"
    }
}

private fun bookCommonCustomItemsPageShowPermissionAlertDialog() {
    Uni.showModal(
        title = CUSTOM_ITEMS_PERMISSION_TITLE,
        content = CUSTOM_ITEMS_PERMISSION_MESSAGE,
        showCancel = false,
        cancelText = "取消",
        confirmText = CUSTOM_ITEMS_CONFIRM_LABEL
    )
}

private fun bookCommonCustomItemsPageShowCancelConfirmDialog(
    scope: CoroutineScope,
    itemNameState: MutableState<String>,
    itemPeopleState: MutableState<String>,
    originInput: MutableState<String>,
    onResult: State<() -> Unit>
) {
    // Buttons are inverted: confirm reads "取消", so result.confirm means the user chose to cancel
    // the option.
    Uni.showModal(
        title = CUSTOM_ITEMS_CANCEL_CONFIRM_TITLE,
        content = CUSTOM_ITEMS_CANCEL_CONFIRM_MESSAGE,
        showCancel = true,
        cancelText = CUSTOM_ITEMS_CANCEL_LABEL,
        confirmText = "取消",
        success = success@{ result ->
            if (!result.confirm) return@success
            // Cleared synchronously; the restore below runs later in the coroutine.
            bookCommonCustomItemsPageLambda41(itemNameState, "")
            scope.launch {
                // Restore the original input and notify the page.
                itemPeopleState.value = originInput.value
                // Read through State at run time, so the latest callback is invoked.
                onResult.value()
            }
        }
    )
}
