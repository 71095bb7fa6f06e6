/*
 * Builds a test screen that sends text through SecurityService's encrypt and decrypt calls and
 * shows what comes back. EncryptDemoPage holds four remembered strings: the plain input, the
 * encrypt output, the cipher input and the decrypt output. A successful encrypt writes its output
 * both to the result line and to the cipher input, so decrypt can be tried at once on the same
 * text. Exceptions from either call are caught and shown as result text. The private helpers draw
 * the card, text fields, buttons and result rows, and formatDecryptResult turns the decrypt value
 * into display text.
 */
package cn.valrorio.valrorio.pages.atest

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.valrorio.R
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.customKeyboardPan
import cn.valrorio.common.services.displayService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.SecurityService

/**
 * Draws the page and owns all of its state, so the helpers below only render values and report
 * changes back through lambdas. onBack is passed straight to the NavBar back action.
 */
@Composable
fun EncryptDemoPage(
    onBack: () -> Unit
) {
    // Every state is remembered only for as long as this page stays in the composition. Leaving
    // the page clears all four fields.
    var plainText by remember { mutableStateOf("") }
    var encryptResult by remember { mutableStateOf("") }
    // The encrypt action and the user's typing both write to this field, so a later edit replaces
    // the last ciphertext.
    var cipherText by remember { mutableStateOf("") }
    var decryptResult by remember { mutableStateOf("") }

    // Colors are read from resources on each composition. The same resource backs the page, the
    // divider line and the text-area fill.
    val pageBackground = colorResource(R.color.color_F0F0F0)
    val cardBackground = colorResource(R.color.color_FFFFFF)
    val borderColor = colorResource(R.color.color_DCDCDC)
    val titleColor = colorResource(R.color.color_000000)
    val lineColor = colorResource(R.color.color_F0F0F0)
    val labelColor = colorResource(R.color.color_333333)
    val textAreaBackground = colorResource(R.color.color_F0F0F0)
    val placeholderColor = colorResource(R.color.color_8B8B8B)
    val resultLabelColor = colorResource(R.color.color_606060)
    // These two button colors are fixed ARGB literals, not resources, so resource or theme changes
    // do not affect them.
    val encryptButtonColor = Color(0xFF007DFF)
    val decryptButtonColor = Color(0xFF00B578)

    Column(
        modifier = Modifier
            .fillMaxSize()
            .customKeyboardPan()
            .background(pageBackground)
    ) {
        NavBar(title = "加密解密测试", onBackClick = onBack)

        // The inner column scrolls on its own, while the NavBar above it stays in place.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(pageBackground)
                .verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            EncryptDemoCard(
                backgroundColor = cardBackground,
                borderColor = borderColor
            ) {
                // Every font size on the page goes through displayService.getFontSize, and the
                // returned number is used as sp. The 18 here is therefore a base value, not the
                // final size.
                Text(
                    text = "加密解密测试 (AES256)",
                    modifier = Modifier.fillMaxWidth().padding(bottom = 15.dp),
                    color = titleColor,
                    fontSize = displayService.getFontSize(18f).sp,
                    fontWeight = FontWeight.Bold
                )

                // A 1dp box filled with lineColor serves as a thin rule under the title.
                Box(modifier = Modifier.fillMaxWidth().height(1.dp).background(lineColor))
                Spacer(modifier = Modifier.height(10.dp))

                Text(
                    text = "加密测试:",
                    modifier = Modifier.fillMaxWidth().padding(bottom = 5.dp),
                    color = labelColor,
                    fontSize = displayService.getFontSize(14f).sp
                )
                EncryptTextArea(
                    value = plainText,
                    onValueChange = { plainText = it },
                    placeholder = "请输入明文",
                    backgroundColor = textAreaBackground,
                    borderColor = borderColor,
                    textColor = titleColor,
                    placeholderColor = placeholderColor
                )

                Spacer(modifier = Modifier.height(10.dp))
                // The encrypt action checks the plain input, calls the service and writes the
                // output or an error into the page state.
                EncryptDemoButton(
                    title = "加密 ->",
                    backgroundColor = encryptButtonColor,
                    onClick = {
                        if (plainText.isEmpty()) {
                            Uni.showToast("请输入明文")
                            // The labelled return leaves only this click lambda, so the service is
                            // not called on empty input.
                            return@EncryptDemoButton
                        }

                        try {
                            encryptResult = SecurityService.aesEncrypt(plainText)
                            // Copying the ciphertext into the decrypt field lets the user decrypt
                            // it straight away without pasting.
                            cipherText = encryptResult
                        } catch (e: Exception) {
                            // On failure only the result line changes. cipherText keeps whatever
                            // it held before, so decrypt still works on older input.
                            encryptResult = "加密失败: ${e.message}"
                        }
                    }
                )

                Spacer(modifier = Modifier.height(10.dp))
                ResultText(
                    label = "密文结果:",
                    value = encryptResult,
                    labelColor = resultLabelColor,
                    valueColor = labelColor,
                    bottomPadding = 20.dp
                )

                HorizontalDivider(
                    modifier = Modifier.padding(bottom = 20.dp),
                    color = borderColor
                )

                Text(
                    text = "解密测试:",
                    modifier = Modifier.fillMaxWidth().padding(bottom = 5.dp),
                    color = labelColor,
                    fontSize = displayService.getFontSize(14f).sp
                )
                // The cipher field can be edited, so text from elsewhere can be pasted and
                // decrypted as well.
                EncryptTextArea(
                    value = cipherText,
                    onValueChange = { cipherText = it },
                    placeholder = "请输入密文",
                    backgroundColor = textAreaBackground,
                    borderColor = borderColor,
                    textColor = titleColor,
                    placeholderColor = placeholderColor
                )

                Spacer(modifier = Modifier.height(10.dp))
                // Decrypt follows the same pattern as encrypt: an empty check, a guarded service
                // call, then either formatted output or an error message.
                EncryptDemoButton(
                    title = "解密 ->",
                    backgroundColor = decryptButtonColor,
                    onClick = {
                        if (cipherText.isEmpty()) {
                            Uni.showToast("请输入密文")
                            return@EncryptDemoButton
                        }

                        try {
                            // The decrypt result is passed on untyped, and formatDecryptResult
                            // picks its layout from the result's runtime type.
                            val result = SecurityService.aesDecrypt(cipherText)
                            decryptResult = formatDecryptResult(result)
                        } catch (e: Exception) {
                            decryptResult = "解密失败: ${e.message}"
                        }
                    }
                )

                Spacer(modifier = Modifier.height(10.dp))
                ResultText(
                    label = "明文结果:",
                    value = decryptResult,
                    labelColor = resultLabelColor,
                    valueColor = labelColor,
                    bottomPadding = 0.dp
                )
            }

            // Adds 200dp of scrollable space below the card.
            Spacer(modifier = Modifier.height(200.dp))
        }
    }
}

