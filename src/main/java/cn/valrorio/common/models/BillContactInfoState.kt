/*
 * Process-wide singleton holding one shared book state and one record state, which any caller can
 * change.
 */
package cn.valrorio.common.models

object BillContactInfoState  {
    val book = BillContactInfoBookState()
    val info = BillContactInfoRecordState()
}
