/*
 * Packs the many states, the coroutine scope, routeKey and the latest navigation callback that a
 * payee tap needs into one Int callback, so a caller supplies only an index. Each invoke passes
 * every captured value, in declared order and with the Int last, to onPayeePersonClick.
 */
package cn.valrorio.book.pages.book.car.heche.create

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.book.pages.book.car.heche.HecheEntry
import cn.valrorio.book.pages.book.car.heche.HechePerson
import kotlinx.coroutines.CoroutineScope

/**
 * The fields hold MutableState and State references rather than their values, so
 * onPayeePersonClick works with whatever they contain at call time, not at construction.
 */
internal class OnPayeePersonClickRef(
  private val routeState: MutableState<HecheRouteState>,
  private val overviewAuthStore: MutableState<Boolean>,
  private val overviewTipMuteUntil: MutableLongState,
  private val heche: MutableState<HecheEntry>,
  private val itemIndex: MutableState<Int>,
  private val selectorBindings: MutableState<List<EventBinding>>,
  private val scope: CoroutineScope,
  private val isLoaded: MutableState<Boolean>,
  private val isUpt: MutableState<Boolean>,
  private val routeKey: String,
  private val book: MutableState<HecheBookData>,
  private val date: MutableState<String>,
  private val owner: MutableState<HechePerson>,
  private val hecheIndex: MutableState<Int>,
  private val lastPayType: MutableState<String>,
  private val customItems: MutableState<List<HechePayTypeItem>>,
  private val showBalance: MutableState<Boolean>,
  private val autoFocusAllMoneyDone: MutableState<Boolean>,
  private val payTypeTarget: MutableState<String>,
  private val payTypeItemIndex: MutableState<Int>,
  private val pickerType: MutableState<String>,
  private val pickerItemIndex: MutableState<Int>,
  private val latestOnNavigate: State<(String, Map<String, Any?>) -> Unit>
) : Function1<Int, Unit> {
  override fun invoke(p1: Int) {
    // The argument order must match onPayeePersonClick's parameters. Several share a type, such as
    // MutableState<Int> for itemIndex, hecheIndex, payTypeItemIndex and pickerItemIndex, so
    // swapping two of them would still compile but pass the wrong state.
    onPayeePersonClick(
        routeState,
        overviewAuthStore,
        overviewTipMuteUntil,
        heche,
        itemIndex,
        selectorBindings,
        scope,
        isLoaded,
        isUpt,
        routeKey,
        book,
        date,
        owner,
        hecheIndex,
        lastPayType,
        customItems,
        showBalance,
        autoFocusAllMoneyDone,
        payTypeTarget,
        payTypeItemIndex,
        pickerType,
        pickerItemIndex,
        latestOnNavigate,
        p1
    )
  }

}
