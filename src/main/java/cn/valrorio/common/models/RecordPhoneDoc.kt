/*
 * Wraps one mutable phone string; no format check is applied.
 */
package cn.valrorio.common.models

data class RecordPhoneDoc(
        var phone: String = ""
)
