/*
 * Posts the current follow record's id to the given url and returns the response as a map.
 */
package cn.valrorio.book.pages.book.car.customer.records

import androidx.compose.runtime.MutableState
import cn.valrorio.core.services.httpManager

internal suspend fun postDeleteRecord(
    url: String,
    follow: MutableState<RecordsFollowData>,
): Map<String, Any?> =
    httpManager.post(url, mapOf("id" to follow.value.id))
