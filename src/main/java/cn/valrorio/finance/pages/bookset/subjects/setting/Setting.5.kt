package cn.valrorio.finance.pages.bookset.subjects.setting

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

private suspend fun subjectsSettingPageSaveSetting(
    onSaved: () -> Unit,
    logger: Logger,
    userId: Long,
    typeState: MutableIntState,
    bookIdState: MutableState<Long>,
    booksetState: MutableState<SettingBooksetInfo>,
    nameState: MutableState<String>,
    tabsState: MutableState<List<SettingTabItem>>,
    tabIndexState: MutableIntState,
    subjectListsState: MutableState<Map<Int, List<SettingSubItem>>>
) {
    // Parameters are checked before the loading indicator is shown, so this early return needs no
    // hideLoading.
    if (!subjectsSettingPageHasSettingRequestParams(userId, typeState, bookIdState, booksetState, nameState)) {
        Uni.showToast("参数错误，请返回重试")
        return
    }

    // An out-of-range tab index ends the save silently, with no toast and no request.
    val selectedTab = subjectsSettingPageTabs(tabsState).getOrNull(subjectsSettingPageTabIndex(tabIndexState)) ?: return
    val selectedTabType = selectedTab.tabType
    // The request's stype is derived from the selected tab type
    val selectedStype = when (selectedTabType) {
        6 -> 0
        7 -> 1
        else -> 2
    }

    try {
        try {
            Uni.showLoading()
            // Only the post runs on the IO dispatcher. The toasts stay on the caller's context.
            val response = withContext(Dispatchers.IO) {
                httpManager.post(
                    "finance/subject/bindItem/setting/upt", mapOf(
                        "uid" to userId,
                        "bookId" to subjectsSettingPageBookId(bookIdState),
                        "bsId" to subjectsSettingPageBookset(booksetState).bsId,
                        "type" to subjectsSettingPageType(typeState),
                        "item" to subjectsSettingPageName(nameState),
                        "stype" to selectedStype,
                        "setting" to subjectsSettingPageGetSubList(subjectListsState, selectedTabType).toSubListJsonString()
                    )
                )
            }
            if (response.responseCode() == 200) {
                Uni.showToast("保存成功")
                // Keeps the success toast visible for one second before onSaved runs.
                delay(1000L)
                onSaved()
            } else {
                Uni.showToast(response["msg"].asString("保存失败"))
            }
        } catch (e: Exception) {
            logger.error("[SubjectsSetting] 保存设置失败", e.message ?: "")
            Uni.showToast("网络异常，请稍后再试")
        }
    } finally {
        // Runs after success, a server error or a caught exception, so the loading indicator shown
        // above is always dismissed.
        Uni.hideLoading()
    }
}
