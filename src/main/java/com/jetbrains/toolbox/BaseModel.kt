package com.jetbrains.toolbox

import com.a.a.c.j.fR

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
        fun toJson(context: Context): fR = mapper.paramsFromRequest(context)

        /** A release to install, with the size of its download. */
        fun toJson(target: InstallTarget): fR = mapper.buildParams(target)

        /** A release. */
        fun toJson(app: App): fR = mapper.newParams(app)

        /** Copies every field of [source] into [target]. */
        fun copyInto(source: fR, target: fR) {
            target.setAll<fR>(source)
        }

        /** The product that [node] asks for, or null when it names no complete one. */
        fun readProduct(node: fR): ProductInfo? = mapper.readAuth(node)

        fun writeProduct(product: ProductInfo): fR = mapper.newParams(product)

        /** Adds the task that runs for the entry, if one does, to [target]. */
        fun writeEntry(task: ActionButton?, target: fR) = mapper.putAuth(task, target)
    }
}
