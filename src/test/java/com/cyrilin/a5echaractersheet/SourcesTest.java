/*
 * Robolectric tests of SourcesActivity: switching the SRD source on and off changes what the
 * class, race and background screens list, deleting a source needs two confirmations, and an a5ecs
 * link downloads a source from a local HTTPS server. serve builds a self-signed server and
 * replaces the process-wide HttpsURLConnection defaults, and tearDown puts them back. For this to
 * work, serve must store the old defaults before it replaces them. download opens the screen with
 * the link and waits for the dialog to leave its "Downloading" state.
 */
package com.cyrilin.a5echaractersheet;

import static com.cyrilin.a5echaractersheet.UiHelper.idle;
import static com.cyrilin.a5echaractersheet.UiHelper.press;
import static com.cyrilin.a5echaractersheet.UiHelper.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cyrilin.a5echaractersheet.Utilities.Fun;
import com.squareup.picasso.PicassoProvider;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

@RunWith(RobolectricTestRunner.class)
public class SourcesTest {

    /**
     * Reads the stored sources file for the download tests.
     */
    private final Fun fun = new Fun();
    /**
     * Non-null only after serve has run in the current test.
     */
    private HttpsServer server;
    /**
     * The default socket factory and hostname verifier from before serve, put back in tearDown.
     */
    private SSLSocketFactory savedFactory;
    private HostnameVerifier savedVerifier;

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    @After
    public void tearDown() {
        // Only tests that called serve changed the defaults, and handing null to the
        // HttpsURLConnection setters would throw, so nothing is restored otherwise.
        if (server != null) {
            // The server stops without waiting for open exchanges.
            server.stop(0);
            HttpsURLConnection.setDefaultSSLSocketFactory(savedFactory);
            HttpsURLConnection.setDefaultHostnameVerifier(savedVerifier);
        }
    }

