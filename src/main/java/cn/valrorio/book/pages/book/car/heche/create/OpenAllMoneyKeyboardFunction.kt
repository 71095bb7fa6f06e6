/*
 * Binds keyboardMoneyTextColor, the keyboard controller and ten page state holders to
 * openAllMoneyKeyboard, giving a no-argument callback. keyboardMoneyTextColor is a plain Long
 * captured at construction, so a changed value needs a new instance. The holders stay live.
 */
package cn.valrorio.book.pages.book.car.heche.create

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import cn.valrorio.book.pages.book.car.heche.HecheEntry
import cn.valrorio.book.pages.book.car.heche.HechePerson
import cn.valrorio.common.components.KeyboardCustomController

// Function reference to the create page's openAllMoneyKeyboard helper.
internal class OpenAllMoneyKeyboardFunction(
    private val keyboardMoneyTextColor: Long,
    private val heche: MutableState<HecheEntry>,
    private val routeState: MutableState<HecheRouteState>,
    private val overviewAuthStore: MutableState<Boolean>,
    private val overviewTipMuteUntil: MutableLongState,
    private val date: MutableState<String>,
    private val lastPayType: MutableState<String>,
    private val owner: MutableState<HechePerson>,
    private val itemIndex: MutableState<Int>,
    private val isLoaded: MutableState<Boolean>,
    private val isUpt: MutableState<Boolean>,
    private val moneyKeyboardController: KeyboardCustomController
) : () -> Unit {
    override fun invoke() {
        // Unlike the reback variant, this call passes no index argument. The helper gets the index
        // here only through the itemIndex holder.
        openAllMoneyKeyboard(
            keyboardMoneyTextColor,
            heche,
            routeState,
            overviewAuthStore,
            overviewTipMuteUntil,
            date,
            lastPayType,
            owner,
            itemIndex,
            isLoaded,
            isUpt,
            moneyKeyboardController
        )
    }
}
