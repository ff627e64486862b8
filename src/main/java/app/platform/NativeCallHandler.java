/*
 * Answers Flutter method-channel calls for several jobs: feedback sounds through the controller's
 * single MediaPlayer slot, opening settings screens and HTTPS links, and a self-update flow
 * through the downloader. The update flow spans separate calls. prepareUpdate checks the package
 * URL and digest, clears the downloader's pendingFile, raises its downloading flag and hands the
 * result callback to a background FileFetchTask. installUpdate later launches the installer only
 * for a pendingFile named after the same digest, and installedVersion reports the running
 * package's build and version. Each branch either replies to the callback or passes it to another
 * object, then returns.
 */
package app.platform;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import com.example.liquid_glass_app.R;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

/**
 * Calls are dispatched by the name in the call's method field. Unknown names and a null name both
 * fall through to the final notImplemented() call on the callback.
 */
public final class NativeCallHandler implements MethodChannel.MethodCallHandler {
    /**
     * Holds the update state shared by prepareUpdate and installUpdate, namely the downloading
     * flag and pendingFile. It also supplies the package manager, app context and activity
     * supplier used for version lookups and installs.
     */
    public final UpdateDownloader downloader;
    /**
     * Supplies the MediaPlayer slot, app context and activity used by the feedback, settings and
     * link branches.
     */
    public final PulseController controller;

    public NativeCallHandler(UpdateDownloader updateDownloader, PulseController pulseController) {
        controller = pulseController;
        downloader = updateDownloader;
    }

