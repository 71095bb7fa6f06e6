package cn.valrorio.user.pages.user.uinfo.logout.delete

import cn.valrorio.core.services.httpManager

/**
 * Sends the phone as the single "phone" field to the "code/get" endpoint and returns the post
 * result.
 */
suspend fun getCodeResponse(phone: String) =
    mapOf(Pair("phone", phone)).let { httpManager.post("code/get", it) }
