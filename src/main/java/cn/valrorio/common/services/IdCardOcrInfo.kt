/*
 * Carries name, idcard and address as non-null strings.
 */
package cn.valrorio.common.services

data class IdCardOcrInfo(
    val name: String,
    val idcard: String,
    val address: String,
)
