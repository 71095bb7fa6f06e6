package cn.valrorio.common.components

import org.json.JSONObject

/**
 * A decoded bridge message: a type tag and its JSON payload.
 */
private data class TiandiBridgeMessage(
    val type: String,
    val data: JSONObject,
)
