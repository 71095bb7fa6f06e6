package cn.valrorio.book.pages.book.car.heche.create

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import cn.valrorio.book.pages.book.car.heche.HecheEntry
import cn.valrorio.book.pages.book.car.heche.HechePerson
import cn.valrorio.common.components.KeyboardCustomController
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics

/**
 * Captures everything openTransferMoneyKeyboard takes except the item index, which the caller
 * supplies when a row is tapped.
 */
private class OpenTransferMoneyKeyboardRef(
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
) : FunctionReferenceImpl(
      1,
      Intrinsics.Kotlin::class.java,
      "openTransferMoneyKeyboard",
      "BookCarHecheCreateCreatePage\$openTransferMoneyKeyboard(JLandroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableLongState;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Lcn/valrorio/common/components/KeyboardCustomController;I)V",
      0
  ), Function1<Int, Unit> {
  /**
   * Argument order must match the descriptor string above, with the Long colour first and the
   * index p1 last.
   */
  override fun invoke(p1: Int) {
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
