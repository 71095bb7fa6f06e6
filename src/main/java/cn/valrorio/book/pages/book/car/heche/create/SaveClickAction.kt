/*
 * Turns the save button's state into a no-argument callback that forwards every holder to
 * bookCarHecheCreateCreatePageOnSaveClick on each press. The clicked flag and isUpt are passed by
 * reference, so the handler can read and update them.
 */
package cn.valrorio.book.pages.book.car.heche.create

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.book.pages.book.car.heche.HecheEntry
import cn.valrorio.book.pages.book.car.heche.HechePerson
import kotlinx.coroutines.CoroutineScope

internal class SaveClickAction(
    private val scope: CoroutineScope,
    private val routeState: MutableState<HecheRouteState>,
    private val overviewAuthStore: MutableState<Boolean>,
    private val overviewTipMuteUntil: MutableLongState,
    private val heche: MutableState<HecheEntry>,
    private val date: MutableState<String>,
    private val lastPayType: MutableState<String>,
    private val owner: MutableState<HechePerson>,
    private val latestOnBack: State<() -> Unit>,
    private val clicked: MutableState<Boolean>,
    private val book: MutableState<HecheBookData>,
    private val isUpt: MutableState<Boolean>
) : () -> Unit {
    /**
     * latestOnBack is a State, so each save uses whichever back callback it currently holds rather
     * than one captured when the action was built.
     */
    override fun invoke() { bookCarHecheCreateCreatePageOnSaveClick(scope, routeState, overviewAuthStore, overviewTipMuteUntil, heche, date, lastPayType, owner, latestOnBack, clicked, book, isUpt) }
}
