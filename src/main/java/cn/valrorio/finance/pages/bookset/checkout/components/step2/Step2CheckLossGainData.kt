/*
 * Holds the need and lastNeed flags, which are false by default, and the vids, lastVids and jours
 * lists, which are empty by default; toRouteMap puts each one in the map under its own property
 * name.
 */
package cn.valrorio.finance.pages.bookset.checkout.components.step2

internal data class Step2CheckLossGainData(
    val need: Boolean = false,
    val lastNeed: Boolean = false,
    val vids: List<Any?> = emptyList(),
    val lastVids: List<Any?> = emptyList(),
    val jours: List<Any?> = emptyList(),
) {
    fun toRouteMap(): Map<String, Any?> = mapOf(
        "need" to need,
        "lastNeed" to lastNeed,
        "vids" to vids,
        "lastVids" to lastVids,
        "jours" to jours,
    )
}
