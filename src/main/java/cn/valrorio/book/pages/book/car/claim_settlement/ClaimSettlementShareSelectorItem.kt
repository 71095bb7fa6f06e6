/*
 * One share selector option: a label plus an always flag.
 */
package cn.valrorio.book.pages.book.car.claim_settlement

data class ClaimSettlementShareSelectorItem(
    val label: String,
    val always: Boolean = false
) {
    /**
     * Keys match the property names, and linkedMapOf keeps label before always.
     */
    fun toRouteMap(): Map<String, Any> = linkedMapOf(
        "label" to label,
        "always" to always
    )
}
