package cn.valrorio.book.pages.book.car.heche.create

import androidx.compose.runtime.MutableState

// Function reference to the create page's getBalance helper.
internal class BalanceFunction(
    private val showBalance: MutableState<Boolean>,
    private val customItems: MutableState<List<HechePayTypeItem>>
) : (String) -> String {
    /**
     * Forwards the string argument with the captured showBalance and customItems states, and
     * returns the helper's result unchanged. The states are read at call time, so the result
     * reflects their current values.
     */
    override fun invoke(p0: String): String = getBalance(showBalance, customItems, p0)
}
