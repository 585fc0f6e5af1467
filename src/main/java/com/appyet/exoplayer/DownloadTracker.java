package com.appyet.exoplayer;

import android.net.Uri;

import androidx.fragment.app.FragmentManager;

import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadCursor;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.offline.DownloadRequest;
import com.google.android.exoplayer2.util.Util;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.core.util.ErrorLogger;

/**
 * Follows the DownloadManager's downloads by media URL: loaded from its index at start, then kept
 * up to date by its listener (called on the main thread). A Download's progress is live while it runs.
 */
public class DownloadTracker {

    private final DownloadManager downloadManager;
    private final Map<Uri, Download> downloads = new ConcurrentHashMap<>();

    public DownloadTracker(DownloadManager downloadManager) {
        this.downloadManager = downloadManager;
        downloadManager.addListener(new DownloadManager.Listener() {
            @Override
            public void onDownloadChanged(DownloadManager manager, Download download, Exception finalException) {
                downloads.put(download.request.uri, download);
            }

            @Override
            public void onDownloadRemoved(DownloadManager manager, Download download) {
                downloads.remove(download.request.uri);
            }
        });
        try (DownloadCursor cursor = downloadManager.getDownloadIndex().getDownloads()) {
            while (cursor.moveToNext()) {
                Download download = cursor.getDownload();
                downloads.put(download.request.uri, download);
            }
        } catch (IOException ex) {
            ErrorLogger.log(ex);
        }
    }

    /** The tracked download of this media URL, or null. */
    public Download getDownload(Uri uri) {
        return uri == null ? null : downloads.get(uri);
    }

    /** A copy of all tracked downloads by media URL. */
    public Map<Uri, Download> getDownloads() {
        return new HashMap<>(downloads);
    }

    /**
     * Queues a progressive download of uri under the request id (the feed item id), with the title
     * as its data. Enclosures are single files, so no track selection (fragmentManager,
     * renderersFactory) and no extension hint are needed.
     */
    public void download(FragmentManager fragmentManager, String id, String title, Uri uri, String extension,
                         RenderersFactory renderersFactory) {
        DownloadRequest request = new DownloadRequest.Builder(id, uri)
                .setData(title == null ? null : Util.getUtf8Bytes(title)).build();
        downloadManager.addDownload(request);
    }
}
