package cn.valrorio.shop.pages.shop.share.shop.components.link

//小程序分享数据
data class LinkShareMiniProgramData(
    //微信原始ID
    val userName: String = "",
    //页面路径
    val path: String = "",
    //小程序页URL(低版本微信兼容打开)
    val webpageUrl: String = "",
    //小程序类型
    val miniprogramType: Int = 0,
    //是否需要分享票据
    val withShareTicket: Boolean = false,
    //是否禁用转发
    val disableForward: Boolean = false,
    //消息可更新
    val isUpdatableMessage: Boolean = false,
    //私密消息
    val isSecretMessage: Boolean = false,

    //抖音ID
    val dyid: String = "",
    //快手ID
    val ksid: String = "",
    //分享图
    val imageId: String = ""
)
