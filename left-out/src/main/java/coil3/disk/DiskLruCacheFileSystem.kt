/*
 * Wraps another okio FileSystem and forwards most calls to it unchanged. The exceptions are list,
 * which returns entries sorted, and sink, which first creates any missing parent directories of
 * the target file.
 */
package coil3.disk

import okio.FileMetadata
import okio.FileSystem
import okio.FileHandle
import okio.Path
import okio.Sink
import okio.Source

class DiskLruCacheFileSystem(
    val delegate: FileSystem,
) : FileSystem() {

    override fun openReadOnly(file: Path): FileHandle {
        return delegate.openReadOnly(file)
    }

    override fun createDirectory(dir: Path) {
        return delegate.createDirectory(dir)
    }

    override fun appendingSink(file: Path): Sink {
        return delegate.appendingSink(file)
    }

    override fun atomicMove(source: Path, target: Path) {
        return delegate.atomicMove(source, target)
    }

    override fun metadataOrNull(path: Path): FileMetadata? {
        val metadata = delegate.metadataOrNull(path) ?: return null
        val symlinkTarget = metadata.symlinkTarget ?: return metadata
        return metadata.copy(symlinkTarget = symlinkTarget)
    }

    override fun list(dir: Path): List<Path> {
        // Sorting by Path ordering makes listing order the same no matter what order the delegate
        // returns.
        return delegate.list(dir).sorted()
    }

    override fun source(file: Path): Source {
        return delegate.source(file)
    }

    override fun sink(file: Path, mustCreate: Boolean): Sink {
        file.parent?.let { parent ->
            val createDirs = ArrayDeque<Path>()
            var next: Path? = parent
            // Walks up from the parent until an existing ancestor is found. addFirst keeps the
            // outermost missing directory first. For a/b/c/f with only a existing, the list
            // becomes a/b then a/b/c, so each directory is created after its parent.
            while (next != null && !exists(next)) {
                createDirs.addFirst(next)
                next = next.parent
            }

            for (dir in createDirs) {
                createDirectory(dir) // Create the parent directory if missing.
            }
        }

        return delegate.sink(file, mustCreate)
    }

    override fun delete(path: Path) {
        return delegate.delete(path)
    }

    override fun close() {
        return delegate.close()
    }

    override fun toString() = "${this::class.simpleName}($delegate)"
}
