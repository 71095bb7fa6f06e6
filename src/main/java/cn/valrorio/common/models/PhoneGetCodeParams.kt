/*
 * Single-field holder for a phone number, empty by default.
 */
package cn.valrorio.common.models

data class PhoneGetCodeParams(
        var phone: String = ""
)
