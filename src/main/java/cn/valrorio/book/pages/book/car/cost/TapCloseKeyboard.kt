/*
 * On the first pointer press, closes the amount keyboard and then fires a global keyboard-close
 * event.
 */
package cn.valrorio.book.pages.book.car.cost

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import cn.valrorio.common.components.KeyboardController
import cn.valrorio.common.utils.EventUtil

suspend fun AwaitPointerEventScope.closeKeyboardOnTap(
    amountKeyboardController: KeyboardController
) {
    // The Initial pass sees the press before child elements do, so taps on inner controls also
    // count, and each call handles only one press.
    awaitFirstDown(pass = PointerEventPass.Initial)
    amountKeyboardController.close()
    EventUtil.fire(
        "keyboard.close.global",
        emptyMap<String, Any>()
    )
}
