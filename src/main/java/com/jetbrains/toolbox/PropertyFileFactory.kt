package com.jetbrains.toolbox

import java.io.File

class PropertyFileFactory {
    fun parseFile(file: File) =
        parse(file.readText(PlatformInfo2.getCharset()))

    fun parse(data: String) =
        PropertyFile(
            data.lines()
                .filterNot { it.isBlank() }
                .toMutableList())

    /** The properties in [file], or none when there is no such file yet. */
    fun load(file: File) =
        if (file.isFile) parseFile(file) else fromLines(emptyList())

    fun load(path: String) = load(File(path))

    fun fromLines(lines: List<String>) =
        PropertyFile(lines.toMutableList())
}
