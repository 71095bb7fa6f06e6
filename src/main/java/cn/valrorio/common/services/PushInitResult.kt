package cn.valrorio.common.services

data class PushInitResult(
    val success: Boolean,
    val vendor: PushVendor,
    val token: String = "",
    val message: String = ""
)
