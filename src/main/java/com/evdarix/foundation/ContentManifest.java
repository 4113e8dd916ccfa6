/*
 * Parses manifest.xml in the package directory with SAX inside the constructor. Each product
 * element becomes a ManifestProduct, kept in document order and indexed by its href. Any
 * exception, including a parse error partway through, is logged with its stack trace and leaves
 * whatever products were already read. The inner handler shares the list, the map, the keys and
 * this manifest.
 */
package com.evdarix.foundation;

import android.net.Uri;

import com.evdarix.foundation.log.AppLog;

import java.io.FileInputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class ContentManifest {

    private List<ManifestProduct> products = new ArrayList<>();
    /**
     * A repeated href replaces the earlier map entry, while both products stay in the list.
     */
    private Hashtable<String, ManifestProduct> productsByPath;
    private ContentManifest manifest;
    private final Uri baseUri;
    private ContentKeys keys;

    public ContentManifest(ContentKeys keys, Uri baseUri) {

        this.baseUri = baseUri;
        this.productsByPath = new Hashtable<>();
        this.manifest = this;
        this.keys = keys;

        AppLog.info("MLFoundation", "new ContentManifest() from " + baseUri.getPath() + "/manifest.xml");
        try {

            SAXParserFactory factory = SAXParserFactory.newInstance();
            // Namespace awareness makes the parser fill localName, which the handler matches on.
            factory.setNamespaceAware(true);
            XMLReader xmlReader = factory.newSAXParser().getXMLReader();
            // External entities are never loaded from the manifest.
            xmlReader.setEntityResolver(new EntityResolver() {
                @Override
                public InputSource resolveEntity(String publicId, String systemId) {
                    return new InputSource(new StringReader(""));
                }
            });
            xmlReader.setContentHandler(new ManifestHandler());
            xmlReader.parse(new InputSource(new FileInputStream(baseUri.getPath() + "/manifest.xml")));

        } catch (Exception e) {
            AppLog.error("MLFoundation", "ContentManifest() -> " + e.toString());
            for (StackTraceElement trace : e.getStackTrace()) {
                AppLog.error("MLFoundation", "    " + trace.toString());
            }
        }
    }

    public ManifestProduct[] getProducts() {
        // Each call copies the list into a new array, so changing the array leaves the manifest
        // intact.
        return products.toArray(new ManifestProduct[products.size()]);
    }

    public Uri getBaseUri() {
        return baseUri;
    }

    private class ManifestHandler extends DefaultHandler {
        /**
         * Number of currently open elements per local name, raised on start and lowered on end.
         */
        private final Hashtable<String, Integer> elementCounts = new Hashtable<>();

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attrs) {

            // Nested section elements push the count for section to 2; the two end tags take it to
            // 1 and then remove it.
            elementCounts.put(localName, elementCounts.containsKey(localName) ? elementCounts.get(localName) + 1 : 1);

            if (localName.equals("product")) {

                AppLog.debug("MLFoundation", "ContentManifest() -> product " + attrs.getValue("", "href"));

                // ArrayList.add always returns true, so product is the element just added.
                // Encrypted is false when the attribute is missing, empty, "0" or "false", and
                // true otherwise, so "1", "true" and even "False" count as encrypted.
                ManifestProduct product = products.add(new ManifestProduct(manifest,
                        attrs.getValue("", "href"),
                        attrs.getValue("", "readername"),
                        attrs.getValue("", "readerversion"),
                        attrs.getValue("", "type"),
                        attrs.getValue("", "encrypted") != null && !attrs.getValue("", "encrypted").equals("0") && !attrs.getValue("", "encrypted").isEmpty() && !attrs.getValue("", "encrypted").equals("false"),
                        attrs.getValue("", "key"),
                        keys,
                        attrs.getValue("", "title"),
                        attrs.getValue("", "subtitle"))) ? products.get(products.size() - 1) : null;

                // Hashtable rejects null keys, so a product with no href throws here and the
                // constructor's catch ends the parse.
                productsByPath.put(product.getPath(), product);
            }

        }

        @Override
        public void endElement(String uri, String localName, String qName) {

            if (elementCounts.containsKey(localName)) {
                if (elementCounts.get(localName) <= 1) {
                    elementCounts.remove(localName);
                } else {
                    elementCounts.put(localName, elementCounts.get(localName) - 1);
                }
            }
        }
    }
}
