package app.platform;

import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.net.URL;

/**
 * Runs one download off the calling thread and posts its result back through the downloader's
 * handler.
 */
public final class FileFetchTask implements Runnable {
    public final MethodChannel.Result callback;
    public final UpdateDownloader owner;
    public final String cachePath;
    public final String tag;
    public final URL url;
    public final long timeoutMs;

    public FileFetchTask(
            UpdateDownloader host,
            URL url,
            String tag,
            long timeoutMs,
            String cachePath,
            MethodChannel.Result callback
    ) {
        this.owner = host;
        this.url = url;
        this.tag = tag;
        this.timeoutMs = timeoutMs;
        this.cachePath = cachePath;
        this.callback = callback;
    }

    @Override
    public final void run() {
        UpdateDownloader downloader = this.owner;
        URL fileUrl = this.url;
        String fileTag = this.tag;
        long timeout = this.timeoutMs;
        String path = this.cachePath;
        MethodChannel.Result result = this.callback;
        Object outcome;
        try {
            // Downloads sharing UpdateDownloader.LOCK run one at a time.
            synchronized (UpdateDownloader.LOCK) {
                outcome = downloader.downloadVerifiedApk(fileUrl, fileTag, timeout, path);
            }
        } catch (Throwable error) {
            // A thrown error becomes the outcome instead of escaping the worker thread.
            outcome = kotlin.ResultKt.createFailure(error);
        }

        // An kotlin.Result.Failure outcome is passed on as a null file.
        File file = (File) (outcome instanceof kotlin.Result.Failure ? null : outcome);
        downloader.handler.post(new BleCommandTask(downloader, file, result, 0));
    }
}
