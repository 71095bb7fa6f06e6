/*
 * Holds one phone string, which defaults to empty so the class can be built with no arguments.
 */
package cn.valrorio.common.models

data class RecordPhoneInfo(
    var phone: String = ""
)
