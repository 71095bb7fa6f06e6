/*
 * Holds contractFile as an untyped list of Any, empty by default.
 */
package cn.valrorio.common.models

data class RecordContractFileDoc(var contractFile: List<Any> = listOf())
