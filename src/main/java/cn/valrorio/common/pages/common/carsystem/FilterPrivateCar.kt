/*
 * Filters private-car groups by motor, gearbox, drive and battery, where a blank selection accepts
 * any value. When updateOptions is true, the distinct non-blank gearbox, drive and battery values
 * of matching entries are gathered in first-seen order so the caller can refresh those option
 * lists. When it is false, the option lists are null and every update flag is false.
 */
package cn.valrorio.common.pages.common.carsystem

import cn.valrorio.common.services.CarModelGroup

fun filterPrivateCar(
    sourceGroups: List<CarModelGroup>,
    updateOptions: Boolean,
    selectedMotor: String,
    selectedGearbox: String,
    selectedDrive: String,
    selectedBattery: String
): FilterResult {
    val gearboxOrder = linkedSetOf<String>()
    val driveValues = linkedSetOf<String>()
    val batteryValues = linkedSetOf<String>()

    val groups = filteredGroups(sourceGroups) {
        // Only the motor text before its first space is compared, so selecting "A" matches a motor
        // of "A B"; a null motor is treated as empty.
        val motorOk = selectedMotor.isBlank() || (it.carMotor.orEmpty().substringBefore(" ")) == selectedMotor
        val gearboxOk = selectedGearbox.isBlank() || it.carGearbox == selectedGearbox
        val driveOk = selectedDrive.isBlank() || it.drive == selectedDrive
        val batteryOk = selectedBattery.isBlank() || it.battery == selectedBattery
        val matched = motorOk && gearboxOk && driveOk && batteryOk

        // Options come only from entries that pass every current filter, so each list shows just
        // the values still reachable from the present selection.
        if (matched && updateOptions) {
            it.carGearbox.takeIf { value -> !value.isNullOrBlank() }?.let(gearboxOrder::add)
            it.drive.takeIf { value -> !value.isNullOrBlank() }?.let(driveValues::add)
            it.battery.takeIf { value -> !value.isNullOrBlank() }?.let(batteryValues::add)
        }

        matched
    }

    // Values without 自动 sort before those that contain it, so one starting with 6 that lacks it
    // precedes one starting with 4 that has it; sortedWith is stable, so ties keep first-seen
    // order.
    return FilterResult(
        groups = groups,
        // Gearbox options are ordered by kind first, then by the leading digit (0 when there is none)
        gearboxOptions = if (updateOptions) gearboxOrder.sortedWith(compareBy<String> { it.contains("自动") }.thenBy { it.firstOrNull()?.digitToIntOrNull() ?: 0 }) else null,
        driveOptions = if (updateOptions) driveValues.toList() else null,
        batteryOptions = if (updateOptions) batteryValues.toList() else null,
        updateGearbox = updateOptions,
        updateDrive = updateOptions,
        updateBattery = updateOptions
    )
}
