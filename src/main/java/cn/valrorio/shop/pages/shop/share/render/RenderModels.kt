package cn.valrorio.shop.pages.shop.share.render

/**
 * createPosterRenderStyle
 * 创建渲染样式对象
 */
fun createPosterRenderStyle(): PosterRenderStyle = PosterRenderStyle()

/**
 * createPosterRenderNode
 * 创建渲染节点对象
 *
 * @param id 节点编号
 * @param type 节点类型
 * @return 渲染节点对象
 */
fun createPosterRenderNode(id: Int, type: String): PosterRenderNode = PosterRenderNode(id, type, "", "", createPosterRenderStyle(), emptyList())

/**
 * createPosterRenderData
 * 创建渲染数据对象
 */
fun createPosterRenderData(): PosterRenderData = PosterRenderData(0F, 0F, "#FFFFFF", emptyList())

/**
 * createPosterCssStyle
 * 创建 CSS 样式对象
 */
fun createPosterCssStyle(): PosterTemplateCss = PosterTemplateCss()

/**
 * createPosterCssNode
 * 创建 CSS 节点对象
 */
fun createPosterCssNode(): PosterCssNode = PosterCssNode("view", "", "", createPosterCssStyle(), emptyList())

/**
 * createPosterCssData
 * 创建 CSS 数据对象
 */
fun createPosterCssData(): PosterCssData = PosterCssData(createPosterCssStyle(), emptyList())

/**
 * createPosterRenderDataFromCss
 * 把 CSS 数据转换为渲染数据
 *
 * @param cssData CSS 数据
 * @return 渲染数据对象
 */
fun createPosterRenderDataFromCss(cssData: PosterCssData): PosterRenderData {
    val renderData = createPosterRenderData()
    val widthFromCss = parseLengthToNumber(cssData.css.width)
    val heightFromCss = parseLengthToNumber(cssData.css.height)
    // A width or height that is missing, unparsable, zero or negative falls back to the 750 by
    // 1500 default; the background comes from pickColor.
    return renderData.copy(if (widthFromCss <= 0F) DEFAULT_POSTER_WIDTH else widthFromCss, if (heightFromCss <= 0F) DEFAULT_POSTER_HEIGHT else heightFromCss, pickColor(cssData.css))
}

/**
 * parseLengthToNumber
 * 解析长度值为数字
 *
 * @param value 待处理值
 * @return 返回处理后的浮点数值
 */
private fun parseLengthToNumber(value: String?): Float {
    val raw = (value ?: "").trim()
    if (raw.isEmpty()) {
        return 0F
    }
    // Units are stripped by plain text replacement, so "750rpx" and "750px" both give 750; "50%"
    // or "auto" fail to parse and give 0.
    return raw.replace("rpx", "").replace("px", "").trim().toFloatOrNull() ?: 0F
}

/**
 * pickColor
 * 挑选颜色
 *
 * @param style 样式配置
 * @return 返回处理后的字符串结果
 */
private fun pickColor(style: PosterTemplateCss): String {
    val background = (style.background ?: "").trim()
    val backgroundColor = (style.backgroundColor ?: "").trim()
    // backgroundColor wins over background; background is used only when it starts with "#", so
    // gradients or image values fall back to white.
    if (backgroundColor.isNotEmpty()) return backgroundColor
    if (background.startsWith("#")) return background
    return "#FFFFFF"
}

private const val DEFAULT_POSTER_WIDTH = 750F
private const val DEFAULT_POSTER_HEIGHT = 1500F
