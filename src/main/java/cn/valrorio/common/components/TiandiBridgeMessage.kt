/*
 * Pairs a message type string with its JSON object payload.
 */
package cn.valrorio.common.components

import org.json.JSONObject

internal data class TiandiBridgeMessage(
    val type: String,
    val data: JSONObject,
)
