package cn.valrorio.valrorio.pages.login

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

// Agreement text of the protocol mask: 1 opens the user agreement, 2 the privacy policy.
@Composable
private fun FlowRowScope.ProtocolMaskText(textColor: Color, onOpen: (Int) -> Unit) {
    // Four separate Text children let the flow row wrap between phrases, and only the two
    // bracketed titles take taps.
    Text(
        text = "我已阅读并同意",
        color = textColor,
        fontSize = 14.sp
    )
    Text(
        text = "《用户使用协议》",
        color = Color(0xFFC40000),
        fontSize = 14.sp,
        modifier = Modifier.clickable { onOpen(1) }
    )
    Text(
        text = "及",
        color = textColor,
        fontSize = 14.sp
    )
    Text(
        text = "《隐私政策》",
        color = Color(0xFFC40000),
        fontSize = 14.sp,
        modifier = Modifier.clickable { onOpen(2) }
    )
}

/**
 * Only assigns; no trimming or format check, so any string, including empty, is stored as given.
 */
private fun MutableState<String>.updatePhone(value: String) {
    this.value = value
}

private fun MutableState<String>.updatePassword(value: String) {
    this.value = value
}

private fun MutableState<String>.updateVerificationCode(value: String) {
    this.value = value
}

private fun MutableIntState.updateLoginMode(value: Int) {
    this.intValue = value
}

/**
 * Any int is stored unchanged, including zero or negative values.
 */
private fun MutableIntState.updateCountdown(value: Int) {
    this.intValue = value
}
