/*
 * Keeps one lazily created, process-wide list of downloads. createDownload builds a single-part
 * HttpDownload, whose constructor calls startThread, then records it and returns it. parseHttpUrl
 * screens strings before they become URLs.
 */
package com.evdarix.lib.mlkc.utilities.download;

import java.net.URL;
import java.util.ArrayList;

import com.evdarix.lib.mlkc.core.KioskCore;

public class DownloadManager {

    private static DownloadManager instance;
    private final ArrayList<DownloadItem> downloads = new ArrayList<>();

    protected DownloadManager() {
    }

    /**
     * Returns the live list itself, so callers see and can change the manager's own entries.
     */
    public ArrayList<DownloadItem> getDownloads() {
        return downloads;
    }

    public DownloadItem createDownload(KioskCore context, URL url, String directory, String fileName, Boolean strict) {
        HttpDownload httpDownload = new HttpDownload(context, url, directory, 1, fileName, strict);
        downloads.add(httpDownload);
        return httpDownload;
    }

    public static DownloadManager getInstance() {
        if (instance == null) {
            instance = new DownloadManager();
        }

        return instance;
    }

    public static URL parseHttpUrl(String urlStr) {
        if (urlStr.toLowerCase().startsWith("http://") || urlStr.toLowerCase().startsWith("https://")) {
            URL url;

            try {
                url = new URL(urlStr);
            } catch (Exception e) {
                return null;
            }

            if (url.getFile().length() >= 2) {
                return url;
            }
        }

        return null;
    }
}
