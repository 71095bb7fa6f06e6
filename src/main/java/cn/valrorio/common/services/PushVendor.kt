package cn.valrorio.common.services

enum class PushVendor(val value: String) {
    HUAWEI("huawei"),
    HONOR("honor"),
    XIAOMI("xiaomi"),
    OPPO("oppo"),
    VIVO("vivo"),
    MEIZU("meizu"),
    UNKNOWN("unknown")
}
