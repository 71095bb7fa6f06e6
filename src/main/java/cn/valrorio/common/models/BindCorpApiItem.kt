/*
 * Mirrors BindCorpItem's first four fields, but each is nullable Any and defaults to null.
 */
package cn.valrorio.common.models

data class BindCorpApiItem(
    var id: Any? = null,
    var status: Any? = null,
    var name: Any? = null,
    var registerNumber: Any? = null
)
