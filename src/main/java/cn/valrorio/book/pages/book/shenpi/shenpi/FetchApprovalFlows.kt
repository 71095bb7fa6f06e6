/*
 * Posts the given request parameters to "apprflow/getFlows" and returns the response as a map.
 */
package cn.valrorio.book.pages.book.shenpi.shenpi

import cn.valrorio.core.services.httpManager

private suspend fun fetchApprovalFlows(requestParams: Map<String, Long>): Map<String, Any> {
    return httpManager.post("apprflow/getFlows", requestParams)
}
