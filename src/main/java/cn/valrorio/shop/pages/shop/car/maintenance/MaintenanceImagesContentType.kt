package cn.valrorio.shop.pages.shop.car.maintenance

private class MaintenanceImagesContentType(
    private val items: List<String>
) : (Int) -> Any? {
    /**
     * Always null, so every image shares one content type; the list read still throws on an index
     * outside it.
     */
    override fun invoke(curIndex: Int): Any? {
        // No content type; the lookup still checks the index against the list.
        items[curIndex]
        return null
    }
}
