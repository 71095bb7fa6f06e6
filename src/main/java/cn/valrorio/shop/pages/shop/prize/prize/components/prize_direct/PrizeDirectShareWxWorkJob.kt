/*
 * Forwards run to state.shareWxWork with no arguments, adding no logic of its own.
 */
package cn.valrorio.shop.pages.shop.prize.prize.components.prize_direct

internal class PrizeDirectShareWxWorkJob(
    private val state: PrizeDirectState,
) {
    suspend fun run() {
        state.shareWxWork()
    }
}
