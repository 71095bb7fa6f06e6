/*
 * Holds an enterprise's id, status, name and register number, all untyped and nullable.
 */
package cn.valrorio.common.models

data class CorpApiItem (
        var id: Any? = null,
        var status: Any? = null,
        var name: Any? = null,
        var registerNumber: Any? = null
)
