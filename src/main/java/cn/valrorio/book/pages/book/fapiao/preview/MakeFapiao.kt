/*
 * Posts a body built by the caller, unchanged, to the makeFapiao endpoint.
 */
package cn.valrorio.book.pages.book.fapiao.preview

import cn.valrorio.core.services.httpManager

internal suspend fun makeFapiao(
    body: Map<String, Any?>,
): Map<String, Any?> =
    httpManager.post(
        url = "book/fapiao/makeFapiao",
        data = body,
    )
