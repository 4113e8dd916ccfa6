// Stands in for the kiosk backend's content and static hosts: builds each issue's release archive (tar.gz of a
// release folder of stubs/server/data with a PDF made with PDFBox, page thumbnails and the summary of its articles),
// the cover images, and the carousel, tags and press review files.
package com.evdarix.stubs.server;

import static com.evdarix.stubs.server.KioskApi.bool;
import static com.evdarix.stubs.server.KioskApi.map;
import static com.evdarix.stubs.server.KioskApi.mapOf;
import static com.evdarix.stubs.server.KioskApi.maps;
import static com.evdarix.stubs.server.KioskApi.num;
import static com.evdarix.stubs.server.KioskApi.str;

import com.google.gson.GsonBuilder;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.rendering.PDFRenderer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.GZIPOutputStream;

import javax.imageio.ImageIO;

/**
 * Builds everything once in the constructor and afterwards only looks it up: for each issue a full
 * archive and, when the issue has a preview, a second one cut to the preview's page count, plus
 * cover PNGs for issues and titles, the carousel, tags and press review JSON, and a PNG for every
 * static.kiosk.example/images link found in static.json. build copies the release folder, fills
 * {{...}} values into xml, plist and html files, drops the page elements past the limit from
 * material.xml, draws that many PDF pages, renders one thumbnail per page, writes the summary and
 * packs it all as tar.gz.
 */
class KioskContent {

    private static final Pattern PAGE = Pattern.compile("(?s)\\s*<page\\b.*?</page>");

    private final KioskApi api;
    private final Map<String, Object> statics;
    /** Archives by issue mid, and by "preview:" + issue mid. */
    private final Map<String, byte[]> archives = new TreeMap<>();
    private final Map<String, Integer> pages = new TreeMap<>();
    /** Files of the static hosts by host + path. */
    private final Map<String, byte[]> files = new TreeMap<>();

    KioskContent(KioskApi api) throws IOException {
        this.api = api;
        api.content = this;
        statics = map(KioskApi.read(new File(api.dataDir, "static.json")));
        for (Map<String, Object> issue : api.issues.values()) {
            String mid = str(issue, "mid");
            archives.put(mid, build(issue, 0));
            Map<String, Object> preview = map(issue.get("preview"));
            if (preview != null) {
                archives.put("preview:" + mid, build(issue, num(preview, "pages")));
            }
            for (String size : new String[] {"", "-thumbnail", "-large"}) {
                files.put("static.publisher.example/thumbnail/issue/" + mid + "/front/catalog-cover" + size + ".jpeg", image(mid + size));
            }
        }
        for (String mid : api.titles.keySet()) {
            for (String size : new String[] {"", "-thumbnail", "-large"}) {
                files.put("static.cdn.example/thumbnail/title/" + mid + "/front/catalog-cover" + size + ".jpeg", image(mid + size));
            }
        }
        Map<String, Object> carousels = map(statics.get("carousels"));
        for (Map.Entry<String, Object> carousel : carousels.entrySet()) {
            files.put("static.kiosk.example" + carousel.getKey(), json(carousel.getValue()));
        }
        files.put("static.kiosk.example/tags.json", json(mapOf("tags", statics.get("tags"))));
        List<Object> sections = new ArrayList<>();
        for (Map<String, Object> section : maps(statics, "press_review")) {
            String path = "/press-review/sections/" + str(section, "mid") + "/articles.json";
            sections.add(mapOf("mid", section.get("mid"), "name", section.get("name"), "active", bool(section, "active"),
                    "href", "https://static.kiosk.example" + path));
            files.put("static.kiosk.example" + path, json(mapOf("articles", section.get("articles"))));
        }
        files.put("static.kiosk.example/press-review/sections.json", json(mapOf("sections", sections)));
        Matcher images = Pattern.compile("https?://(static\\.kiosk\\.example/images/[\\w-]+\\.png)")
                .matcher(new String(json(statics), StandardCharsets.UTF_8));
        while (images.find()) {
            files.put(images.group(1), image(images.group(1)));
        }
    }

    byte[] archive(String issueMid, boolean preview) {
        return archives.get(preview ? "preview:" + issueMid : issueMid);
    }

    int pages(String issueMid) {
        return pages.get(issueMid);
    }

