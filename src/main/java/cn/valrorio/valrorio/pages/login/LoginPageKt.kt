/*
 * Decides whether a finished login may go on or must first pass a safety check, and draws the
 * protocol consent dialog shown on the login page. The suspend function reads and clears two
 * MutableState values owned by the caller, runs its authService calls on the IO dispatcher, and
 * returns a Boolean that tells the caller whether to continue. The dialog only reports taps
 * through its callbacks and holds no state of its own.
 */
package cn.valrorio.valrorio.pages.login

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import cn.valrorio.common.services.authService
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.sp


/**
 * Returns true when login can go on, and false after handing the userId and token to
 * onNeedSafetyVerify. A pending verification is honored only if it was recorded for this same
 * user. Otherwise the server-side check in needLoginSafetyVerify decides.
 */
internal suspend fun continueAfterLoginIfNeedVerify(
    onNeedSafetyVerify: (Long, String) -> Unit,
    safetyVerifyLevelGoActive: MutableState<Boolean>,
    lastLevel0SafetyVerifyUserId: MutableState<Long>,
    phone: MutableState<String>,
    userId: Long,
    token: String,
): Boolean {
    // 如果刚完成安全验证，直接继续
    if (safetyVerifyLevelGoActive.value) {
        safetyVerifyLevelGoActive.value = false
        // Example: if the stored id is 42 and userId is 42, the shortcut path runs and returns
        // true. If the stored id is 0 or belongs to another user, the flag has still been cleared
        // above, so the code falls through to the remote check.
        val isLastLevel0Verify = lastLevel0SafetyVerifyUserId.value > 0 && lastLevel0SafetyVerifyUserId.value == userId
        // Cleared on both branches so that a stale id cannot skip verification on a later login.
        lastLevel0SafetyVerifyUserId.value = 0L
        if (isLastLevel0Verify) {
            // 获取安全验证配置
            withContext(Dispatchers.IO) {
                authService.resolveLoginSafetyVerifyConfig(token, userId, fallbackPhone = phone.value)
            }
            authService.markSafetyVerifySuccess(userId)
            return true
        }
    }

    // Only this remote answer decides the outcome when no matching recent verification exists.
    val needVerify = withContext(Dispatchers.IO) {
        authService.needLoginSafetyVerify(token, userId)
    }
    if (!needVerify) return true

    // Returns false so the caller stops the login flow while verification is in progress.
    onNeedSafetyVerify(userId, token)
    return false
}
// The ProtocolMask dialog: a dimmed full-screen layer with a card that has the
// protocol links, a divider, and the cancel and agree buttons.
private val ProtocolDialogScrimColor = Color(0x4D000000)

/**
 * Callers own the visibility: onCancel and onConfirm only report the tap and do not hide the
 * dialog. onOpenProtocol receives an Int that ProtocolMaskText chooses.
 */
@Suppress("LongMethod")
@Composable
internal fun ProtocolMask(
    onCancel: () -> Unit,
    onConfirm: () -> Unit,
    onOpenProtocol: (Int) -> Unit,
    textTitleColor: Color,
    dividerColor: Color,
    dialogBackgroundColor: Color,
) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(ProtocolDialogScrimColor)
            // Swallows taps so they don't reach the page behind the dialog.
            .clickable { },
        contentAlignment = Alignment.Center,
    ) {
        // The fixed 152dp height together with SpaceBetween pins the link text to the top and the
        // divider and buttons to the bottom.
        Column(
            modifier = Modifier
                .width(330.dp)
                .height(152.dp)
                .background(
                    color = dialogBackgroundColor,
                    shape = RoundedCornerShape(4.dp),
                ),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The 275dp width is narrower than the card, so the wrapped link text keeps side
            // margins and is centered line by line.
            FlowRow(
                modifier = Modifier
                    .width(275.dp)
                    .padding(top = 30.dp),
                horizontalArrangement = Arrangement.Center,
                verticalArrangement = Arrangement.Center,
            ) {
                ProtocolMaskText(textTitleColor, onOpenProtocol)
            }
            Column(
                modifier = Modifier.width(330.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                HorizontalDivider(
                    thickness = 0.5.dp,
                    color = dividerColor,
                )
                Row(
                    modifier = Modifier.height(55.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) {
                    // The two weighted boxes split the width left after the 0.5dp separator: (330
                    // − 0.5) / 2 = 164.75dp each.
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxSize()
                            .clickable { onCancel() },
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            text = "取消",
                            color = textTitleColor,
                            fontSize = 16.sp,
                        )
                    }
                    // fillMaxSize stretches this separator to the Row's 55dp height, giving a
                    // vertical line between the buttons.
                    Box(
                        modifier = Modifier
                            .width(0.5.dp)
                            .fillMaxSize()
                            .background(dividerColor),
                    )
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxSize()
                            .clickable { onConfirm() },
                        contentAlignment = Alignment.Center,
                    ) {
                        // Unlike the cancel label, this label uses a fixed red and ignores
                        // textTitleColor.
                        Text(
                            text = "同意并继续",
                            color = Color(0xFFC40000),
                            fontSize = 16.sp,
                        )
                    }
                }
            }
        }
    }
}
