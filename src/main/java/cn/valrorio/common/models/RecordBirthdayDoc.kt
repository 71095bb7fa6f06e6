/*
 * Pairs a birthday string with an Int birthdayType that defaults to 0.
 */
package cn.valrorio.common.models

data class RecordBirthdayDoc(
    var birthday: String = "",
    var birthdayType: Int = 0
)
