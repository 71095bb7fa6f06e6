/*
 * Holds a message's title, description, thumbnail and share type, plus optional callbacks for
 * incoming requests and responses.
 */
package cn.valrorio.common.services

import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp

data class MessageConfig(
    val title: String = "",
    val description: String = "",
    val thumb: String = "",
    val shareType: Int = 0,
    val onReq: ((BaseReq) -> Unit)? = null,
    val onResp: ((BaseResp) -> Unit)? = null,
)
