// Stand-ins for the obfuscated members of pecoff4j's PE model (`org.a.a.*`: PE, ImageData, ResourceEntry,
// GroupIconDirectory, GroupIconDirectoryEntry). pecoff4j 0.4.1 (com.kichik.pecoff4j) does the work; each function
// hands on to the real member named beside it.
package com.jetbrains.toolbox

import com.kichik.pecoff4j.ImageData
import com.kichik.pecoff4j.PE
import com.kichik.pecoff4j.ResourceEntry
import com.kichik.pecoff4j.resources.GroupIconDirectory
import com.kichik.pecoff4j.resources.GroupIconDirectoryEntry

/** `getImageData` */
fun PE.g(): ImageData = imageData
/** `getResourceTable`: null when the file has no resources */
fun ImageData.a() = resourceTable
/** `getData` */
fun ResourceEntry.b(): ByteArray = data

/** `getCount` */
fun GroupIconDirectory.a(): Int = count
/** `getEntry` */
fun GroupIconDirectory.a(index: Int): GroupIconDirectoryEntry = getEntry(index)

/** `getWidth`: 0 stands for 256 pixels */
fun GroupIconDirectoryEntry.a(): Int = width
/** `getHeight`: 0 stands for 256 pixels */
fun GroupIconDirectoryEntry.b(): Int = height
/** `getId`: the RT_ICON resource holding the image */
fun GroupIconDirectoryEntry.c(): Int = id
