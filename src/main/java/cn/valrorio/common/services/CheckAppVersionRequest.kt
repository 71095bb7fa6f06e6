/*
 * Groups platform, brand and version into one value; none of the three has a default.
 */
package cn.valrorio.common.services

data class CheckAppVersionRequest(
    val platform: String,
    val brand: String,
    val version: String
)
