/*
 * Response wrapper holding a status, a nullable code, two message strings and a list of Corp
 * records, all with defaults.
 */
package cn.valrorio.common.models

data class CorpResponse(var status: Int = 0,
                        var code: Int? = null,
                        var msg: String = "",
                        var data: List<Corp> = listOf(),
                        var message: String = "")
