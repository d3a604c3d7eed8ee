/*
 * Keeps the latest CheckRequest in an AtomicReference that starts empty, so current() never
 * returns null.
 */
package com.jetbrains.toolbox

import java.util.concurrent.atomic.AtomicReference

class SnapshotHolder {
    private var snapshot: AtomicReference<CheckRequest> = AtomicReference(CheckRequest(emptyList(), emptyList(), emptyList()))

    fun current(): CheckRequest  {
        return snapshot.get()
    }

    fun setSnapshot(snapshot: CheckRequest)  {
        this.snapshot.set(snapshot)
    }
}
