/*
 * POSTs the request, converted to a map, to book/fapiao/uptCompany and returns the response map.
 */
package cn.valrorio.book.pages.book.fapiao.company.add

import cn.valrorio.core.services.httpManager

suspend fun postUptCompany(payload: SaveCompanyRequest): Map<String, Any?> = httpManager
    .post("book/fapiao/uptCompany", payload.toMap())
