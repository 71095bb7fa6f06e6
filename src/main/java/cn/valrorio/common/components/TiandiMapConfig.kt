package cn.valrorio.common.components

/**
 * Map setup values; lonlat is a plain list, so nothing here checks its length.
 */
data class TiandiMapConfig(
    val mapId: String,
    val mapKey: String,
    val lonlat: List<Double>,
    val zoom: Int,
    val copyrightBottom: Int,
)
