/*
 * Unpacks a gzip-compressed tar stream into a directory and returns a ContentPackage whose
 * manifest is parsed from the extracted files. openFile only turns a File into a file URI for
 * openUri, which does the work under the instance lock. The constructor's stream is read by one
 * extraction and closed with the tar reader. A null stream or any I/O failure yields null.
 */
package com.evdarix.foundation;

import android.net.Uri;

import com.evdarix.foundation.log.AppLog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

public class ArchiveExtractor {

    private FileInputStream archiveStream;
    private ContentKeys keys;

    public ArchiveExtractor(ContentKeys keys, FileInputStream stream) {
        this.keys = keys;
        this.archiveStream = stream;

    }

    public ArchiveExtractor(ContentKeys keys, File file) throws FileNotFoundException {
        this(keys, new FileInputStream(file));
    }

    public ContentPackage openFile(File file) {
        return this.openUri(Uri.parse("file://" + file.getAbsolutePath()));
    }

    synchronized public ContentPackage openUri(Uri uri) {

        ContentPackage result = null;

        if (this.archiveStream != null) {

            org.apache.commons.compress.archivers.tar.TarArchiveInputStream tar = null;
            BufferedOutputStream outputStream = null;

            try {

                // The layers are buffered, then gzip, then tar, so the input must be a
                // gzip-compressed tar archive.
                tar = new org.apache.commons.compress.archivers.tar.TarArchiveInputStream(new GZIPInputStream(new BufferedInputStream(archiveStream)));

                File targetDir = new File(uri.getPath());
                targetDir.mkdirs();

                org.apache.commons.compress.archivers.ArchiveEntry entry;
                while ((entry = tar.getNextEntry()) != null) {
                    // No parent directories are created for files. A file whose directory entry
                    // has not come earlier fails to open, and the whole extraction then returns
                    // null.
                    if (entry.isDirectory()) {
                        File dir = new File(targetDir, entry.getName());
                        if (isInsideDirectory(targetDir, dir)) {
                            dir.mkdirs();
                        }
                        continue;
                    }
                    // For example an entry named a/./b.xml is written to a/b.xml.
                    File outFile = new File(targetDir, entry.getName().replace("/./", "/"));
                    if (!isInsideDirectory(targetDir, outFile)) {
                        AppLog.debug("MLFoundation", "Skipping archive entry outside target directory: " + entry.getName());
                        continue;
                    }
                    outputStream = new BufferedOutputStream(new FileOutputStream(outFile));
                    // A 500-byte entry gets a 500-byte buffer; a size of zero, negative, or 2048
                    // and up gets 2048 bytes.
                    int i = entry.getSize() > 0 && entry.getSize() < 2048 ? (int) entry.getSize() : 2048;
                    byte[] buf = new byte[i];
                    while ((i = tar.read(buf)) != -1) {
                        outputStream.write(buf, 0, i);
                    }
                    closeQuietly(outputStream);
                    outputStream = null;
                }

                // Built only after every entry is read; files already written stay on disk when an
                // exception cuts the loop short.
                result = new ContentPackage(this.keys, uri);

            } catch (FileNotFoundException e) {
                AppLog.debug("MLFoundation", e.getMessage());
            } catch (IOException e) {
                AppLog.debug("MLFoundation", e.getMessage());
            }

            closeQuietly(tar);
            closeQuietly(outputStream);
        }

        return result;
    }

    /**
     * The separator-terminated prefix stops a sibling such as /a/bc from passing as inside /a/b;
     * the target itself counts as inside.
     */
    private boolean isInsideDirectory(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath();
        String path = file.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return path.equals(base) || path.startsWith(prefix);
    }

    private void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
                // ignored
            }
        }
    }
}
