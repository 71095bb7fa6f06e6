package cn.valrorio.discover.pages.discover.car_maintain.permission

// Default content type for list items: none.
internal object NullContentTypeOne : (MaintainPermissionContact) -> Any? {

    /**
     * Returns null for every contact, so all rows share one content type.
     */
    override fun invoke(contact: MaintainPermissionContact): Any? = null
}