    /** A file of a static host (host + path), or null. */
    byte[] file(String hostAndPath) {
        return files.get(hostAndPath);
    }

    /**
     * The release of an issue: its release folder with the issue's values filled in (the pages of material.xml cut to
     * pageLimit when above 0), the PDF of those pages, a thumbnail per page and the summary of the issue's articles.
     */
    private byte[] build(Map<String, Object> issue, int pageLimit) throws IOException {
        Map<String, Object> parent = api.parentOfAddIn.get(str(issue, "mid"));
        Map<String, Object> title = api.titleOfVersion.get(str(parent != null ? parent : issue, "version"));
        Map<String, String> values = new TreeMap<>();
        values.put("title", str(title, "title"));
        values.put("name", str(issue, "name"));
        values.put("date", str(issue, "date"));
        values.put("year", str(issue, "date").substring(0, 4));
        values.put("month", String.valueOf(Integer.parseInt(str(issue, "date").substring(5, 7))));
        values.put("day", String.valueOf(Integer.parseInt(str(issue, "date").substring(8, 10))));

        Path folder = new File(api.dataDir, "releases/" + str(issue, "release")).toPath();
        Map<String, byte[]> entries = new TreeMap<>();
        try (Stream<Path> walk = Files.walk(folder)) {
            for (Path path : walk.filter(p -> !p.equals(folder)).collect(Collectors.toList())) {
                String name = folder.relativize(path).toString().replace(File.separatorChar, '/');
                // the text files get the issue's values, the others (pictures, sounds, videos) go as they are
                byte[] data = Files.isDirectory(path) ? null : Files.readAllBytes(path);
                entries.put(Files.isDirectory(path) ? name + "/" : name, name.matches(".*\\.(xml|plist|html?)") ? fill(data, values) : data);
            }
        }
        String product = find("href=\"([^\"]+)\"", entries.get("manifest.xml")) + "/";
        String material = new String(entries.get(product + "material.xml"), StandardCharsets.UTF_8);
        Matcher page = PAGE.matcher(material);
        StringBuffer kept = new StringBuffer();
        int count = 0;
        while (page.find()) {
            boolean keep = pageLimit == 0 || count < pageLimit;
            page.appendReplacement(kept, keep ? Matcher.quoteReplacement(page.group()) : "");
            count += keep ? 1 : 0;
        }
        page.appendTail(kept);
        entries.put(product + "material.xml", kept.toString().getBytes(StandardCharsets.UTF_8));
        if (pageLimit == 0) {
            pages.put(str(issue, "mid"), count);
        }

        List<Map<String, Object>> articles = new ArrayList<>();
        for (Map<String, Object> article : maps(issue, "articles")) {
            if (num(article, "page") <= count) {
                articles.add(article);
            }
        }
        String pdf = find("<hdpage[^>]*src=\"([^\"#]+)", entries.get(product + "material.xml"));
        List<String> thumbnails = new ArrayList<>();
        Matcher thumbnail = Pattern.compile("<thumbnail[^>]*src=\"([^\"]+)\"").matcher(kept);
        while (thumbnail.find()) {
            thumbnails.add(thumbnail.group(1));
        }
        try (PDDocument document = pdf(values, count, articles)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            document.save(out);
            entries.put(product + pdf, out.toByteArray());
            PDFRenderer renderer = new PDFRenderer(document);
            for (int i = 0; i < thumbnails.size(); i++) {
                entries.put(product + thumbnails.get(i), png(renderer.renderImageWithDPI(i, 18)));
            }
        }
        summary(entries, product + "summary/", articles);

        for (String name : new ArrayList<>(entries.keySet())) {
            for (int slash = name.indexOf('/'); slash > 0 && slash < name.length() - 1; slash = name.indexOf('/', slash + 1)) {
                entries.putIfAbsent(name.substring(0, slash + 1), null);
            }
        }
        // sorted names put each directory before what it holds, as ArchiveExtractor needs
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new GZIPOutputStream(out))) {
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                TarArchiveEntry tarEntry = new TarArchiveEntry(entry.getKey());
                if (entry.getValue() != null) {
                    tarEntry.setSize(entry.getValue().length);
                }
                tar.putArchiveEntry(tarEntry);
                if (entry.getValue() != null) {
                    tar.write(entry.getValue());
                }
                tar.closeArchiveEntry();
            }
        }
        return out.toByteArray();
    }

    private static PDDocument pdf(Map<String, String> values, int count, List<Map<String, Object>> articles) throws IOException {
        PDDocument document = new PDDocument();
        for (int i = 1; i <= count; i++) {
            PDPage page = new PDPage(new PDRectangle(595, 842));
            document.addPage(page);
            try (PDPageContentStream text = new PDPageContentStream(document, page)) {
                text.beginText();
                text.setFont(PDType1Font.HELVETICA_BOLD, 28);
                text.setLeading(18);
                text.newLineAtOffset(50, 780);
                text.showText(values.get("title"));
                text.setFont(PDType1Font.HELVETICA, 12);
                text.newLineAtOffset(0, -24);
                text.showText(values.get("name") + " - " + values.get("date") + " - page " + i);
                for (Map<String, Object> article : articles) {
                    if (num(article, "page") == i) {
                        text.newLineAtOffset(0, -40);
                        text.setFont(PDType1Font.HELVETICA_BOLD, 16);
                        text.showText(str(article, "title"));
                        text.setFont(PDType1Font.HELVETICA, 11);
                        StringBuilder line = new StringBuilder();
                        for (String word : str(article, "text").split(" ")) {
                            if (line.length() + word.length() > 80) {
                                text.newLine();
                                text.showText(line.toString().trim());
                                line.setLength(0);
                            }
                            line.append(word).append(' ');
                        }
                        text.newLine();
                        text.showText(line.toString().trim());
                    }
                }
                text.endText();
            }
        }
        return document;
    }

    /** summary/summary.plist listing the articles, and an HTML file for each. */
    private static void summary(Map<String, byte[]> entries, String folder, List<Map<String, Object>> articles) {
        StringBuilder items = new StringBuilder();
        StringBuilder dicts = new StringBuilder();
        for (Map<String, Object> article : articles) {
            String name = str(article, "name");
            items.append("<dict><key>collection</key><string>articles</string><key>name</key><string>").append(name).append("</string></dict>");
            dicts.append("<key>").append(name).append("</key><dict><key>href</key><string>articles/").append(name)
                    .append(".html</string><key>title</key><string>").append(xml(str(article, "title")))
                    .append("</string><key>rubric</key><string>").append(xml(str(article, "rubric")))
                    .append("</string><key>pages</key><array><integer>").append(num(article, "page")).append("</integer></array></dict>\n");
            entries.put(folder + "articles/" + name + ".html", ("<html><body><h1>" + xml(str(article, "title")) + "</h1><p>"
                    + xml(str(article, "text")) + "</p></body></html>\n").getBytes(StandardCharsets.UTF_8));
        }
        entries.put(folder + "summary.plist", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<plist version=\"1.0\"><dict>\n"
                + "<key>sections</key><dict><key>toc</key><dict><key>items</key><array>" + items + "</array></dict></dict>\n"
                + "<key>articles</key><dict>\n" + dicts + "</dict></dict></plist>\n").getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] fill(byte[] data, Map<String, String> values) {
        String text = new String(data, StandardCharsets.UTF_8);
        for (Map.Entry<String, String> value : values.entrySet()) {
            text = text.replace("{{" + value.getKey() + "}}", xml(value.getValue()));
        }
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private static String find(String regex, byte[] data) {
        Matcher m = Pattern.compile(regex).matcher(new String(data, StandardCharsets.UTF_8));
        if (!m.find()) {
            throw new IllegalStateException("Release without " + regex);
        }
        return m.group(1);
    }

    private static String xml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static byte[] json(Object value) {
        return new GsonBuilder().disableHtmlEscaping().create().toJson(value).getBytes(StandardCharsets.UTF_8);
    }

    /** A plain placeholder picture, its colour taken from its name. */
    private static byte[] image(String name) throws IOException {
        BufferedImage image = new BufferedImage(300, 400, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.getHSBColor((name.hashCode() & 0xff) / 255f, 0.45f, 0.85f));
        g.fillRect(0, 0, 300, 400);
        g.setColor(Color.WHITE);
        g.fillRect(30, 40, 240, 40);
        g.dispose();
        return png(image);
    }

    private static byte[] png(BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
