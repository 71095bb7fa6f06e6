/*
 * Holds workSt as a mutable integer that starts at zero when it is not given.
 */
package cn.valrorio.common.models

data class RecordWorkStatusDoc(
    var workSt: Int = 0
)
