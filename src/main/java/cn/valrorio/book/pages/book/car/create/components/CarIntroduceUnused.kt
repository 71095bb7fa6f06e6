package cn.valrorio.book.pages.book.car.create.components

// The feature label of another version (id / name); the page reads the one of FeatureLabel.kt (index / label).
// Moved here unchanged from CarIntroduce.kt, left out of the build.

/**
 * 车辆配置
 */
data class FeatureLabel(
    val id: Int,
    val name: String
)