    @Override
    public final void onMethodCall(MethodCall methodCall, MethodChannel.Result operationCallback) {
        String method = methodCall.method;
        if (method != null) {
            switch (method) {
                case "playFeedback": {
                    int clipId;
                    // A missing value, or any value outside 1 to 4, reaches the AUDIO error before
                    // the current player is touched, so a bad request leaves playback running.
                    Integer button = (Integer) methodCall.argument("button");
                    if (button != null && button == 1) {
                        clipId = R.raw.feedback_1;
                    } else {
                        if (button != null && button == 2) {
                            clipId = R.raw.feedback_2;
                        } else {
                            if (button != null && button == 3) {
                                clipId = R.raw.feedback_3;
                            } else {
                                if (button != null && button == 4) {
                                    clipId = R.raw.feedback_4;
                                } else {
                                    operationCallback.error("AUDIO", "Invalid feedback button", null);
                                    return;
                                }
                            }
                        }
                    }
                    // Only one feedback clip plays at a time. The previous player is released and
                    // the slot is cleared before the next one is created, so a failed create
                    // leaves no stale player behind.
                    MediaPlayer mediaPlayer = controller.mediaPlayer;
                    if (mediaPlayer != null) {
                        mediaPlayer.release();
                    }
                    controller.mediaPlayer = null;
                    try {
                        // MediaPlayer.create returns null when the raw resource cannot be
                        // prepared. That case is turned into an exception so that both failure
                        // paths share the cleanup in the catch block.
                        MediaPlayer player = MediaPlayer.create(controller.app, clipId);
                        if (player == null) {
                            throw new IllegalStateException("Unable to open clip");
                        }
                        // The player is stored before the listeners are set and start is called,
                        // so the catch block can release it if either of those throws.
                        controller.mediaPlayer = player;
                        player.setOnCompletionListener(new MediaCompletionListener(controller));
                        player.setOnErrorListener(new MediaErrorListener(controller));
                        player.start();
                        operationCallback.success(null);
                        return;
                    } catch (Exception e) {
                        // The slot holds null here if create failed, or the new player if a later
                        // setup step threw; either way it ends up released and cleared.
                        MediaPlayer failedPlayer = controller.mediaPlayer;
                        if (failedPlayer != null) {
                            failedPlayer.release();
                        }
                        controller.mediaPlayer = null;
                        operationCallback.error("AUDIO", e.getMessage(), null);
                        return;
                    }
                }
                case "openSystemSettings": {
                    controller.openActivity(new Intent("android.settings.SETTINGS"), operationCallback);
                    return;
                }
                case "openUrl": {
                    String rawUrl = (String) methodCall.argument("url");
                    Uri uri = Uri.parse(rawUrl == null ? "" : rawUrl);
                    if (Objects.equals(uri.getScheme(), "https")) {
                        String host = uri.getHost();
                        if (host != null && host.length() != 0) {
                            controller.openActivity(new Intent("android.intent.action.VIEW", uri), operationCallback);
                            return;
                        }
                    }

                    operationCallback.error("URL", "\u4ec5\u5141\u8bb8 HTTPS \u5730\u5740", null);
                    return;
                }
                case "openHuaweiStartupSettings": {
                    // These screens are started from the activity, not the app context; with no
                    // activity attached the call fails with NO_ACTIVITY.
                    Context context = controller.activity;
                    if (context == null) {
                        operationCallback.error("NO_ACTIVITY", "\u8bf7\u8fd4\u56de\u5e94\u7528\u540e\u518d\u64cd\u4f5c", null);
                        return;
                    }

                    // Two system-manager packages times two activity suffixes give four explicit
                    // intents, grouped package by package. Each class name is the package, a dot
                    // and the suffix.
                    List<String> packageNames = Arrays.asList("com.huawei.systemmanager", "com.hihonor.systemmanager");
                    ArrayList<Intent> vendorIntents = new ArrayList<>();
                    for (String packageName : packageNames) {
                        List<String> activityNames = Arrays.asList("startupmgr.ui.StartupNormalAppListActivity", "appcontrol.activity.StartupAppControlActivity");
                        ArrayList<Intent> packageIntents = new ArrayList<>(activityNames.size());
                        for (String activityName : activityNames) {
                            packageIntents.add(new Intent().setClassName(packageName, packageName + "." + activityName));
                        }

                        vendorIntents.addAll(packageIntents);
                    }

                    // The generic settings screen is appended last as the fallback, making five
                    // candidates in total.
                    Intent settingsIntent = new Intent("android.settings.SETTINGS");
                    ArrayList<Intent> candidateIntents = new ArrayList<>(vendorIntents.size() + 1);
                    candidateIntents.addAll(vendorIntents);
                    candidateIntents.add(settingsIntent);
                    int candidateCount = candidateIntents.size();
                    int index = 0;
                    boolean launched;
                    // Try each vendor startup manager screen in turn, ending with the general settings screen.
                    do {
                        // Passing the last candidate means every startActivity call threw, so
                        // OPEN_FAILED is reported.
                        if (index >= candidateCount) {
                            operationCallback.error("OPEN_FAILED", "\u65e0\u6cd5\u6253\u5f00\u542f\u52a8\u7ba1\u7406\uff0c\u8bf7\u5728\u7cfb\u7edf\u8bbe\u7f6e\u4e2d\u641c\u7d22\u300c\u5e94\u7528\u542f\u52a8\u7ba1\u7406\u300d", null);
                            return;
                        }

                        Intent candidate = candidateIntents.get(index);
                        index++;
                        // Any Throwable from startActivity, such as a missing activity or a
                        // refused launch, only moves the loop on to the next candidate.
                        try {
                            context.startActivity(candidate);
                            launched = true;
                        } catch (Throwable e) {
                            launched = false;
                        }
                    }
                    while (!launched);

                    // TRUE only says that some candidate opened, not which one.
                    operationCallback.success(Boolean.TRUE);
                    return;
                }
                case "prepareUpdate": {
                    try {
                        // A second prepare while a download is running gets BUSY instead of
                        // starting a parallel fetch.
                        if (downloader.downloading) {
                            operationCallback.error("BUSY", "\u5b89\u88c5\u5305\u6b63\u5728\u4e0b\u8f7d\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5", null);
                            return;
                        }

                        String rawUrl = (String) methodCall.argument("url");
                        // A missing argument makes requireNonNull throw and a wrong type makes a
                        // cast throw. Like every failed check below, these end in the catch
                        // block's UPDATE error.
                        Objects.requireNonNull(rawUrl);
                        URL updateUrl = new URL(rawUrl);
                        List<Integer> allowedPorts = Arrays.asList(-1, 443);
                        // Only HTTPS packages under /updates/ on the update host are accepted.
                        if (Objects.equals(updateUrl.getProtocol(), "https") && Objects.equals(updateUrl.getHost(), "updates.example") && allowedPorts.contains(Integer.valueOf(updateUrl.getPort())) && updateUrl.getUserInfo() == null) {
                            String pathValue = updateUrl.getPath();
                            // The character class allows dots and slashes, so /updates/a/../b.apk
                            // matches this pattern and is rejected only by the separate check for
                            // two dots.
                            Pattern allowedPattern = Pattern.compile("/updates/[a-zA-Z0-9._/-]+[.]apk");
                            if (allowedPattern.matcher(pathValue).matches()) {
                                if (!pathValue.contains("..")) {
                                    Object rawSha256 = methodCall.argument("sha256");
                                    Objects.requireNonNull(rawSha256);
                                    String sha256 = (String) rawSha256;
                                    // Only 64 lowercase hex characters pass, so an uppercase
                                    // digest is rejected. installUpdate later accepts only a
                                    // pending file named with this digest plus .apk.
                                    if (Pattern.compile("[a-f0-9]{64}").matcher(sha256).matches()) {
                                        Object rawBuild = methodCall.argument("build");
                                        Objects.requireNonNull(rawBuild);
                                        // The build is accepted as any Number, because the channel
                                        // can deliver Dart ints as Integer or Long, and is widened
                                        // to long.
                                        long expectedBuild = ((Number) rawBuild).longValue();
                                        Object rawVersion = methodCall.argument("version");
                                        Objects.requireNonNull(rawVersion);
                                        String version = (String) rawVersion;
                                        // The old pending file is dropped and the busy flag raised
                                        // before the thread starts. Because of this, installUpdate
                                        // cannot pick up a stale package and a concurrent prepare
                                        // gets BUSY.
                                        downloader.pendingFile = null;
                                        downloader.downloading = true;
                                        FileFetchTask fetchTask = new FileFetchTask(downloader, updateUrl, sha256, expectedBuild, version, operationCallback);
                                        // The callback now belongs to the fetch task, so this
                                        // branch sends no reply of its own on the success path.
                                        new Thread(fetchTask, "MagicBird-Update").start();
                                        return;
                                    }

                                }

                            }

                        }

                        // Reached whenever one of the checks above fails; it is caught just below
                        // and reported as the UPDATE error.
                        throw new IllegalArgumentException("Failed requirement.");
                    } catch (Exception e) {
                        operationCallback.error("UPDATE", "\u65e0\u6cd5\u6253\u5f00\u7cfb\u7edf\u66f4\u65b0\uff0c\u8bf7\u68c0\u67e5\u5b89\u88c5\u6743\u9650\u540e\u91cd\u8bd5", null);
                        return;
                    }
                }
                case "installedVersion": {
                    try {
                        PackageInfo packageInfo = downloader.packageManager.getPackageInfo(downloader.app.getPackageName(), 0);
                        Objects.requireNonNull(packageInfo);
                        // getLongVersionCode, available from API 28, includes the major version
                        // bits. Older releases only have the int versionCode, which is widened to
                        // long.
                        final long versionCode = Build.VERSION.SDK_INT >= 28 ? packageInfo.getLongVersionCode() : ((long) packageInfo.versionCode);
                        Map<String, Object> versionInfo = new LinkedHashMap<>();
                        versionInfo.put("build", Long.valueOf(versionCode));
                        versionInfo.put("version", packageInfo.versionName);
                        operationCallback.success(versionInfo);
                        return;
                    } catch (Exception e) {
                        operationCallback.error("UPDATE", "\u65e0\u6cd5\u6253\u5f00\u7cfb\u7edf\u66f4\u65b0\uff0c\u8bf7\u68c0\u67e5\u5b89\u88c5\u6743\u9650\u540e\u91cd\u8bd5", null);
                        return;
                    }
                }
                case "installUpdate": {
                    try {
                        Activity activity = (Activity) downloader.activitySupplier.invoke();
                        // Installing needs a foreground activity that is not finishing and has
                        // window focus. Otherwise the call reports BUSY and leaves the pending
                        // file alone.
                        if (activity != null && !activity.isFinishing() && activity.hasWindowFocus()) {
                            File file = downloader.pendingFile;
                            // The sha256 argument must match the pending file's name, so a request
                            // only installs the package prepared for that digest. A mismatch or an
                            // absent file throws and becomes the UPDATE error.
                            if (file != null && file.isFile() && Objects.equals(file.getName(), methodCall.argument("sha256") + ".apk")) {
                                // On API 26 and later, a missing install-unknown-apps permission
                                // sends the user to that settings page for this package and
                                // returns FALSE. The caller can then call installUpdate again once
                                // the permission is granted.
                                if (Build.VERSION.SDK_INT >= 26 && !downloader.packageManager.canRequestPackageInstalls()) {
                                    Uri permissionUri = Uri.parse("package:" + downloader.app.getPackageName());
                                    activity.startActivity(new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES", permissionUri));
                                    operationCallback.success(Boolean.FALSE);
                                    return;
                                }

                                // The file is exposed under the FileProvider authority formed by
                                // the package name plus .updates. getUriForFile throws if that
                                // provider's configured paths do not cover the file.
                                Uri installUri = FileProvider.getUriForFile(downloader.app, downloader.app.getPackageName() + ".updates", file);
                                // FLAG_GRANT_READ_URI_PERMISSION lets the installer read the
                                // content URI.
                                activity.startActivity(new Intent("android.intent.action.VIEW").setDataAndType(installUri, "application/vnd.android.package-archive").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
                                // TRUE means the installer screen was launched, not that
                                // installation finished.
                                operationCallback.success(Boolean.TRUE);
                                return;
                            }

                            throw new IllegalStateException("Check failed.");
                        }

                        operationCallback.error("BUSY", "\u8bf7\u8fd4\u56de\u5e94\u7528\u5e76\u7ed3\u675f\u8fd0\u884c\u4e2d\u7684\u4f1a\u8bdd\u540e\u91cd\u8bd5", null);
                        return;
                    } catch (Exception e) {
                        operationCallback.error("UPDATE", "\u65e0\u6cd5\u6253\u5f00\u7cfb\u7edf\u66f4\u65b0\uff0c\u8bf7\u68c0\u67e5\u5b89\u88c5\u6743\u9650\u540e\u91cd\u8bd5", null);
                        return;
                    }
                }
                case "hasHuaweiPowerSettings": {
                    operationCallback.success(VendorCheck.isHuaweiOrHonor);
                    return;
                }
                case "sdkInt": {
                    operationCallback.success(Build.VERSION.SDK_INT);
                    return;
                }
            }
        }

        operationCallback.notImplemented();
    }
}
