/*
 * Helpers over UserInfo: the login, real-name and VIP checks compare single fields, and JSON
 * conversion goes through org.json.
 */
package cn.valrorio.common.models

// 用户模型工具
object UserModel {
    fun createDefault(): UserInfo = UserInfo()


    /**
     * Any positive userId counts as logged in; zero or negative does not.
     */
    fun isLogged(user: UserInfo) = user.userId > 0L

    // 是否实名
    fun isRealNameVerified(user: UserInfo): Boolean {
        return user.identity.status == "已实名"
    }

    // 是否VIP
    fun isVip(user: UserInfo): Boolean {
        return user.vip.status == "有效"
    }


    // 转换为JSON字符串
    fun toJson(user: UserInfo): String {
        return org.json.JSONObject(user.toUserInfoMap()).toString()
    }

    // 从JSON字符串解析
    fun fromJson(json: String): UserInfo {
        // The "__ob_" key prefix is removed first, and any parse failure gives a default UserInfo
        // instead of throwing.
        return try {
            // 去掉键名中的 "__ob_" 前缀
            val cleanedJson = json.replace("\"__ob_", "\"")
            val jsonObject = org.json.JSONObject(cleanedJson)
            UserInfo(jsonObject)
        } catch (e: Exception) {
            UserInfo()
        }
    }
}
