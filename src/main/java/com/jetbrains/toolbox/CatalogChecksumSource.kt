/*
 * Adapts a catalog product to ChecksumSource, reading digests from an object inside
 * withSignature() and taking size directly from the product.
 */
package com.jetbrains.toolbox

 class CatalogChecksumSource(private val product: ProductInfo) : ChecksumSource {
  override val entries: List<AlgorithmValue>
    get() = product.withSignature().get("").requireObject().hashEntriesFromJson()

  override val size: Long
    get() = product.size
}
