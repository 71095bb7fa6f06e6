/*
 * Holds a single status string, which stays empty unless a value is given.
 */
package cn.valrorio.common.models

data class ServiceInfo(
    var status: String = ""
)
