/*
 * Six string fields, each defaulting to empty so any subset can be supplied.
 */
package cn.valrorio.common.services

data class OssConfig(
    val accessid: String = "",
    val policy: String = "",
    val signature: String = "",
    val dir: String = "",
    val host: String = "",
    val expire: String = ""
)
