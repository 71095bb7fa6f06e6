package cn.valrorio.user.pages.user.setting.notice

// Default content type: every row shares the same (null) type.
internal object NoticeSettingItemNullContentType : (NoticeSettingItem) -> Any? {
    /**
     * Returning null for every row lets all rows reuse one another's compositions.
     */
    override fun invoke(item: NoticeSettingItem): Any? = null
}
