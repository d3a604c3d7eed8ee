package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.node.ObjectNode

/**
 * An entry of the model that the window shows; equal entries give equal JSON. The companion writes the model's parts
 * as JSON through [ParamsMapper].
 */
abstract class BaseModel {
    abstract override fun equals(other: Any?): Boolean

    abstract override fun hashCode(): Int

    companion object {
        private val mapper = ParamsMapper()

        /** An installation. */
        fun toJson(context: Context): ObjectNode = mapper.paramsFromRequest(context)

        /** A release to install, with the size of its download. */
        fun toJson(target: InstallTarget): ObjectNode = mapper.buildParams(target)

        /** A release. */
        fun toJson(app: App): ObjectNode = mapper.newParams(app)

        /** Copies every field of [source] into [target]. */
        fun copyInto(source: ObjectNode, target: ObjectNode) {
            target.setAll<ObjectNode>(source)
        }

        /** The product that [node] asks for, or null when it names no complete one. */
        fun readProduct(node: ObjectNode): ProductInfo? = mapper.readAuth(node)

        fun writeProduct(product: ProductInfo): ObjectNode = mapper.newParams(product)

        /** Adds the task that runs for the entry, if one does, to [target]. */
        fun writeEntry(task: ActionButton?, target: ObjectNode) = mapper.putAuth(task, target)
    }
}
