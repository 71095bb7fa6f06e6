/*
 * Builds a suspend block that posts the create-book request, converted to a map, and returns the
 * response as a map.
 */
package cn.valrorio.book.pages.book.manage.create

import cn.valrorio.core.services.httpManager
import kotlinx.coroutines.CoroutineScope

internal fun createBookResponseBlock(
    request: CreateBookRequest
): suspend CoroutineScope.() -> Map<String, Any?> =
    {
        httpManager.post(
            "accountBook/create/v2",
            request.toMap()
        )
    }
