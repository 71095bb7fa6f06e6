package cn.valrorio.valrorio

/**
 * One page of MainActivity's root stack: closing marks a page sliding out until it is removed.
 */
internal data class RenderedAppPage(
    val route: AppPageRoute,
    val id: Long,
    val animated: Boolean,
    val closing: Boolean = false,
)
