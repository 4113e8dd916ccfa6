/*
 * Tests ArchiveExtractor.openFile on gzip-compressed tar archives built in a temporary folder.
 * archive writes name and text pairs as entries through add; each test unpacks into a content
 * folder and checks both the files written and the manifest parsed from manifest.xml. The runner
 * uses a plain Application, so the extractor gets an Android environment without the app's own
 * application class.
 */
package com.evdarix.foundation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ArchiveExtractorTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * A null text makes an entry with no size set, as used for names ending in /, which
     * TarArchiveEntry takes as directories. An empty string gives a regular file of length 0.
     */
    private static void add(TarArchiveOutputStream tar, String name, String text) throws Exception {
        byte[] data = text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8);
        TarArchiveEntry entry = new TarArchiveEntry(name);
        if (text != null) {
            entry.setSize(data.length);
        }
        tar.putArchiveEntry(entry);
        tar.write(data);
        tar.closeArchiveEntry();
    }

    /**
     * namesAndTexts is read in pairs: index i is the entry name and i+1 its text, so an odd count
     * throws ArrayIndexOutOfBoundsException. The file is always named release.tar.gz, and newFile
     * fails if that name already exists, so each test can call this only once.
     */
    private File archive(String... namesAndTexts) throws Exception {
        File file = tmp.newFile("release.tar.gz");
        // Closing the tar stream also closes the gzip stream, which then writes its trailer.
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new GZIPOutputStream(new FileOutputStream(file)))) {
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                add(tar, namesAndTexts[i], namesAndTexts[i + 1]);
            }
        }
        return file;
    }

    @Test
    public void unpackedReleaseListsTheProductOfItsManifest() throws Exception {
        File file = archive(
                "pdf/", null,
                "manifest.xml", "<?xml version=\"1.0\"?><manifest><product href=\"pdf\" readername=\"pdfreader\""
                        + " readerversion=\"2\" type=\"x-ml-pdf\" encrypted=\"0\" title=\"Daily\" subtitle=\"No 1\"/></manifest>",
                "pdf/material.xml", "<material/>",
                "pdf/blank.css", "");
        File target = new File(tmp.getRoot(), "content");

        // the empty file must not keep the unpacking in a loop
        FutureTask<ContentPackage> unpack = new FutureTask<>(() -> new ArchiveExtractor(null, file).openFile(target));
        // A daemon thread with a 30 s limit makes a hang fail with TimeoutException instead of
        // blocking, and the stuck thread does not keep the JVM alive.
        Thread unpacking = new Thread(unpack);
        unpacking.setDaemon(true);
        unpacking.start();
        ContentPackage content = unpack.get(30, TimeUnit.SECONDS);

        assertNotNull(content);
        assertTrue(new File(target, "pdf/material.xml").isFile());
        assertEquals(0, new File(target, "pdf/blank.css").length());
        ManifestProduct[] products = content.getManifest().getProducts();
        assertEquals(1, products.length);
        assertEquals("pdf", products[0].getPath());
        // The product's href "pdf" resolves to the pdf folder inside the target.
        assertEquals(new File(target, "pdf").getPath(), products[0].getUri().getPath());
    }

    @Test
    public void entriesOutsideTheTargetAreSkipped() throws Exception {
        // Written as named, ../escaped.txt would land in the temporary folder's root, next to
        // content, which is where the last assertion looks.
        File file = archive("manifest.xml", "<manifest/>", "../escaped.txt", "x");
        File target = new File(tmp.getRoot(), "content");

        new ArchiveExtractor(null, file).openFile(target);

        assertTrue(new File(target, "manifest.xml").isFile());
        assertFalse(new File(tmp.getRoot(), "escaped.txt").exists());
    }
}
