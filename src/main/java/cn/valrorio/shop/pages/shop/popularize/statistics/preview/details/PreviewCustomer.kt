/*
 * Holds a previewed customer's id, nickname, portrait and platform; merge folds in newer data and
 * the show checks pick what to display.
 */
package cn.valrorio.shop.pages.shop.popularize.statistics.preview.details

data class PreviewCustomer(
    val tid: Long = 0,
    val nickname: String = "",
    val portraitUrl: String = "",
    val platform: String = "",
) {
    /**
     * Fields from next win only when set: tid above zero, strings non-blank; next tid 0 keeps this
     * tid.
     */
    fun merge(next: PreviewCustomer): PreviewCustomer {
        return copy(
            tid = next.tid.takeIf { it > 0 } ?: tid,
            nickname = next.nickname.ifBlank { nickname },
            portraitUrl = next.portraitUrl.ifBlank { portraitUrl },
            platform = next.platform.ifBlank { platform },
        )
    }

    fun showWx() =
        platform == "微信" && nickname.indexOf("微信") == -1 && nickname.indexOf("游客") == -1

    fun showDy() =
        platform == "抖音" && nickname.indexOf("抖音") == -1 && nickname.indexOf("游客") == -1

    fun showKs() =
        platform == "快手" && nickname.indexOf("快手") == -1 && nickname.indexOf("游客") == -1

    /**
     * True when none of the three platform checks passes.
     */
    fun noValidVisitApp() = !showWx() && !showDy() && !showKs()

    fun portraitUrl(): String {
        val portraitUrl = portraitUrl.toImageUrl()
        // Falls back to a fixed image.
        if (portraitUrl.isBlank()) {
            return "https://www.shop.example/common/bg/46aeda5af72f44ba818423c6cb54799a.png"
        }
        return portraitUrl
    }
}