/**
 * Wraps content in a rounded card. Modifier order matters here: the outer padding sets the margin,
 * then shadow, fill and border share the 12dp shape, and the last padding insets the content.
 */
@Composable
private fun EncryptDemoCard(
    backgroundColor: Color,
    borderColor: Color,
    content: @Composable () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 15.dp, top = 15.dp, end = 15.dp, bottom = 0.dp)
            .shadow(
                elevation = 10.dp,
                shape = RoundedCornerShape(12.dp)
            )
            .background(backgroundColor, RoundedCornerShape(12.dp))
            .border(1.dp, borderColor, RoundedCornerShape(12.dp))
            .padding(15.dp)
    ) {
        content()
    }
}

/**
 * Single text field with a fixed 60dp height, so long text scrolls inside the field instead of
 * making the card taller.
 */
@Composable
private fun EncryptTextArea(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    backgroundColor: Color,
    borderColor: Color,
    textColor: Color,
    placeholderColor: Color
) {
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier
            .fillMaxWidth()
            .height(60.dp)
            .background(backgroundColor, RoundedCornerShape(8.dp))
            .padding(horizontal = 10.dp, vertical = 8.dp),
        textStyle = TextStyle(
            color = textColor,
            fontSize = displayService.getFontSize(14f).sp
        ),
        decorationBox = { innerTextField ->
            Box(modifier = Modifier.fillMaxSize()) {
                // The placeholder is drawn only while the value is empty. innerTextField is always
                // drawn after it in the same Box, so the cursor stays visible on top.
                if (value.isEmpty()) {
                    Text(
                        text = placeholder,
                        color = placeholderColor,
                        fontSize = displayService.getFontSize(14f).sp
                    )
                }
                innerTextField()
            }
        }
    )
}

/**
 * Full-width 40dp button. Only its container color changes per use; the title is always white.
 */
@Composable
private fun EncryptDemoButton(
    title: String,
    backgroundColor: Color,
    onClick: () -> Unit
) {
    Button(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().height(40.dp),
        shape = RoundedCornerShape(8.dp),
        colors = ButtonDefaults.buttonColors(containerColor = backgroundColor)
    ) {
        // The Box fills the button and centers the title.
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = title,
                color = Color.White,
                fontSize = displayService.getFontSize(16f).sp
            )
        }
    }
}

/**
 * Emits two Text nodes with no wrapper, so they stack in the caller's Column. bottomPadding
 * controls the gap to whatever comes next.
 */
@Composable
private fun ResultText(
    label: String,
    value: String,
    labelColor: Color,
    valueColor: Color,
    bottomPadding: Dp
) {
    Text(
        text = label,
        modifier = Modifier.fillMaxWidth().padding(bottom = 5.dp),
        color = labelColor,
        fontSize = displayService.getFontSize(12f).sp
    )

    // Tapping a non-empty result copies it to the clipboard
    val resultModifier = Modifier
        .fillMaxWidth()
        .padding(bottom = bottomPadding)
        .clickable(enabled = value.isNotEmpty()) {
            // Copies the exact string shown, including any failure message, because the click is
            // enabled for any non-empty value.
            Uni.setClipboardData(value)
            Uni.showToast("已复制")
        }

    Text(
        text = value,
        modifier = resultModifier,
        color = valueColor,
        fontSize = displayService.getFontSize(12f).sp
    )
}

/**
 * Returns the decrypt value as readable text. A Map becomes brace-wrapped lines with each key and
 * value quoted, so {a=1, b=2} gives "{\n  \"a\": \"1\",\n  \"b\": \"2\"\n}". Numbers and nulls are
 * quoted too, and an empty map gives "{\n\n}".
 */
private fun formatDecryptResult(result: Any): String {
    // A List is printed one element per line with two-space indent and no quotes, so [1, 2] gives
    // "[\n  1,\n  2\n]". Any other value falls back to toString().
    return when (result) {
        is Map<*, *> -> result.entries.joinToString(",\n", "{\n", "\n}") {
            "  \"${it.key}\": \"${it.value}\""
        }
        is List<*> -> result.joinToString(",\n", "[\n", "\n]") {
            "  $it"
        }
        else -> result.toString()
    }
}
