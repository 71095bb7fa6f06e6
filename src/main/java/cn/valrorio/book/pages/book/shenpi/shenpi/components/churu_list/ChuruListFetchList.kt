/*
 * Posts the request map to the list endpoint and returns httpManager's result map directly.
 */
package cn.valrorio.book.pages.book.shenpi.shenpi.components.churu_list

import cn.valrorio.core.services.httpManager

/**
 * 请求出入审批列表。
 */
internal suspend fun fetchChuruList(request: Map<String,Long>) : Map<String, Any> {
    return httpManager.post("bill/churu/getList?", request)
}
