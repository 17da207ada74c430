/*
 * Static helpers that wrap an IOException in an UncheckedIOException and read the modified, access
 * and creation times of a ZipArchiveEntry; @JvmStatic lets Java callers use them as plain static
 * methods.
 */
package okio

import java.io.IOException
import java.io.UncheckedIOException
import java.nio.file.attribute.FileTime

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry

class NioSystemFileSystemExternalSyntheticApiModelOutline0 {
    companion object {
        /**
         * With no message, the wrapper's message is taken from the cause's toString().
         */
        @JvmStatic
        fun wrapUnchecked(cause: IOException?): UncheckedIOException {
            return UncheckedIOException(cause)
        }

        @JvmStatic
        fun lastModifiedTime(zipArchiveEntry: ZipArchiveEntry?): FileTime? {
            return zipArchiveEntry!!.lastModifiedTime
        }

        @JvmStatic
        fun doNothing() {}
        @JvmStatic
        fun wrapUnchecked(message: String?, cause: IOException?): UncheckedIOException {
            return UncheckedIOException(message, cause)
        }

        @JvmStatic
        fun lastAccessTime(zipArchiveEntry: ZipArchiveEntry?): FileTime? {
            return zipArchiveEntry!!.lastAccessTime
        }

        @JvmStatic
        fun creationTime(zipArchiveEntry: ZipArchiveEntry?): FileTime? {
            return zipArchiveEntry!!.creationTime
        }
    }
}
