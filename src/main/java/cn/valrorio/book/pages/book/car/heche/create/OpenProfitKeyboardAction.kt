/*
 * Wraps the entry, route, auth, date, pay type, owner, load and keyboard state into a no-argument
 * callback that opens the profit keyboard. Each invoke forwards every holder to
 * bookCarHecheCreateCreatePageOpenProfitKeyboard, which reads their values at call time.
 */
package cn.valrorio.book.pages.book.car.heche.create

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import cn.valrorio.book.pages.book.car.heche.HecheEntry
import cn.valrorio.book.pages.book.car.heche.HechePerson
import cn.valrorio.common.components.KeyboardCustomController

internal class OpenProfitKeyboardAction(
    private val heche: MutableState<HecheEntry>,
    private val routeState: MutableState<HecheRouteState>,
    private val overviewAuthStore: MutableState<Boolean>,
    private val overviewTipMuteUntil: MutableLongState,
    private val date: MutableState<String>,
    private val lastPayType: MutableState<String>,
    private val owner: MutableState<HechePerson>,
    private val isLoaded: MutableState<Boolean>,
    private val isUpt: MutableState<Boolean>,
    private val moneyKeyboardController: KeyboardCustomController
) : () -> Unit {
    /**
     * isLoaded and isUpt are both MutableState<Boolean>, so swapping them here would still compile
     * but pass the wrong flags.
     */
    override fun invoke() { bookCarHecheCreateCreatePageOpenProfitKeyboard(heche, routeState, overviewAuthStore, overviewTipMuteUntil, date, lastPayType, owner, isLoaded, isUpt, moneyKeyboardController) }
}
