/*
 * Posts one subsidiary template's content for a book and returns the response parsed as a map.
 */
package cn.valrorio.book.pages.book.contract.setting.subsidiary

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import cn.valrorio.core.services.httpManager

/**
 * Values are read from the states once, when the call runs; index 2 is sent with type "m2".
 */
suspend fun subsidiaryContractRequest(
    currentBookId: Long,
    type: MutableState<String>,
    version: MutableState<String>,
    index: MutableIntState,
    content: MutableState<String>
) = httpManager.post<Map<String, Any?>>("contract/set/contractSubsidiary", mapOf(
    "bookId" to currentBookId,
    "contractType" to type.value,
    "contractVersion" to version.value,
    "type" to "m${index.intValue}",
    "content" to content.value
))
