/*
 * Wraps a mutable list of idcard image strings, empty by default.
 */
package cn.valrorio.common.models

data class RecordIdcardImgsDoc(
        var idcardImgs: List<String> = listOf()
)
