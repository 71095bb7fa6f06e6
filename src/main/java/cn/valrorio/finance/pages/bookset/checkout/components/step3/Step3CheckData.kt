/*
 * Wraps the loss/gain check data and can turn it into a nested map for route arguments.
 */
package cn.valrorio.finance.pages.bookset.checkout.components.step3

// 核对总数据
data class Step3CheckData(
    val lossgain: Step3CheckLossGainData = Step3CheckLossGainData()
) {
    /**
     * Nests the loss/gain map under the key "lossgain".
     */
    fun toRouteMap(): Map<String, Any?> {
        return mapOf(
            "lossgain" to lossgain.toRouteMap()
        )
    }
}
