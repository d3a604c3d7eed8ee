package com.jetbrains.toolbox.interop.settings

import com.jetbrains.toolbox.AppController
import com.jetbrains.toolbox.Notifier
import com.jetbrains.toolbox.UpdateTrigger

/** On each update check shows, on the program's icon ([Notifier.sendValue]), how many tools have an update. */
internal class QueueChangeListener(private val notifier: Notifier, private val controller: AppController) : (UpdateTrigger) -> Unit {
    override fun invoke(trigger: UpdateTrigger) {
        notifier.sendValue(controller.modelProvider.current().entries.count { it.hasUpdate() }.toLong())
    }
}
