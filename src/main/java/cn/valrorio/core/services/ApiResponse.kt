/*
 * Generic response envelope holding status, optional code, message and payload; every field
 * defaults.
 */
package cn.valrorio.core.services

data class ApiResponse<T>(
    val status: Int = 0,
    val code: Int? = null,
    val msg: String = "",
    val data: T? = null,
)
