/*
 * Closes the amount keyboard whenever a press starts on the element whose pointerInput uses this
 * handler.
 */
package cn.valrorio.book.pages.book.car.sale

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

import cn.valrorio.common.components.KeyboardController

private class AmountKeyboardTapHandler(
    private val amountKeyboardController: KeyboardController
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // 用 Initial pass 捕获按下，每次按下都收起金额键盘
        awaitEachGesture {
            awaitFirstDown(pass = PointerEventPass.Initial)
            amountKeyboardController.close()
        }
    }
}
