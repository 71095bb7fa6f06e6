/*
 * Binds an item index and ten state holders into a one-argument callback for the transfer money
 * keyboard. Its shape matches the reback callback, so each holder's role comes from its position
 * alone.
 */
package cn.valrorio.book.pages.book.car.heche.create

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

internal class OpenTransferMoneyKeyboardLambda(
    private val index: Int,
    private val first: MutableState<*>,
    private val second: MutableState<*>,
    private val third: MutableLongState,
    private val fourth: MutableState<*>,
    private val fifth: MutableState<*>,
    private val sixth: MutableState<*>,
    private val seventh: MutableState<*>,
    private val eighth: MutableState<*>,
    private val ninth: MutableState<*>,
    private val tenth: MutableState<*>
) : (Any?) -> Unit {
    /**
     * The argument is cast to String, so any non-String value fails at the cast before the handler
     * runs.
     */
    override fun invoke(p1: Any?): Unit = bookCarHecheCreateCreatePageOpenTransferMoneyKeyboardLambda122(index, first, second, third, fourth, fifth, sixth, seventh, eighth, ninth, tenth, p1 as String)
}
