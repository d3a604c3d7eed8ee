package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.node.ObjectNode
import java.io.File
import java.util.concurrent.ConcurrentHashMap

/**
 * The Visual Studio installations that tools are installed into as extensions. [create] describes one found on this
 * machine; [instance] keeps the product codes of those described, so that they are told apart from the tools, and
 * [productOf] and [prefixOf] read back which Visual Studio version and instance a description stands for.
 */
object Allowlists {
    private const val PRODUCT = "product"
    private const val PREFIX = "instanceId"
    private const val SUFFIX = "rootSuffix"

    val instance: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /**
     * Describes the Visual Studio [product] version launched by [launcher], as an installation found outside this
     * program: a copy of [entry], the catalog entry of that product, that also names the version and instance.
     *
     * @param suffix the root suffix of a side-by-side configuration, or empty
     * @param prefix the instance id of a Visual Studio 2017 or later installation, null for earlier ones
     */
    fun create(entry: ObjectNode, launcher: File, product: String, suffix: String, prefix: String?, displayName: String): Context {
        val config = entry.deepCopy().apply {
            put(PRODUCT, product)
            put(SUFFIX, suffix)
            if (prefix != null) put(PREFIX, prefix)
        }
        return Context.create(config, launcher.absoluteFile.parent, displayName, launcher.absolutePath)
            .also { instance.add(it.id) }
    }

    fun isAllowed(productCode: String): Boolean = productCode in instance

    fun productOf(context: Context): String = context.metadata().get(PRODUCT).optString()

    fun prefixOf(context: Context): String? = context.metadata().get(PREFIX)?.optString()
}
