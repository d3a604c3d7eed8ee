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

    fun fromLines(lines: List<String>) =
        PropertyFile(lines.toMutableList())
}
