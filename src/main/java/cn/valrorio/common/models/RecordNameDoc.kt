/*
 * Wraps one mutable realname string, empty unless set at construction.
 */
package cn.valrorio.common.models

data class RecordNameDoc(
        var realname: String = ""
)
