/*
 * Wraps one mutable education string; the empty default permits no-argument construction.
 */
package cn.valrorio.common.models

data class RecordEducationDoc(
        var education: String = ""
)
