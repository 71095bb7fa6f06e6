/*
 * Carries step-one loss/gain check flags and lists, which toRouteMap flattens into a name-keyed
 * map.
 */
package cn.valrorio.finance.pages.bookset.checkout.components.step1

/**
 * Both flags default to false and every list to empty.
 */
internal data class Step1CheckLossGainData(
    val need: Boolean = false,
    val lastNeed: Boolean = false,
    val vids: List<Any?> = emptyList(),
    val lastVids: List<Any?> = emptyList(),
    val jours: List<Any?> = emptyList()
) { fun toRouteMap() = mapOf("need" to need, "lastNeed" to lastNeed, "vids" to vids, "lastVids" to lastVids, "jours" to jours) }
