/*
 * Sends a date-range payload by HTTP POST and returns the response as a map.
 */
package cn.valrorio.book.pages.book.manage.contacts.date_range

import cn.valrorio.core.services.httpManager

internal suspend fun postDateRange(payload: Map<String, Any?>): Map<String, Any?> =
    httpManager.post("accountBook/set/contact/dateRange", payload)
