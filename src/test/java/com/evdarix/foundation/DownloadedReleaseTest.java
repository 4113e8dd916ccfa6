/*
 * Downloads a release from KioskServer in steps. A JSON-RPC create call to the ticket endpoint
 * yields a ticket id, a HEAD request gives the archive's length, and two ranged GETs fetch the
 * archive into one file. ArchiveExtractor then unpacks the joined file. All HTTP goes through
 * plain HttpURLConnection to the example hosts once KioskServer is started.
 */
package com.evdarix.foundation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evdarix.stubs.server.KioskServer;
import com.google.gson.Gson;

import org.apache.commons.io.IOUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DownloadedReleaseTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The method and the optional Range header are set before the connection is made; no Range
     * header is sent when range is null.
     */
    private static HttpURLConnection open(String url, String method, String range) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        if (range != null) {
            connection.setRequestProperty("Range", range);
        }
        return connection;
    }

    @Test
    public void releaseDownloadedInTwoRangesUnpacksToTheProductOfItsManifest() throws Exception {
        KioskServer.start();
        HttpURLConnection api = open("https://api.kiosk.example/4.0/ticket", "POST", null);
        // getOutputStream throws a ProtocolException unless doOutput has been set to true first.
        api.setDoOutput(true);
        api.getOutputStream().write(("{\"jsonrpc\":\"2.0\",\"id\":\"1\",\"method\":\"create\",\"params\":{\"point_of_sale\":\"pos\","
                + "\"auth\":{\"business\":\"b\",\"basic_auth\":\"a\"},\"issue\":\"I-COURIER-0501\",\"format\":\"x-ml-pdf\","
                + "\"device_id\":\"device-1\"}}").getBytes(StandardCharsets.UTF_8));
        Map<?, ?> answer = new Gson().fromJson(IOUtils.toString(api.getInputStream(), StandardCharsets.UTF_8), Map.class);
        // The ticket is result.value.mid of the answer; if any level is missing, this throws a
        // NullPointerException or ClassCastException.
        String ticket = (String) ((Map<?, ?>) ((Map<?, ?>) answer.get("result")).get("value")).get("mid");
        String url = "https://content.kiosk.example/access/" + ticket + "/download.complete";

        // HEAD gives the full length without sending a body.
        int length = open(url, "HEAD", null).getContentLength();
        File archive = tmp.newFile("download.complete");
        try (OutputStream out = new FileOutputStream(archive)) {
            // bytes=0-99 asks for the first 100 bytes, and the 206 status shows the range was
            // honoured. bytes=100- asks for the rest, so its length must be the total minus 100;
            // for a 5000-byte archive, that is 4900.
            HttpURLConnection first = open(url, "GET", "bytes=0-99");
            assertEquals(206, first.getResponseCode());
            IOUtils.copy(first.getInputStream(), out);
            HttpURLConnection rest = open(url, "GET", "bytes=100-");
            assertEquals(length - 100, rest.getContentLength());
            IOUtils.copy(rest.getInputStream(), out);
        }
        // The two pieces, written in order, must add up to exactly the length from HEAD.
        assertEquals(length, archive.length());

        File content = new File(tmp.getRoot(), "content");
        ManifestProduct[] products = new ArchiveExtractor(null, archive).openFile(content).getManifest().getProducts();

        assertEquals(1, products.length);
        // The product's URI path is its folder inside content.
        File product = new File(products[0].getUri().getPath());
        assertTrue(new File(product, "material.xml").isFile());
        assertTrue(new File(product, "pdf/issue.pdf").length() > 0);
        assertTrue(new File(product, "summary/summary.plist").isFile());
    }
}
