/*
 * Binds nine page state holders to onRebackToggle as a no-argument callback. Each one is passed by
 * reference, so whatever the helper reads or changes is the page's own state, not a copy.
 */
package cn.valrorio.book.pages.book.car.heche.create

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import cn.valrorio.book.pages.book.car.heche.HecheEntry
import cn.valrorio.book.pages.book.car.heche.HechePerson

// Function reference to the create page's onRebackToggle helper.
internal class OnRebackToggleFunction(
    private val routeState: MutableState<HecheRouteState>,
    private val overviewAuthStore: MutableState<Boolean>,
    private val overviewTipMuteUntil: MutableLongState,
    private val heche: MutableState<HecheEntry>,
    private val date: MutableState<String>,
    private val lastPayType: MutableState<String>,
    private val owner: MutableState<HechePerson>,
    private val isLoaded: MutableState<Boolean>,
    private val isUpt: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // overviewAuthStore, isLoaded and isUpt are all MutableState<Boolean>, so their positions
        // must match the helper's signature exactly.
        onRebackToggle(
            routeState,
            overviewAuthStore,
            overviewTipMuteUntil,
            heche,
            date,
            lastPayType,
            owner,
            isLoaded,
            isUpt
        )
    }
}
