/*
 * Loads one page of evaluations of the given score type for the user described by target.
 */
package cn.valrorio.discover.pages.discover.citywide.common

import cn.valrorio.discover.services.CitywideEvaluatesResponse
import cn.valrorio.discover.services.citywideService

internal suspend fun loadCitywideEvaluates(
    target: Map<String, Any?>,
    scoreType: String,
    nextPage: Int
): CitywideEvaluatesResponse? {
    // Each request asks for ten evaluations on the given page, using the target's userId.
    return citywideService.getEvaluates(
        target.cwLong("userId"),
        scoreType,
        nextPage,
        10
    )
}
