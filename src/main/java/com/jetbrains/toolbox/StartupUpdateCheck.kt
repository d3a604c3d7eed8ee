package com.jetbrains.toolbox

/** Runs the update check of [scheduler] with the model and the task it is given. */
internal class StartupUpdateCheck(private val scheduler: UpdateCheckScheduler) : (CheckRequest, ProgressController) -> Unit {
    override fun invoke(model: CheckRequest, progress: ProgressController) {
        UpdateCheckScheduler.checkForUpdates(scheduler, model, progress)
    }
}
