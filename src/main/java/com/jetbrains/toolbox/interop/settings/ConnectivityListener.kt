package com.jetbrains.toolbox.interop.settings

import com.jetbrains.toolbox.ItemState
import com.jetbrains.toolbox.JobEvent
import com.jetbrains.toolbox.Notifier

/** Shows how far the program's jobs are together, each time they change ([Notifier.reportProgress]). */
internal class ConnectivityListener(private val notifier: Notifier) : (List<ItemState>) -> Unit {
    override fun invoke(jobs: List<ItemState>) {
        notifier.reportProgress(JobEvent(null, jobs))
    }
}
