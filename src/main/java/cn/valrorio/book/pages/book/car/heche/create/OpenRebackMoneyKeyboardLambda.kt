/*
 * Binds an item index and ten state holders into a one-argument callback for the reback money
 * keyboard. The holders are typed with star projections and a MutableLongState, so their roles
 * depend only on their position.
 */
package cn.valrorio.book.pages.book.car.heche.create

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

internal class OpenRebackMoneyKeyboardLambda(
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
    override fun invoke(p1: Any?): Unit = bookCarHecheCreateCreatePageOpenRebackMoneyKeyboardLambda123(index, first, second, third, fourth, fifth, sixth, seventh, eighth, ninth, tenth, p1 as String)
}
