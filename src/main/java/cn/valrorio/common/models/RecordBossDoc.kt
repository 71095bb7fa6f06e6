/*
 * Pairs a boss string with a Long bossId, defaulting to empty and 0L.
 */
package cn.valrorio.common.models

data class RecordBossDoc(
    var boss: String = "",
    var bossId: Long = 0L
)
