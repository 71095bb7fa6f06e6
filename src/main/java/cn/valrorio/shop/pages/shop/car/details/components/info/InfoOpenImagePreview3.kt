/*
 * Holds four image lists and a navigation callback, and turns the url and index of a clicked image
 * into one openImagePreview call.
 */
package cn.valrorio.shop.pages.shop.car.details.components.info

class InfoOpenImagePreview3(
    private val imgList: List<InfoRenderImageItem>,
    private val imgList2: List<InfoRenderImageItem>,
    private val imgList3: List<InfoRenderImageItem>,
    private val imgList4: List<InfoRenderImageItem>,
    private val onNavigate: (route: String, params: Map<String, Any>?) -> Unit
) : (String, Int) -> Unit {

    /**
     * 打开图片预览
     * @param url 当前点击的图片
     * @param index 当前点击的图片索引
     */
    override fun invoke(url: String, index: Int) {
        // The lists are passed in constructor order, and the index is passed on without any range
        // check here.
        openImagePreview(imgList, imgList2, imgList3, imgList4, onNavigate, url, index)
    }
}
