/*
 * Narrows truck groups by horsepower and by the drive text read through truckText, where a blank
 * selection accepts any value; only the groups are set on the result.
 */
package cn.valrorio.common.pages.common.carsystem

import cn.valrorio.common.services.CarModelGroup

fun filterTruckByDrive(
    sourceGroups: List<CarModelGroup>,
    selectedHorsepower: String,
    selectedDrive: String
): FilterResult {
    val groups = filteredGroups(sourceGroups) {
        val horsepowerOk = selectedHorsepower.isBlank() || it.horsepower == selectedHorsepower
        val driveOk = selectedDrive.isBlank() || truckText(it, "drive") == selectedDrive
        horsepowerOk && driveOk
    }

    return FilterResult(groups = groups)
}
