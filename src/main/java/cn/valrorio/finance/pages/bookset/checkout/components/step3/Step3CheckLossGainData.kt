/*
 * Carries the loss/gain check flags and untyped lists, and turns them into a string-keyed map.
 */
package cn.valrorio.finance.pages.bookset.checkout.components.step3

// 损益核对数据
data class Step3CheckLossGainData(
    val need: Boolean = false,
    val lastNeed: Boolean = false,
    val vids: List<Any?> = emptyList(),
    val lastVids: List<Any?> = emptyList(),
    val jours: List<Any?> = emptyList()
) {
    /**
     * Keys match the property names, and values go in untyped, so readers must cast them.
     */
    fun toRouteMap(): Map<String, Any?> {
        return mapOf(
            "need" to need,
            "lastNeed" to lastNeed,
            "vids" to vids,
            "lastVids" to lastVids,
            "jours" to jours
        )
    }
}
