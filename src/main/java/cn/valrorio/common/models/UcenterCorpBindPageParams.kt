/*
 * Carries an untyped nullable event and corp name, both defaulting to null.
 */
package cn.valrorio.common.models

data class UcenterCorpBindPageParams(
    var event: Any? = null,
    var corpName: Any? = null
)
