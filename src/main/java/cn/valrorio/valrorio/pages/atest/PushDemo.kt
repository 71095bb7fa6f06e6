/*
 * Shows a test screen that sends one local test notification through pushService and reports how
 * it went. PushDemoPage keeps a coroutine scope and a feedback string. Tapping the button starts a
 * coroutine that requests the notification, stores the result's message in feedback and shows a
 * toast. For the two disabled results it then opens notification settings. Writing to feedback
 * recomposes the page, so the message appears under the button. PushDemoCard and PushDemoButton
 * only wrap layout and styling around content.
 */
package cn.valrorio.valrorio.pages.atest

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.valrorio.R
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.PushLocalNotificationResult
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.pushService
import cn.valrorio.common.utils.Uni

import kotlinx.coroutines.launch

/**
 * 推送测试页。
 *
 * 点击“发送本地推送”后，通过 [pushService] 发送一条本地测试通知，并显示结果。
 */
// 系统推送测试页面
@Composable
fun PushDemoPage(onBack: () -> Unit) {
    // The scope is tied to this composition, so a notification request still running is cancelled
    // if the page leaves composition.
    val scope = rememberCoroutineScope()
    // Starts empty so that no feedback text appears before the first tap; remember keeps the value
    // across recompositions.
    val feedback = remember { mutableStateOf("") }
    val pageBgColor = colorResource(R.color.color_F0F0F0)
    val cardBgColor = colorResource(R.color.color_FFFFFF)
    val cardBorderColor = colorResource(R.color.color_DCDCDC)
    val textColor = colorResource(R.color.color_333333)

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(pageBgColor),
    ) {
        NavBar(
            title = "系统推送",
            onBackClick = onBack,
        )

        // Only this inner column scrolls, so the NavBar above it stays in place while the content
        // moves.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(pageBgColor)
                .verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            PushDemoCard(
                backgroundColor = cardBgColor,
                borderColor = cardBorderColor,
            ) {
                Text(
                    text = "PushService",
                    modifier = Modifier.padding(bottom = 12.dp),
                    color = textColor,
                    fontSize = displayService.getFontSize(15f).sp,
                )

                PushDemoButton(
                    title = "发送本地推送",
                    onClick = {
                        scope.launch {
                            // The result is compared below against PushLocalNotificationResult
                            // values, and its message is reused for both the on-page text and the
                            // toast.
                            val result = pushService.showLocalTestNotification(
                                title = "车商记",
                                content = "这是一条 Android 本地推送测试",
                            )
                            // Set before branching, so every outcome, success or failure, leaves
                            // its message on the page.
                            feedback.value = result.message
                            if (result == PushLocalNotificationResult.SUCCESS) {
                                Uni.showSuccessToast(result.message)
                            } else {
                                Uni.showToast(result.message)
                                // Of the failures, only this result and CHANNEL_DISABLED lead to a
                                // settings screen; any other failure just shows a toast.
                                if (result == PushLocalNotificationResult.NOTIFICATION_DISABLED) {
                                    pushService.openNotificationSettings()
                                }
                                if (result == PushLocalNotificationResult.CHANNEL_DISABLED) {
                                    // The channel case differs from the notification case only by
                                    // passing true.
                                    pushService.openNotificationSettings(true)
                                }
                            }
                        }
                    },
                )

                // A blank message, including the initial empty string, leaves this Text out of the
                // layout entirely.
                if (feedback.value.isNotBlank()) {
                    Text(
                        text = feedback.value,
                        modifier = Modifier.padding(top = 12.dp),
                        color = textColor,
                        fontSize = displayService.getFontSize(13f).sp,
                    )
                }
            }

            // Adds 200dp of extra scrollable space below the card.
            Spacer(modifier = Modifier.height(200.dp))
        }
    }
}

@Composable
// 构建推送测试卡片
private fun PushDemoCard(
    backgroundColor: Color,
    borderColor: Color,
    content: @Composable () -> Unit,
) {
    // Modifier order matters here: the first padding is an outer margin outside the shadow, and
    // the last padding insets the content. Shadow, background and border share one 12dp rounded
    // shape so their edges line up.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 15.dp, top = 15.dp, end = 15.dp)
            .shadow(elevation = 10.dp, shape = RoundedCornerShape(12.dp))
            .background(backgroundColor, RoundedCornerShape(12.dp))
            .border(1.dp, borderColor, RoundedCornerShape(12.dp))
            .padding(15.dp),
    ) {
        content()
    }
}

@Composable
// 构建推送测试按钮
private fun PushDemoButton(
    title: String,
    onClick: () -> Unit,
) {
    Button(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .height(44.dp),
        shape = RoundedCornerShape(8.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = Color(0xFF1677FF),
        ),
    ) {
        // The Box fills the button's content area and centers the title inside the fixed 44dp
        // height.
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = title,
                color = Color.White,
                fontSize = displayService.getFontSize(15f).sp,
            )
        }
    }
}