    /**
     * Mode 0 is the private mode; this is the file that keeps each source's on/off flag.
     */
    private SharedPreferences sourcePref() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("source", 0);
    }

    /**
     * A new screen is built on every call, so the count reflects the preferences as they are now.
     */
    private int listed(Class<? extends android.app.Activity> screen) {
        RecyclerView list = Robolectric.buildActivity(screen).setup().get().findViewById(R.id.backRecycler);
        return list.getAdapter().getItemCount();
    }

    @Test
    public void togglingSourceChangesWhatTheWizardLists() {
        SourcesActivity sources = Robolectric.buildActivity(SourcesActivity.class).setup().get();
        RecyclerView list = sources.findViewById(R.id.sourcesRecycler);
        // Row 0 is the bundled SRD source, and its checkbox is its on/off switch.
        CheckBox srd = row(list, 0).findViewById(R.id.sourceButton);
        assertEquals("SRD", ((TextView) row(list, 0).findViewById(R.id.sourceID)).getText().toString());
        assertTrue(srd.isChecked());
        // With SRD on, the class screen lists two entries.
        assertEquals(2, listed(ClassActivity.class));

        srd.performClick();
        // The default of true means false can only come from the click writing the flag.
        assertFalse(sourcePref().getBoolean("srd", true));
        // With SRD off, the class, race and background screens list nothing.
        assertEquals(0, listed(ClassActivity.class));
        assertEquals(0, listed(RaceActivity.class));
        assertEquals(0, listed(BackgroundActivity.class));

        // "all" was checked when the screen opened: the first click clears every source, the next sets them all
        sources.findViewById(R.id.allText).performClick();
        assertFalse(sourcePref().getBoolean("srd", true));
        sources.findViewById(R.id.allText).performClick();
        assertTrue(sourcePref().getBoolean("srd", false));
        // With SRD back on, the race screen again lists two entries.
        assertEquals(2, listed(RaceActivity.class));

        sources.findViewById(R.id.downloadBtn).performClick();
        // The download button opens a link through an ACTION_VIEW intent.
        assertEquals(Intent.ACTION_VIEW, shadowOf(sources).getNextStartedActivity().getAction());
        sources.onBackPressed();
        // Back leads to the launcher.
        assertEquals(MainActivity.class.getName(), shadowOf(sources).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void deletingSourceTakesTwoConfirmations() throws Exception {
        SourcesActivity sources = Robolectric.buildActivity(SourcesActivity.class).setup().get();
        RecyclerView list = sources.findViewById(R.id.sourcesRecycler);
        row(list, 0).performLongClick();
        // A long click asks twice; yes and then no keeps the source.
        press(DialogInterface.BUTTON_POSITIVE);
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, list.getAdapter().getItemCount());
        row(list, 0).performLongClick();
        press(DialogInterface.BUTTON_POSITIVE);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, list.getAdapter().getItemCount());
        // Two yeses remove it, and the sources file is rewritten as an empty JSON array.
        assertEquals("[]", new String(Files.readAllBytes(new File(RuntimeEnvironment.getApplication().getFilesDir(), "sources.json").toPath()), StandardCharsets.UTF_8));
    }

    /** Serves body (or a 404 when it is null) over HTTPS on localhost, with a certificate only this test trusts. */
    private String serve(String body) throws Exception {
        // A new temporary directory for each call holds the keystore.
        File dir = Files.createTempDirectory("tls").toFile();
        File store = new File(dir, "keys.p12");
        // The JDK's keytool makes a self-signed RSA key pair for localhost, with localhost as a
        // subject alternative name and a validity of 2 days, in a PKCS12 store.
        Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair", "-keyalg", "RSA",
                "-alias", "local", "-dname", "CN=localhost", "-ext", "san=dns:localhost", "-validity", "2", "-storetype", "PKCS12",
                "-keystore", store.getPath(), "-storepass", "password", "-keypass", "password").inheritIO().start();
        // keytool must exit with 0, otherwise the store is missing and the test fails here.
        assertEquals(0, keytool.waitFor());
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            keys.load(in, "password".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "password".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // Trust is built from the same store, so the server's self-signed certificate is the one
        // certificate this context accepts.
        tmf.init(keys);
        SSLContext context = SSLContext.getInstance("TLS");
        // A null SecureRandom makes the context use the default source of randomness.
        context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

        // Port 0 lets the system pick a free loopback port, and a backlog of 0 uses the system
        // default.
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/content.json", exchange -> {
            byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            // A length of -1 sends the 404 with no body; a 200 carries exactly the UTF-8 bytes of
            // body.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        // The old defaults are stored before they are replaced, so tearDown can put them back.
        savedFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        savedVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        // Host names are checked only against "localhost", the name the certificate was made for.
        HttpsURLConnection.setDefaultHostnameVerifier((host, session) -> host.equals("localhost"));
        // The link uses the app's a5ecs scheme with the port the server was given.
        return "a5ecs://localhost:" + server.getAddress().getPort() + "/content.json";
    }

    private String download(String link) throws InterruptedException {
        // The screen is started as if the link had been opened, and the latest dialog's text is
        // polled.
        SourcesActivity sources = Robolectric.buildActivity(SourcesActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
        TextView text = UiHelper.latest().findViewById(R.id.dialogText);
        // The text is checked up to 200 times, 50 ms apart (about 10 seconds), while it still
        // starts with "Downloading". Each idle runs the main-thread work posted by the download.
        for (int i = 0; i < 200 && text.getText().toString().startsWith("Downloading"); i++) {
            Thread.sleep(50);
            idle();
        }
        // If the wait runs out, the text still in progress is returned and the caller's assertion
        // fails.
        return text.getText().toString();
    }

    @Test
    public void downloadMergesNewSourceAndDropsSrd() throws Exception {
        // One source, TST, with a single Gnome race.
        String link = serve("[{\"name\":\"Test Content\",\"acronym\":\"TST\",\"races\":[{\"name\":\"Gnome\",\"ability\":[{\"int\":2}]}]}]");
        assertEquals("All Done!", download(link));
        JSONArray stored = new JSONArray(fun.readSourceFile(RuntimeEnvironment.getApplication()));
        // Only one source is stored after the download, so the SRD source is no longer in the
        // file.
        assertEquals(1, stored.length());
        assertEquals("TST", stored.getJSONObject(0).getString("acronym"));
        // The new source is switched on under its lower-case acronym.
        assertTrue(sourcePref().getBoolean("tst", false));
        assertEquals("Gnome", fun.racesFromSource(RuntimeEnvironment.getApplication(), sourcePref()).getJSONObject(0).getString("name"));
    }

    @Test
    public void failedDownloadLeavesSourcesAlone() throws Exception {
        String before = fun.readSourceFile(RuntimeEnvironment.getApplication());
        // The server answers 404, and the source file must stay exactly as it was.
        assertEquals("Download Failed!", download(serve(null)));
        assertEquals(before, fun.readSourceFile(RuntimeEnvironment.getApplication()));
    }
}
