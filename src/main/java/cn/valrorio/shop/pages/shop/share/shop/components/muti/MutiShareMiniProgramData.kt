package cn.valrorio.shop.pages.shop.share.shop.components.muti

/**
 * Every field defaults, so callers set only what one share target needs; the empty strings and
 * false flags are the values sent when a field is not set.
 */
data class MutiShareMiniProgramData(
    val userName:String = "",
    val path :String = "",
    val webpageUrl :String = "",
    // miniprogramType字段 0-正式版 1-开发版 2-体验版
    val miniprogramType:Int = 0,
    //withShareTicket 字段 是否使用带 shareTicket 的转发详情
    val withShareTicket:Boolean = false,
    val disableForward:Boolean = false,
    //isUpdatableMessage 字段 是否是动态消息。
    val isUpdatableMessage:Boolean = false,
    //isSecretMessage 字段 是否是加密的消息
    val isSecretMessage:Boolean = false,
    //字段  将要分享的抖音视频id
    val dyid : String = "",
    //字段  将要分享的快手视频id
    val ksid:String = "",
    val imageId :String = ""
)
