package cn.valrorio.shop.pages.shop.share.render

/**
 * SharePosterRenderModule
 * 分享海报渲染工具入口
 */
object SharePosterRenderModule {
    /**
     * buildTemplateCss
     * 生成模板 CssData
     *
     * @param payload 模板构建参数
     * @return 模板 CSS 数据
     */
    suspend fun buildTemplateCss(payload: BuildTemplateCssPayload): PosterCssData = buildTemplateCssDataByTaskpool(payload)

    /**
     * createRenderStyle
     * 创建渲染样式对象
     *
     * @return 渲染样式对象
     */
    fun createRenderStyle(): PosterRenderStyle = createPosterRenderStyle()

    /**
     * createRenderNode
     * 创建渲染节点对象
     *
     * @param id 节点编号
     * @param type 节点类型
     * @return 渲染节点对象
     */
    fun createRenderNode(id: Int, type: String): PosterRenderNode = createPosterRenderNode(id, type)

    /**
     * createCssNode
     * 创建CSS节点对象
     *
     * @return CSS节点对象
     */
    fun createCssNode(): PosterCssNode = createPosterCssNode()

    /**
     * createCssStyle
     * 创建CSS样式对象
     *
     * @return CSS样式对象
     */
    fun createCssStyle(): PosterTemplateCss = createPosterCssStyle()

    /**
     * createRenderData
     * 创建渲染数据对象
     *
     * @return 渲染数据对象
     */
    fun createRenderData(): PosterRenderData = createPosterRenderData()

    /**
     * createCssData
     * 创建CSS数据对象
     *
     * @return CSS数据对象
     */
    fun createCssData(): PosterCssData = createPosterCssData()

    /**
     * createRenderDataFromCss
     * 将CSS数据转换为渲染数据
     *
     * @param cssData CSS 数据
     * @return 转换后的渲染数据
     */
    fun createRenderDataFromCss(cssData: PosterCssData): PosterRenderData = createPosterRenderDataFromCss(cssData)
}
