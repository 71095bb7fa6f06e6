/*
 * Binds the money keyboard controller, a text color and the entry states into an Int callback. For
 * each index it receives, the callback opens the transfer-money keyboard through
 * openTransferMoneyKeyboard.
 */
package cn.valrorio.book.pages.book.car.heche.create

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import cn.valrorio.book.pages.book.car.heche.HecheEntry
import cn.valrorio.book.pages.book.car.heche.HechePerson
import cn.valrorio.common.components.KeyboardCustomController

internal class OpenTransferMoneyKeyboardRef(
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
) : Function1<Int, Unit> {
  override fun invoke(p1: Int) {
    // The Int from the caller goes last, after the controller, matching
    // openTransferMoneyKeyboard's parameter order.
    openTransferMoneyKeyboard(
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
