package cn.valrorio.book.pages.book.statistics.statistics.components.complex

/**
 * 加载模式：用于区分不同的加载场景
 */
enum class LoadMode {
    /**
     * 普通模式
     */
    NORMAL,
    
    /**
     * 刷新模式
     */
    REFRESH,
    
    /**
     * 弹窗模式
     */
    DIALOG
}
