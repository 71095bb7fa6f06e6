/*
 * Stores the auxiliary-data response in the caller's Ref holder and reports its success flag.
 */
package cn.valrorio.book.services

import kotlin.jvm.internal.Ref

internal suspend fun BillService.requestAuxiliaryDataWithRetry(result: Ref.ObjectRef<AuxiliaryDataResult>, url: String, params: Map<String, Any?>): Boolean {
    result.element = requestAuxiliaryData(url = url, params = params)
    return result.element.success
}
