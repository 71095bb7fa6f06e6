/*
 * Posts a flow's starter list to apprflow/uptStarter, with each person converted by toRouteMap,
 * plus the user and current book id, and returns the response map.
 */
package cn.valrorio.book.pages.book.manage.appr.create

import androidx.compose.runtime.MutableLongState

import cn.valrorio.core.services.httpManager

suspend fun saveStarterRequest(
    userId: Long,
    flowId: Long,
    starter: List<CreateFlowPerson>,
    bookId: MutableLongState,
): Map<String, Any> = httpManager.post(
    url = "apprflow/uptStarter",
    data = mapOf(
        "userId" to userId,
        "bookId" to bookIdValue(bookId),
        "id" to flowId,
        "starter" to starter.map { it.toRouteMap() },
    ),
)
