package com.jetbrains.toolbox

 class CatalogChecksumSource(private val product: ProductInfo) : ChecksumSource {
  override val entries: List<AlgorithmValue>
    get() = product.withSignature().a("").requireObject().hashEntriesFromJson()

  override val size: Long
    get() = product.size
}
