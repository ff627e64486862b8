/*
 * Downloads an update file on a worker thread and passes the outcome to a follow-up task on the
 * downloader's handler. run calls downloadVerifiedApk while holding UpdateDownloader.LOCK and
 * turns any thrown error into a null file. It then posts a BleCommandTask that carries that file
 * and the Flutter result callback.
 */
package app.platform;

import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.net.URL;

public final class FileFetchTask implements Runnable {
    public final MethodChannel.Result callback;
    public final UpdateDownloader downloader;
    public final String versionName;
    public final String sha256;
    public final URL url;
    public final long versionCode;

    public FileFetchTask(
            UpdateDownloader downloader,
            URL url,
            String sha256,
            long versionCode,
            String versionName,
            MethodChannel.Result callback
    ) {
        this.downloader = downloader;
        this.url = url;
        this.sha256 = sha256;
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.callback = callback;
    }

    @Override
    public final void run() {
        Object outcome;
        try {
            // Holding the shared static lock means two of these tasks never run
            // downloadVerifiedApk at the same time; a second task blocks until the first finishes.
            synchronized (UpdateDownloader.LOCK) {
                outcome = downloader.downloadVerifiedApk(url, sha256, versionCode, versionName);
            }
        } catch (Throwable error) {
            outcome = kotlin.ResultKt.createFailure(error);
        }

        // A kotlin.Result.Failure outcome is passed on as a null file.
        File file = (File) (outcome instanceof kotlin.Result.Failure ? null : outcome);
        // Posting moves the follow-up from this worker thread onto the thread behind
        // downloader.handler.
        downloader.handler.post(new BleCommandTask(downloader, file, callback, 0));
    }
}
