/*
 * Packages the create page's state holders into a no-argument function object that can be handed
 * to a list item as its click callback. Each invoke passes every holder to
 * bookCarHecheCreateCreatePageOnHecheItemClick. The holders are passed by reference, so the
 * handler sees their values at click time, not at construction.
 */
package cn.valrorio.book.pages.book.car.heche.create

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.book.pages.book.car.heche.HecheEntry
import cn.valrorio.book.pages.book.car.heche.HechePerson
import cn.valrorio.common.components.KeyboardCustomController
import kotlinx.coroutines.CoroutineScope

/**
 * routeKey is a plain String fixed at construction, so a changed key needs a new instance.
 * latestOnNavigate is a State, so each click uses whichever navigate callback it holds at that
 * moment.
 */
internal class HecheItemClickAction(
    private val moneyKeyboardController: KeyboardCustomController,
    private val scope: CoroutineScope,
    private val routeState: MutableState<HecheRouteState>,
    private val overviewAuthStore: MutableState<Boolean>,
    private val overviewTipMuteUntil: MutableLongState,
    private val book: MutableState<HecheBookData>,
    private val heche: MutableState<HecheEntry>,
    private val selectorBindings: MutableState<List<EventBinding>>,
    private val isLoaded: MutableState<Boolean>,
    private val isUpt: MutableState<Boolean>,
    private val routeKey: String,
    private val date: MutableState<String>,
    private val owner: MutableState<HechePerson>,
    private val hecheIndex: MutableState<Int>,
    private val lastPayType: MutableState<String>,
    private val customItems: MutableState<List<HechePayTypeItem>>,
    private val showBalance: MutableState<Boolean>,
    private val autoFocusAllMoneyDone: MutableState<Boolean>,
    private val itemIndex: MutableState<Int>,
    private val payTypeTarget: MutableState<String>,
    private val payTypeItemIndex: MutableState<Int>,
    private val pickerType: MutableState<String>,
    private val pickerItemIndex: MutableState<Int>,
    private val latestOnNavigate: State<(String, Map<String, Any?>) -> Unit>
) : () -> Unit {
    /**
     * The argument order must match the handler's parameters exactly. Several holders share a
     * type, such as the four MutableState<Int> and four MutableState<Boolean>, so a swap would
     * still compile but write to the wrong state.
     */
    override fun invoke() { bookCarHecheCreateCreatePageOnHecheItemClick(moneyKeyboardController, scope, routeState, overviewAuthStore, overviewTipMuteUntil, book, heche, selectorBindings, isLoaded, isUpt, routeKey, date, owner, hecheIndex, lastPayType, customItems, showBalance, autoFocusAllMoneyDone, itemIndex, payTypeTarget, payTypeItemIndex, pickerType, pickerItemIndex, latestOnNavigate) }
}
