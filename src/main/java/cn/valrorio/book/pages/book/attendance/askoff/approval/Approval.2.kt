package cn.valrorio.book.pages.book.attendance.askoff.approval

import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import cn.valrorio.book.R
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.customKeyboardPan
import cn.valrorio.common.services.bookManagerService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.launch
import androidx.compose.runtime.rememberCoroutineScope

@Composable
fun BookAttendanceAskoffApprovalApprovalPage(
    params: Map<String, Any> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = { AppBridge.navigation.pop() },
    onNavigate: (String, Map<String, Any>) -> Unit = { route, extra -> AppBridge.navigation.push(route, extra) }
) {
    val scope = rememberCoroutineScope()
    // Reading `onBack` through updated state lets the effect and the click handlers call the
    // newest callback without restarting the `params` effect.
    val latestOnBack by rememberUpdatedState(onBack)
    var askoff by remember { mutableStateOf(AskoffInfo()) }
    var managers by remember { mutableStateOf<List<AskoffManager>>(emptyList()) }
    val submitting = remember { mutableStateOf(false) }
    // A pending request can be handled by book admins or by a manager of its group.
    val canApprove = remember(askoff.status, managers, bookManagerService.book.bookRole, userService.user.userId) {
        // The role is trimmed before matching, and only the English label ignores case. `managers`
        // starts empty, so until it loads only the role can enable approval. Any status other than
        // 0 hides the remark editor and the actions.
        askoff.status == 0 && (
            bookManagerService.book.bookRole.trim() == "管理员" ||
                bookManagerService.book.bookRole.trim().lowercase() == "manager" ||
                managers.any { it.userId == userService.user.userId }
            )
    }
    // Keyed on `params`, so new parameters reload the request and its managers. Invalid parameters
    // show a toast and leave the page.
    LaunchedEffect(params) {
        toAskoffRouteState(params).let { route ->
            if (!route.valid) {
                Uni.showToast("参数错误")
                latestOnBack()
            } else {
                askoff = route.askoff
                // The request is shown before the managers arrive, so `canApprove` can change from
                // false to true once this returns.
                managers = getManagers(ensureGroupId(route.groupId))
            }
        }
    }
    Column(
        modifier = modifier
            .fillMaxSize()
            .customKeyboardPan()
            .background(colorResource(R.color.color_F0F0F0))
    ) {
        NavBar(
            title = "申请请假",
            onBack = latestOnBack
        )
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .background(colorResource(R.color.color_F0F0F0))
        ) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .background(colorResource(R.color.color_F0F0F0)),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                AskoffInfoCard(info = askoff)
                if (canApprove) {
                    // Remark edits only change the local `askoff` copy. They are sent when approve
                    // or reject reads `askoff.remarks`, and null is sent as "".
                    AskoffApprovalRemarkEditor(
                        remarks = askoff.remarks,
                        onChange = { askoff = askoff.copy(remarks = it) }
                    )
                }
                Spacer(modifier = Modifier.height(100.dp))
            }
            // Drawn after the scrolling column inside the same Box, so the status image sits over
            // the top of the content and does not scroll with it.
            if (shouldShowStatusImage(askoff)) {
                Image(
                    painter = painterResource(statusImageRes(askoff)),
                    contentDescription = null,
                    modifier = Modifier
                        .align(Alignment.TopCenter)
                        .size(70.dp)
                )
            }
        }
        // Placed outside the weighted Box, so the actions stay below the scroll area.
        if (canApprove) {
            AskoffBottomActions(
                onApprove = {
                    scope.launch {
                        handleAskoffApprovalAction(
                            askoff = askoff,
                            isApprove = true,
                            remarks = askoff.remarks ?: "",
                            onBack = latestOnBack,
                            amountDisplay = ""
                        )
                    }
                },
                onReject = {
                    scope.launch {
                        handleAskoffApprovalAction(
                            askoff = askoff,
                            isApprove = false,
                            remarks = askoff.remarks ?: "",
                            onBack = latestOnBack,
                            amountDisplay = ""
                        )
                    }
                }
            )
        }
    }
}
