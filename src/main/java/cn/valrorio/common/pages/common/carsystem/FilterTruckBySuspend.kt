/*
 * Narrows truck groups by trailer and suspension texts read through truckText, where a blank
 * selection accepts any value; only the groups are set on the result.
 */
package cn.valrorio.common.pages.common.carsystem

import cn.valrorio.common.services.CarModelGroup

fun filterTruckBySuspend(
    sourceGroups: List<CarModelGroup>,
    selectedTrailer: String,
    selectedSuspend: String
): FilterResult {
    val groups = filteredGroups(sourceGroups) {
        val trailerOk = selectedTrailer.isBlank() || truckText(it, "trailer") == selectedTrailer
        val suspendOk = selectedSuspend.isBlank() || truckText(it, "suspend") == selectedSuspend
        trailerOk && suspendOk
    }

    return FilterResult(groups = groups)
}
