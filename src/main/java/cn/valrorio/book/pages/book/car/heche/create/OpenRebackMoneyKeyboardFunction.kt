/*
 * Binds keyboardMoneyTextColor, the keyboard controller and ten page state holders to
 * openRebackMoneyKeyboard as an (Int) -> Unit callback, with the Int passed last. The parameter
 * order differs from the all-money variant: itemIndex comes before date here but after owner
 * there, so a call copied from one class into the other would be wrong.
 */
package cn.valrorio.book.pages.book.car.heche.create

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import cn.valrorio.book.pages.book.car.heche.HecheEntry
import cn.valrorio.book.pages.book.car.heche.HechePerson
import cn.valrorio.common.components.KeyboardCustomController

// Function reference to the create page's openRebackMoneyKeyboard helper; the argument is the item index.
internal class OpenRebackMoneyKeyboardFunction(
    private val keyboardMoneyTextColor: Long,
    private val heche: MutableState<HecheEntry>,
    private val routeState: MutableState<HecheRouteState>,
    private val overviewAuthStore: MutableState<Boolean>,
    private val overviewTipMuteUntil: MutableLongState,
    private val itemIndex: MutableState<Int>,
    private val date: MutableState<String>,
    private val lastPayType: MutableState<String>,
    private val owner: MutableState<HechePerson>,
    private val isLoaded: MutableState<Boolean>,
    private val isUpt: MutableState<Boolean>,
    private val moneyKeyboardController: KeyboardCustomController
) : (Int) -> Unit {
    /**
     * p1 is passed alongside the itemIndex holder, so the helper receives both the index argument
     * and the stored index.
     */
    override fun invoke(p1: Int) {
        openRebackMoneyKeyboard(
            keyboardMoneyTextColor,
            heche,
            routeState,
            overviewAuthStore,
            overviewTipMuteUntil,
            itemIndex,
            date,
            lastPayType,
            owner,
            isLoaded,
            isUpt,
            moneyKeyboardController,
            p1
        )
    }
}
