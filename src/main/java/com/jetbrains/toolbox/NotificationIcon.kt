package com.jetbrains.toolbox

/**
 * Icons of the desktop's icon theme that notifications show, by their names in the freedesktop icon naming spec.
 */
enum class NotificationIcon(val iconName: String) {
    DIALOG_INFO("dialog-information"),
}
