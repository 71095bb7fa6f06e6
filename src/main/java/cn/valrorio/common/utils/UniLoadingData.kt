package cn.valrorio.common.utils

/**
 * The id tells two loadings with the same title apart, so a timeout only hides its own loading.
 */
data class UniLoadingData(
    val id: Long,
    val title: String,
)
