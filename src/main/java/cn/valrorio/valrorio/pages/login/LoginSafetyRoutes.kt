/*
 * Normalizes scene names and passwords, mapping anything unrecognized to an empty string.
 */
package cn.valrorio.valrorio.pages.login

object LoginSafetyRoutes {
    const val SCENE_LOGIN = "login"
    const val SCENE_AUTO_LOGIN = "auto_login"

    fun normalizeScene(value: String): String =
        when (value.trim()) {
            SCENE_LOGIN -> SCENE_LOGIN
            SCENE_AUTO_LOGIN -> SCENE_AUTO_LOGIN
            else -> ""
        }

    fun normalizePassword(value: String): String {
        val normalized = value.trim()
        // Length is checked after trimming, so " 123456 " passes and "12345" yields "".
        return if (normalized.length == 6) normalized else ""
    }

}
