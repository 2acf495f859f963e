/*
 * File helpers that check a file's type by its name ending and extract a ZIP archive into a
 * folder. Extraction maps each entry to its target file and rejects any entry that resolves
 * outside the root. It creates folders for directory entries, then drops those entries and copies
 * only the bytes of file entries. The sequence is lazy, so each entry passes through every stage
 * before the next one starts.
 */
package com.dorrerix.base.utils

import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipFile

val File.isPdf get() = name.endsWith(".pdf")

val File.isXml get() = name.endsWith(".xml")

fun File.unzip(unzipLocationRoot: File? = null) {

    // By default the target is a sibling folder named after the archive, so /d/pics.zip extracts
    // to /d/pics.
    val rootFolder =
        unzipLocationRoot ?: File(parentFile.absolutePath + File.separator + nameWithoutExtension)

    if (!rootFolder.exists()) {
        rootFolder.mkdirs()
    }

    val rootPath = rootFolder.canonicalPath

    ZipFile(this).use { zip ->
        zip.entries().asSequence()
            .map {
                val file = File(rootFolder.absolutePath + File.separator + it.name)
                val filePath = file.canonicalPath
                // With root /d/pics, entry "../x" resolves to /d/x and throws. Comparing against
                // the root plus a separator stops /d/pics2 from passing as a prefix match.
                if (filePath != rootPath && !filePath.startsWith(rootPath + File.separator)) {
                    throw SecurityException("Zip entry is outside of the target dir: ${it.name}")
                }
                ZipIO(it, file)
            }
            .map(createDirectory)
            .filter(isFileEntry)
            .forEach { (entry, file) ->
                // An archive need not list a file's folders as entries of their own.
                file.parentFile?.mkdirs()
                zip.getInputStream(entry).use { input ->
                    file.outputStream().use { output ->
                        input.copyTo(output)
                    }
                }
            }
    }
}

private data class ZipIO(val entry: ZipEntry, val output: File)

private val createDirectory = { it: ZipIO ->
    it.takeIf { it.entry.isDirectory }?.let {
        it.output.mkdirs()
    }
    it
}

private val isFileEntry = { it: ZipIO ->
    !it.entry.isDirectory
}
