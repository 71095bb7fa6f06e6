/*
 * Narrows truck groups by trailer text, where a blank selection accepts any value. It gathers the
 * distinct suspension texts of matching entries in first-seen order as the new suspension options,
 * and always flags that list for update.
 */
package cn.valrorio.common.pages.common.carsystem

import cn.valrorio.common.services.CarModelGroup

fun filterTruckByTrailer(
    sourceGroups: List<CarModelGroup>,
    selectedTrailer: String
): FilterResult {
    val suspendValues = linkedSetOf<String>()
    val groups = filteredGroups(sourceGroups) {
        val matched = selectedTrailer.isBlank() || truckText(it, "trailer") == selectedTrailer
        if (matched) {
            // Blank suspension texts are skipped, so the options never include an empty choice.
            truckText(it, "suspend").takeIf(String::isNotBlank)?.let(suspendValues::add)
        }
        matched
    }

    return FilterResult(
        groups = groups,
        suspendOptions = suspendValues.toList(),
        updateSuspend = true
    )
}
