/*
 * Wraps one mutable idcard string, defaulting to empty when omitted.
 */
package cn.valrorio.common.models

data class RecordIdcardDoc(
        var idcard: String = ""
)
