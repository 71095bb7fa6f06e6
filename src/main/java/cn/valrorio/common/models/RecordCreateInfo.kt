/*
 * Holds a mutable user id and phone, defaulting to zero and empty.
 */
package cn.valrorio.common.models

data class RecordCreateInfo(
        var userId: Long = 0,
        var phone: String = ""
)
