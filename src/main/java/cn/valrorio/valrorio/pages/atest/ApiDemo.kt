/*
 * A Compose test screen with a back-enabled nav bar above a scrollable column. The column holds
 * one card with a phone-number field and a button that calls AuthService.getCheckCode. The phone
 * and loading values are remembered state. The button starts a coroutine in the composition's
 * scope, sets loading, logs and toasts success or failure, then clears loading. ApiDemoCard draws
 * the rounded, shadowed frame around the field and button. Colors come from resources, and each
 * font size is the result of getDisplayService().getFontSize(16f).
 */
package cn.valrorio.valrorio.pages.atest

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.valrorio.R
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.customKeyboardPan
import cn.valrorio.common.services.AuthService
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.getLogger
import kotlinx.coroutines.launch

/**
 * API 接口测试页面。
 */
@Composable
fun ApiDemoPage(onBack: () -> Unit) {
    // The field starts prefilled. Because this uses remember and not rememberSaveable, edits
    // survive recomposition but not recreation of the activity.
    var phone by remember { mutableStateOf("13800000000") }
    // A single flag drives three things: the early return in onClick, the button's enabled state
    // and its label text.
    var loading by remember { mutableStateOf(false) }
    // Coroutines launched from this scope are cancelled when ApiDemoPage leaves the composition,
    // so a request in flight does not outlive the page.
    val scope = rememberCoroutineScope()

    val bgColor = colorResource(R.color.color_F0F0F0)
    val cardColor = colorResource(R.color.color_FFFFFF)
    val cardBorder = colorResource(R.color.color_DCDCDC)
    // This uses the same color resource as bgColor, so the field's fill matches the page
    // background rather than the white card.
    val fieldContainer = colorResource(R.color.color_F0F0F0)
    val textColor = colorResource(R.color.color_000000)
    val hintColor = colorResource(R.color.color_8B8B8B)

    Column(
        modifier = Modifier
            .fillMaxSize()
            .customKeyboardPan()
            .background(bgColor),
    ) {
        NavBar("API 接口测试", onBackClick = onBack)
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(bgColor)
                .verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            ApiDemoCard(backgroundColor = cardColor, borderColor = cardBorder) {
                OutlinedTextField(
                    value = phone,
                    onValueChange = { phone = it },
                    modifier = Modifier.fillMaxWidth(),
                    textStyle = TextStyle(
                        color = textColor,
                        fontSize = getDisplayService().getFontSize(16f).sp,
                    ),
                    placeholder = {
                        Text(
                            text = "请输入手机号",
                            color = hintColor,
                            fontSize = getDisplayService().getFontSize(16f).sp,
                        )
                    },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                    singleLine = true,
                    shape = RoundedCornerShape(8.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = textColor,
                        unfocusedTextColor = textColor,
                        focusedContainerColor = fieldContainer,
                        unfocusedContainerColor = fieldContainer,
                        disabledContainerColor = fieldContainer,
                        cursorColor = textColor,
                        focusedBorderColor = cardBorder,
                        unfocusedBorderColor = cardBorder,
                    ),
                )
                Spacer(modifier = Modifier.height(15.dp))
                // onClick reads loading at tap time and returns early if it is set. Together with
                // enabled = !loading, this keeps taps from starting overlapping requests while one
                // is marked in progress.
                Button(
                    onClick = {
                        if (loading) return@Button
                        scope.launch {
                            loading = true
                            try {
                                // The current phone text is sent exactly as typed. Nothing here
                                // checks its length or format before the call.
                                val result = AuthService.getCheckCode(phone)
                                // The result is only logged, and the toast tells the user to look
                                // there.
                                getLogger().info("验证码获取成功", result)
                                Uni.showToast("验证码发送成功，请查看控制台")
                            } catch (e: Exception) {
                                // Only the exception message is logged, not the stack trace.
                                getLogger().error("验证码获取失败", e.message)
                                Uni.showFailToast("验证码发送失败")
                            } finally {
                                // Clearing the flag in finally re-enables the button and restores
                                // its label on success, on a caught exception, or when the
                                // coroutine is cancelled.
                                loading = false
                            }
                        }
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(40.dp),
                    enabled = !loading,
                    shape = RoundedCornerShape(8.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color(0xFF007DFF),
                        contentColor = Color.White,
                        disabledContainerColor = Color(0xFF007DFF).copy(alpha = 0.45f),
                        disabledContentColor = Color.White.copy(alpha = 0.75f),
                    ),
                ) {
                    // The Box fills the 40dp-high button so the label stays centered whether it
                    // reads the idle or the loading text.
                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        Text(
                            text = if (loading) "获取中..." else "测试获取验证码",
                            color = Color.White,
                            fontSize = getDisplayService().getFontSize(16f).sp,
                        )
                    }
                }
            }
            // This trailing space sits at the end of the scrolling column, so the content can
            // scroll 200dp past the card.
            Spacer(modifier = Modifier.height(200.dp))
        }
    }
}

/**
 * Modifier order sets the card's geometry. The first padding is an outer margin, then the shadow,
 * background and border all share the 12dp shape, and the last padding insets the content. For
 * example, on a 360dp-wide parent the card is 330dp wide and its content is 300dp wide.
 */
@Composable
private fun ApiDemoCard(
    backgroundColor: Color,
    borderColor: Color,
    content: @Composable () -> Unit,
) {
    val shape = RoundedCornerShape(12.dp)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 15.dp, top = 15.dp, end = 15.dp)
            .shadow(elevation = 10.dp, shape = shape)
            .background(backgroundColor, shape)
            .border(1.dp, borderColor, shape)
            .padding(15.dp),
        verticalArrangement = Arrangement.Top,
    ) {
        // The content lambda runs inside a Column, so multiple children stack top to bottom in
        // call order.
        content()
    }
}
