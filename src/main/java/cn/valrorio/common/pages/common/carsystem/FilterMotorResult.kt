/*
 * Keeps only the models whose fadongji and pailiang equal the chosen values, and a blank choice
 * matches every model. filteredGroups applies the test, and FilterResult wraps the groups it
 * keeps.
 */
package cn.valrorio.common.pages.common.carsystem

import cn.valrorio.common.services.CarModelGroup

internal fun filterMotorResult(
    sourceGroups: List<CarModelGroup>,
    selectedFadongji: String,
    selectedPailiang: String
): FilterResult {
    val filteredGroups = filteredGroups(sourceGroups) { model ->
        (selectedFadongji.isBlank() || model.fadongji == selectedFadongji) &&
                (selectedPailiang.isBlank() || model.pailiang == selectedPailiang)
    }
    return FilterResult(filteredGroups)
}
