/*
 * Packs the twenty-three values that onPayerPersonClick needs into one object, so the page can
 * pass an (Int) -> Unit callback whose argument goes last in the call. The state holders,
 * coroutine scope and route key are shared with the page, so changes the helper makes show up
 * there, and the reverse is also true. latestOnNavigate is a State, so the helper can read the
 * navigation lambda that is current at click time rather than one fixed when this object was
 * built.
 */
package cn.valrorio.book.pages.book.car.heche.create

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.book.pages.book.car.heche.HecheEntry
import cn.valrorio.book.pages.book.car.heche.HechePerson
import kotlinx.coroutines.CoroutineScope

// Function reference to the create page's onPayerPersonClick helper; the argument is the item index.
internal class OnPayerPersonClickFunction(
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
) : (Int) -> Unit {
    /**
     * p1 is not stored, so one instance can serve any index.
     */
    override fun invoke(p1: Int) {
        // Several parameters share a type: overviewAuthStore, isLoaded, isUpt, showBalance and
        // autoFocusAllMoneyDone are MutableState<Boolean>, and the Int and String holders also
        // repeat. A swapped argument here would still compile but would hand the helper the wrong
        // state.
        onPayerPersonClick(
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
