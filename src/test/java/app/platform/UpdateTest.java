/*
 * Drives the pulse/app update channel end to end through PulseHost. Each test serves archives with
 * chosen build, version, package and signer facts from the loopback update host, then calls
 * installedVersion, prepareUpdate and installUpdate as the Dart side does. It checks the replies,
 * the error codes, the verified copy kept in the cache and the intent the app starts. Each test
 * starts a fresh host after clearing FileProvider's root cache, and the update host is stopped
 * after each test.
 */
package app.platform;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import androidx.core.content.FileProvider;

import host.PulseHost;
import host.UpdateHost;

import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

/** installedVersion, prepareUpdate and installUpdate against the loopback update host. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class UpdateTest {
    /**
     * Reply prefixes for prepareUpdate errors. UPDATE marks a request refused for its own form:
     * the URL, or a hash that is not lower case. VERIFY marks an archive whose hash, build,
     * version, package or signer does not match the request.
     */
    private static final String UPDATE = "error pulse/app prepareUpdate: UPDATE ";
    private static final String VERIFY = "error pulse/app prepareUpdate: VERIFY ";
    /**
     * Gives each test its own directory for the files it serves.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private PulseHost host;

    @Before
    public void start() throws Exception {
        // The printer discards output; the tests read host.lines instead.
        host = new PulseHost(line -> {}).start();
        // FileProvider keeps each authority's roots for the whole process; each test has its own cache dir.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    @After
    public void stopServer() {
        UpdateHost.stop();
    }

    /** Serves a file named name (its bytes are its name) with these facts; gives its sha256. */
    private String serve(String name, String facts) throws Exception {
        // The file's content is the bytes of its own name, so reading the installed URI back can
        // be compared with the name.
        File file = folder.newFile(name);
        Files.write(file.toPath(), name.getBytes(StandardCharsets.UTF_8));
        host.run("serve " + file + " " + facts);
        // The hash is the fourth space-separated word of the latest "served" line.
        return host.last("served").split(" ")[3];
    }

    /** prepareUpdate as Dart calls it; waits for its answer. */
    private String prepare(String url, String hash, long build, String version) throws Exception {
        // Only lines printed after this call are searched, so an earlier prepareUpdate answer is
        // never taken for this one.
        int before = host.lines.size();
        host.run("call pulse/app prepareUpdate {\"url\":\"" + url + "\",\"sha256\":\"" + hash
                + "\",\"build\":" + build + ",\"version\":\"" + version + "\"}");
        // Polls for up to 20000 steps of 10 ms of simulated time, settling the loopers each step,
        // because prepareUpdate answers only after its download finishes.
        for (int i = 0; i < 20000; i++) {
            for (String line : host.lines.subList(before, host.lines.size())) {
                if (line.contains(" pulse/app prepareUpdate: ")) return line;
            }
            host.waitMs(10);
        }
        throw new AssertionError("no answer to prepareUpdate");
    }

    /**
     * installUpdate answers during run's settle, so the last printed line is its reply or error.
     */
    private String install(String hash) throws Exception {
        host.run("call pulse/app installUpdate {\"sha256\":\"" + hash + "\"}");
        return host.lines.get(host.lines.size() - 1);
    }

    /**
     * Where a verified archive is kept, named by its hash.
     */
    private File cached(String hash) {
        return new File(host.app.getCacheDir(), "verified-updates/" + hash + ".apk");
    }

    @Test
    public void downloadsChecksAndInstallsAVerifiedUpdate() throws Exception {
        // The installed app reports build 1 and version 1.0.0, so the served build 2 counts as
        // newer.
        host.run("call pulse/app installedVersion");
        assertEquals("reply pulse/app installedVersion: {build=1, version=1.0.0}", host.last("reply pulse/app installedVersion"));
        String hash = serve("pulse-2.apk", "2 1.0.1");
        // A successful prepare replies with null rather than a value.
        assertEquals("reply pulse/app prepareUpdate: null", prepare("https://updates.example/updates/pulse-2.apk", hash, 2, "1.0.1"));
        // Package installs must be allowed, or installUpdate answers false and opens the settings
        // screen instead.
        host.run("installs allow");
        assertEquals("reply pulse/app installUpdate: true", install(hash));
        host.run("started");
        // The started intent carries a content URI under the FileProvider authority, not a file
        // path, and is typed as an Android package archive.
        String uri = "content://com.example.liquid_glass_app.updates/verified-updates/" + hash + ".apk";
        assertEquals("started android.intent.action.VIEW " + uri + " application/vnd.android.package-archive", host.last("started"));
        // Reading through the content resolver proves the URI resolves to the cached copy and that
        // it matches the served bytes.
        try (InputStream in = host.app.getContentResolver().openInputStream(Uri.parse(uri))) {
            assertArrayEquals("pulse-2.apk".getBytes(StandardCharsets.UTF_8), in.readAllBytes());
        }
    }

    @Test
    public void urlHashBusyAndInstallRules() throws Exception {
        String hash = serve("pulse-2.apk", "2 1.0.1");
        // Each URL breaks one rule: an http scheme, another host, port 8443, another path, dot
        // segments, and user info before the host.
        String[] refused = {"http://updates.example/updates/pulse-2.apk", "https://other.example/updates/pulse-2.apk",
                "https://updates.example:8443/updates/pulse-2.apk", "https://updates.example/other/pulse-2.apk",
                "https://updates.example/updates/../pulse-2.apk", "https://u@updates.example/updates/pulse-2.apk"};
        for (String url : refused) assertTrue(url, prepare(url, hash, 2, "1.0.1").startsWith(UPDATE));
        // Only the lower-case form of the hash is accepted; the upper-case form is refused before
        // any download.
        assertTrue(prepare("https://updates.example/updates/pulse-2.apk", hash.toUpperCase(), 2, "1.0.1").startsWith(UPDATE));

        // A second prepareUpdate while the first one runs is refused.
        List<Object> first = new ArrayList<>();
        // Called straight through the messenger so the outcome is collected in first instead of
        // printed. The explicit port 443 is accepted, and this call is still running when the next
        // prepare arrives.
        host.messenger().dartCall("pulse/app", "prepareUpdate", Map.of("url", "https://updates.example:443/updates/pulse-2.apk",
                "sha256", hash, "build", 2, "version", "1.0.1"), new MethodChannel.Result() {
            @Override public void notImplemented() {}
            @Override public void error(String code, String message, Object details) { first.add(code); }
            @Override public void success(Object value) { first.add("ok"); }
        });
        assertTrue(prepare("https://updates.example/updates/pulse-2.apk", hash, 2, "1.0.1").startsWith("error pulse/app prepareUpdate: BUSY "));
        // Waits up to 20000 steps of 10 ms for the first call to finish, then expects it to have
        // succeeded despite the refused second call.
        for (int i = 0; i < 20000 && first.isEmpty(); i++) host.waitMs(10);
        assertEquals(List.of("ok"), first);

        // Changing the first character gives a hash that was never prepared, so installUpdate
        // refuses it with UPDATE.
        assertTrue(install("0" + hash.substring(1)).startsWith("error pulse/app installUpdate: UPDATE "));
        // With installs not allowed, installUpdate answers false and opens the unknown-sources
        // settings for this package; that intent has no type, so it prints null.
        assertEquals("reply pulse/app installUpdate: false", install(hash));
        host.run("started");
        assertEquals("started android.settings.MANAGE_UNKNOWN_APP_SOURCES package:com.example.liquid_glass_app null", host.last("started"));
        host.run("installs allow");
        // In the background installUpdate answers BUSY; after the activity returns to the
        // foreground the same call succeeds.
        host.run("background");
        assertTrue(install(hash).startsWith("error pulse/app installUpdate: BUSY "));
        host.run("foreground");
        assertEquals("reply pulse/app installUpdate: true", install(hash));
    }

    @Test
    public void versionSignerHashAndCacheChecks() throws Exception {
        String url = "https://updates.example/updates/";
        String good = serve("good.apk", "2 1.0.1");
        // A wrong hash fails verification after download, while a build of 1 does not match the
        // served build 2.
        assertTrue(prepare(url + "good.apk", "0" + good.substring(1), 2, "1.0.1").startsWith(VERIFY));
        assertTrue(prepare(url + "good.apk", good, 1, "1.0.1").startsWith(VERIFY));
        // Across those two refusals only one request reached the host; getAndSet also resets the
        // counter.
        assertEquals(1, UpdateHost.requests.getAndSet(0));
        // Each archive differs from the request in one fact: the package, the build, the version
        // or the signer. None of them may leave a cached file.
        String[][] wrong = {{"package.apk", "2 1.0.1 com.example.other"}, {"build.apk", "3 1.0.1"},
                {"version.apk", "2 1.0.2"}, {"signer.apk", "2 1.0.1 com.example.liquid_glass_app d4e5f6"}};
        for (String[] archive : wrong) {
            String hash = serve(archive[0], archive[1]);
            assertTrue(archive[0], prepare(url + archive[0], hash, 2, "1.0.1").startsWith(VERIFY));
            assertFalse(archive[0], cached(hash).exists());
        }

        UpdateHost.requests.set(0);
        assertEquals("reply pulse/app prepareUpdate: null", prepare(url + "good.apk", good, 2, "1.0.1"));
        // The second prepare of the same hash is answered from the cache, so the host still counts
        // one request.
        assertEquals("reply pulse/app prepareUpdate: null", prepare(url + "good.apk", good, 2, "1.0.1"));
        assertEquals(1, UpdateHost.requests.get());
        // A one-byte cached file no longer matches its hash, so the next prepare downloads again
        // and the count rises to 2.
        Files.write(cached(good).toPath(), new byte[] {1});
        assertEquals("reply pulse/app prepareUpdate: null", prepare(url + "good.apk", good, 2, "1.0.1"));
        assertEquals(2, UpdateHost.requests.get());
        String next = serve("next.apk", "3 1.0.2");
        // Preparing a newer archive removes the older verified copy, keeps the new one and leaves
        // no partial download behind.
        assertEquals("reply pulse/app prepareUpdate: null", prepare(url + "next.apk", next, 3, "1.0.2"));
        assertFalse(cached(good).exists());
        assertTrue(cached(next).exists());
        assertFalse(new File(host.app.getCacheDir(), "magic-bird-update.partial").exists());
    }
}
