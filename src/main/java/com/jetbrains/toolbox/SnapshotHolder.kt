package com.jetbrains.toolbox

import java.util.concurrent.atomic.AtomicReference

class SnapshotHolder {
    private var isBuilt: AtomicReference<CheckRequest> = AtomicReference(CheckRequest(emptyList(), emptyList(), emptyList()))

    fun current(): CheckRequest  {
        return isBuilt.get()
    }

    fun setSnapshot(m: CheckRequest)  {
        isBuilt.set(m)
    }
}
