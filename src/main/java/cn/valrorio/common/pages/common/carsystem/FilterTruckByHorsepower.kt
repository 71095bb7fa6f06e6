/*
 * Narrows truck groups by horsepower, where a blank selection accepts any value. It gathers the
 * distinct drive texts of matching entries in first-seen order as the new drive options, and
 * always flags the drive list for update.
 */
package cn.valrorio.common.pages.common.carsystem

import cn.valrorio.common.services.CarModelGroup

fun filterTruckByHorsepower(
    sourceGroups: List<CarModelGroup>,
    selectedHorsepower: String
): FilterResult {
    val driveValues = linkedSetOf<String>()
    val groups = filteredGroups(sourceGroups) {
        val matched = selectedHorsepower.isBlank() || it.horsepower == selectedHorsepower
        if (matched) {
            // Blank drive texts are skipped, so the option list never holds an empty entry.
            truckText(it, "drive").takeIf(String::isNotBlank)?.let(driveValues::add)
        }
        matched
    }

    return FilterResult(
        groups = groups,
        driveOptions = driveValues.toList(),
        updateDrive = true
    )
}
