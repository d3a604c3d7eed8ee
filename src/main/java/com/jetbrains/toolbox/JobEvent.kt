package com.jetbrains.toolbox

/**
 * The program's jobs ([AppStore]) as the window lists them and the notifier shows them ([LogEvent]): one [job] (its
 * title, the path it works on, its state and progress), or, with no job, all [jobs] under one entry whose progress is
 * theirs together. A job has no kind, version, icon, link or group.
 */
class JobEvent(private val job: ItemState?, private val jobs: List<ItemState>) : LogEvent {
    override fun id(): String = job?.id.orEmpty()

    override fun name(): String = job?.label.orEmpty()

    override fun description(): String = ""

    override fun version(): String = ""

    override fun location(): String = job?.path.orEmpty()

    override fun icon(): String = ""

    override fun kind(): String = ""

    override fun link(): String = ""

    override fun group(): String = ""

    override fun status(): String = state.name

    override fun children(): List<LogEvent> = jobs.map { JobEvent(it, emptyList()) }

    override val progress: Long
        get() = job?.downloaded?.get() ?: jobs.sumOf { it.downloaded.get() }

    override val total: Long
        get() = job?.size ?: jobs.sumOf { it.size }

    override val state: InstallState
        get() = job?.state ?: jobs.firstOrNull()?.state ?: InstallState.HIDDEN
}
