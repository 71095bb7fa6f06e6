package cn.valrorio.common.services

enum class PushLocalNotificationResult(val message: String) {
    SUCCESS("本地推送已发送"),
    NOT_INITIALIZED("推送服务未初始化"),
    PERMISSION_DENIED("未获得通知权限"),
    NOTIFICATION_DISABLED("通知已关闭，请在设置中开启"),
    CHANNEL_DISABLED("消息通知渠道已关闭，请在设置中开启"),
    SEND_FAILED("本地推送发送失败")
}
