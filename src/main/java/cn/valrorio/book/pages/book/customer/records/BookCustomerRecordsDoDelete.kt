/*
 * Sends a POST to url whose body maps "id" to the follow record's id, read from follow.value at
 * call time.
 */
package cn.valrorio.book.pages.book.customer.records

import androidx.compose.runtime.MutableState
import cn.valrorio.core.services.httpManager

internal suspend fun bookCustomerRecordsDoDelete(
    url: String,
    follow: MutableState<RecordsFollowData>,
) = httpManager.post<Map<String, Any?>>(url, mapOf("id" to follow.value.id))
