/*
 * Forwards a contract request payload to the wholesale service and returns its result unchanged.
 */
package cn.valrorio.discover.pages.discover.wholesale.order

import cn.valrorio.discover.services.WholesaleActionResult
import cn.valrorio.discover.services.wholesaleService

private suspend fun fetchContract(payload: Map<String, Any>): WholesaleActionResult =
    wholesaleService.getContract(payload)
