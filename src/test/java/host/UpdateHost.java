package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stands in for the update host: a loopback HTTPS server on port 443 for updates.example, with a
 * hosts file pointing that name at 127.0.0.1 and a certificate made for this run (by keytool) that
 * only this run trusts. It also tells the package manager what a served archive holds, as Android
 * would read it from the file.
 */
public final class UpdateHost {
    /** The installed app's signer, as the host reports it. */
    public static final String APP_SIGNER = "a1b2c3";
    /** Path under /updates/ to the bytes served there. */
    public static final Map<String, byte[]> files = new ConcurrentHashMap<>();
    public static final AtomicInteger requests = new AtomicInteger();
    private static HttpsServer server;
    private static File store;

    /** Serves file at /updates/NAME and reports its archive facts; returns "URL sha256 HASH". */
    public static String serve(Application app, File file, long build, String version, String packageName, String signer)
            throws Exception {
        start();
        byte[] bytes = Files.readAllBytes(file.toPath());
        files.put("/updates/" + file.getName(), bytes);
        StringBuilder hash = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) hash.append(String.format("%02x", b));
        PackageInfo installed = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        installed.signingInfo = signing(APP_SIGNER);
        PackageInfo archive = new PackageInfo();
        archive.packageName = packageName;
        archive.setLongVersionCode(build);
        archive.versionName = version;
        archive.signingInfo = signing(signer);
        File cached = new File(new File(app.getCacheDir(), "verified-updates"), hash + ".apk");
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(cached.getPath(), archive);
        return "https://updates.example/updates/" + file.getName() + " sha256 " + hash;
    }

    private static SigningInfo signing(String signer) {
        SigningInfo info = new SigningInfo();
        shadowOf(info).setSignatures(new Signature[] {new Signature(signer)});
        return info;
    }

    private static synchronized void start() throws Exception {
        if (server != null) return;
        if (store == null) {
            File dir = Files.createTempDirectory("update-host").toFile();
            // The JVM reads this setting at its first name lookup (the tests' JVM has it from the pom).
            if (System.getProperty("jdk.net.hosts.file") == null) {
                System.setProperty("jdk.net.hosts.file", new File(dir, "hosts").getPath());
            }
            Files.writeString(new File(System.getProperty("jdk.net.hosts.file")).toPath(), "127.0.0.1 updates.example\n");
            File keystore = new File(dir, "update.p12");
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", "update", "-keyalg", "EC", "-groupname", "secp256r1", "-dname", "CN=updates.example",
                    "-ext", "SAN=dns:updates.example", "-validity", "2", "-storetype", "PKCS12", "-keystore",
                    keystore.getPath(), "-storepass", "changeit").redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            if (keytool.waitFor() != 0) throw new IllegalStateException("keytool failed");
            store = keystore;
        }
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance(store, password);
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        keyManagers.init(keys, password);
        SSLContext serverTls = SSLContext.getInstance("TLS", "SunJSSE");
        serverTls.init(keyManagers.getKeyManagers(), null, null);
        TrustManagerFactory trust = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
        trust.init(keys);
        SSLContext clientTls = SSLContext.getInstance("TLS", "SunJSSE");
        clientTls.init(null, trust.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(clientTls.getSocketFactory());

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(serverTls));
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            byte[] body = files.get(exchange.getRequestURI().getPath());
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
    }

    /** Stops the server (a test's cleanup); the next serve starts a new one. */
    public static synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
        files.clear();
        requests.set(0);
    }
}
