/*
 * Sends an evaluation payload map straight to wholesaleService.submitEvaluate and returns its
 * result.
 */
package cn.valrorio.discover.pages.discover.wholesale.evaluation

import cn.valrorio.discover.services.WholesaleActionResult
import cn.valrorio.discover.services.wholesaleService

internal suspend fun submitEvaluateAction(payload: Map<String, Any?>): WholesaleActionResult =
    wholesaleService.submitEvaluate(payload)
