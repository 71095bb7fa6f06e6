/*
 * Wraps the lossgain settings and turns them into a nested map under the key "lossgain".
 */
package cn.valrorio.finance.pages.bookset.checkout.components.step2

internal data class Step2CheckData(
    val lossgain: Step2CheckLossGainData = Step2CheckLossGainData(),
) {
    fun toRouteMap(): Map<String, Any?> = mapOf(
        "lossgain" to lossgain.toRouteMap(),
    )
}
