@file:OptIn(InternalSerializationApi::class)

package com.jetbrains.toolbox

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.internal.throwMissingFieldException

@Serializable
data class InstanceInfo(val buildNumber: String, val version: String, val name: String) {

    /** The constructor [CachedItemSerializer] reads with: [seen] has a bit set for each field it read; all are required. */
    constructor(seen: Int, buildNumber: String?, version: String?, name: String?, marker: Nothing?) :
        this(buildNumber.orEmpty(), version.orEmpty(), name.orEmpty()) {
        if (seen and 7 != 7) throwMissingFieldException(seen, 7, CachedItemSerializer.descriptor)
    }

    companion object {
        fun serializer(): KSerializer<InstanceInfo> = CachedItemSerializer

        /** Writes the fields of [self] as the elements of [descriptor], in order. */
        fun writeSelf(self: InstanceInfo, output: CompositeEncoder, descriptor: SerialDescriptor) {
            output.encodeStringElement(descriptor, 0, self.buildNumber)
            output.encodeStringElement(descriptor, 1, self.version)
            output.encodeStringElement(descriptor, 2, self.name)
        }
    }
}
