package cn.valrorio.user.pages.home

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import cn.valrorio.common.components.ShareDrawerController
import cn.valrorio.common.models.UserInfo
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.Uni
import cn.valrorio.user.R
import kotlinx.coroutines.CoroutineScope

private fun liveStreamingFirst(
    user: UserInfo,
    scope: CoroutineScope,
    onNavigate: (String, Map<String, Any?>?) -> Unit
) {
    // Index 0 opens the first live-streaming entry, and liveStreamingSecond passes 1 to the same
    // page.
    openLiveStreamingPage(user, 0, scope, onNavigate)
}
private fun liveStreamingSecond(
    user: UserInfo,
    scope: CoroutineScope,
    onNavigate: (String, Map<String, Any?>?) -> Unit
) {
    openLiveStreamingPage(user, 1, scope, onNavigate)
}
private fun financeAction(
    user: UserInfo,
    scope: CoroutineScope,
    onNavigate: (String, Map<String, Any?>?) -> Unit
) {
    openFinancePage(user, scope, onNavigate)
}

private fun invoiceAction(
    user: UserInfo,
    scope: CoroutineScope,
    onNavigate: (String, Map<String, Any?>?) -> Unit
) {
    openInvoicePage(user, scope, onNavigate)
}

/**
 * Renders both quota rows with a divider between them. The counts are shown as given, followed by
 * their unit suffixes.
 */
@Composable
private fun ElectronicContractAndSmsRows(
    user: UserInfo,
    scope: CoroutineScope,
    state: UserPageState,
    onNavigate: (String, Map<String, Any?>?) -> Unit,
    dividerColor: Color,
    contractCount: Int,
    smsCount: Int
) {
    // The pressedKey label must equal the key this row later passes to navigateMenu, or the row
    // never shows as pressed. The same pairing holds for every MenuRow in this file.
    MenuRow(R.drawable.menu_contract, "电子合同余量", "$contractCount 份", pressedKey = state.navigationPressedKey == "电子合同余量") {
        contractNavigation(user, scope, state, onNavigate)
    }
    MenuHorizontalDivider(dividerColor)
    MenuRow(R.drawable.ucenter_sms, "短信余量", "$smsCount 条", pressedKey = state.navigationPressedKey == "短信余量") {
        smsNavigation(user, scope, state, onNavigate)
    }
}

private fun contractNavigation(
    user: UserInfo,
    scope: CoroutineScope,
    state: UserPageState,
    onNavigate: (String, Map<String, Any?>?) -> Unit
) {
    // The user id travels in "target" while "targetId" is fixed at 0L. The SMS row sends the same
    // pair of keys.
    navigateMenu(scope, state, onNavigate, "电子合同余量", "pages/payment/contract/contract", mapOf("target" to user.userId, "targetId" to 0L))
}

private fun smsNavigation(
    user: UserInfo,
    scope: CoroutineScope,
    state: UserPageState,
    onNavigate: (String, Map<String, Any?>?) -> Unit
) {
    // Fall back to the runtime user when the profile has no valid id
    val targetId = user.userId.takeIf { it > 0L } ?: userService.getRuntimeUserId()
    navigateMenu(scope, state, onNavigate, "短信余量", "pages/payment/sms/sms", mapOf("target" to targetId, "targetId" to 0L))
}

@Composable
private fun ManagementRow(
    state: UserPageState,
    scope: CoroutineScope,
    onNavigate: (String, Map<String, Any?>?) -> Unit
) {
    MenuRow(R.drawable.hierarchical, "管理企业", pressedKey = state.navigationPressedKey == "管理企业") {
        managementNavigation(scope, state, onNavigate)
    }
}

private fun managementNavigation(
    scope: CoroutineScope,
    state: UserPageState,
    onNavigate: (String, Map<String, Any?>?) -> Unit
) {
    // Opens the manager page with index 0.
    navigateMenu(scope, state, onNavigate, "管理企业", "pages/manager/manager", mapOf("index" to 0))
}

@Composable
private fun ServiceAndTutorialRows(
    state: UserPageState,
    scope: CoroutineScope,
    onNavigate: (String, Map<String, Any?>?) -> Unit,
    dividerColor: Color
) {
    MenuRow(R.drawable.my_services, "我的客服", pressedKey = state.navigationPressedKey == "我的客服") {
        serviceNavigation(scope, state, onNavigate)
    }
    MenuHorizontalDivider(dividerColor)
    MenuRow(R.drawable.setting_tutorials, "使用教程", pressedKey = state.navigationPressedKey == "使用教程") {
        tutorialNavigation(scope, state, onNavigate)
    }
}

private fun serviceNavigation(
    scope: CoroutineScope,
    state: UserPageState,
    onNavigate: (String, Map<String, Any?>?) -> Unit
) {
    navigateMenu(scope, state, onNavigate, "我的客服", "pages/user/services/services")
}

private fun tutorialNavigation(
    scope: CoroutineScope,
    state: UserPageState,
    onNavigate: (String, Map<String, Any?>?) -> Unit
) {
    navigateMenu(scope, state, onNavigate, "使用教程", "pages/user/course/course/course")
}

@Composable
private fun SettingsGroup(
    user: UserInfo,
    scope: CoroutineScope,
    state: UserPageState,
    onNavigate: (String, Map<String, Any?>?) -> Unit,
    dividerColor: Color,
    controller: ShareDrawerController
) {
    // Sharing goes through shareAction rather than navigateMenu, so this action is ended by
    // finishMenuAction inside the drawer callback, not by a page navigation.
    MenuRow(R.drawable.setting_share, "推荐给朋友", pressedKey = state.navigationPressedKey == "推荐给朋友") {
        shareAction(user, scope, controller = controller, state = state)
    }
    MenuHorizontalDivider(dividerColor)
    MenuRow(R.drawable.setting_feedback, "反馈问题或建议", pressedKey = state.navigationPressedKey == "反馈问题或建议") {
        feedbackNavigation(scope, state, onNavigate)
    }
}

private fun shareAction(
    user: UserInfo,
    scope: CoroutineScope,
    controller: ShareDrawerController,
    state: UserPageState
) {
    // A null id means the action was not begun, so the tap is dropped. Otherwise the same id goes
    // back to finishMenuAction when the drawer invokes its callback.
    val shareId = beginMenuAction(state, "推荐给朋友") ?: return
    openShareDrawer(user, scope, controller) {
        finishMenuAction(state, shareId)
    }
}

private fun feedbackNavigation(
    scope: CoroutineScope,
    state: UserPageState,
    onNavigate: (String, Map<String, Any?>?) -> Unit
) {
    navigateMenu(scope, state, onNavigate, "反馈问题或建议", "pages/user/feedback/feedback")
}

@Composable
private fun SettingsRow(
    state: UserPageState,
    scope: CoroutineScope,
    onNavigate: (String, Map<String, Any?>?) -> Unit
) {
    MenuRow(R.drawable.personal, "设置", pressedKey = state.navigationPressedKey == "设置") {
        settingsNavigation(scope, state, onNavigate)
    }
}

private fun settingsNavigation(
    scope: CoroutineScope,
    state: UserPageState,
    onNavigate: (String, Map<String, Any?>?) -> Unit
) {
    navigateMenu(scope, state, onNavigate, "设置", "pages/user/uinfo/uinfo/uinfo")
}

private fun copyWebsiteAndToast() {
    // The toast comes after the clipboard write, so it only reports a copy that has already been
    // requested.
    Uni.setClipboardData("www.mysite.example")
    Uni.showSuccessToast("已复制网址")
}
