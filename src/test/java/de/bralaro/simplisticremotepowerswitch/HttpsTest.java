package de.bralaro.simplisticremotepowerswitch;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.ViewGroup;

import androidx.preference.PreferenceManager;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.bralaro.simplisticremotepowerswitch.ui.MainActivity;
import router.RouterStandIn;

@RunWith(RobolectricTestRunner.class)
public class HttpsTest {

    private RouterStandIn router;

    @Before
    public void startRouter() throws Exception {
        router = Phone.router(true);
        Phone.pointAt(router, true, Phone.PASSWORD);
    }

    @After
    public void stopRouter() throws Exception {
        router.close();
    }

    private static MainActivity launchWithCertificate(String certificate) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The certificate is committed before the activity is built, so it is already stored when
        // the activity starts the worker that talks to the router.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(context.getString(R.string.prefs_key_certificate), certificate).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The activity only starts the worker; runWorker executes it and delivers its result on
        // the main thread before any assertion runs.
        Phone.runWorker();
        return activity;
    }

    private static String pem(String path) throws Exception {
        // Paths resolve against the working directory, so these tests expect to run from the
        // project root, where stubs/ and src/ lie.
        return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
    }

    @Test
    public void theRoutersCertificateListsTheDevicesOverHttps() throws Exception {
        ViewGroup cards = launchWithCertificate(pem("stubs/router/router.pem")).findViewById(R.id.main_activity_cardview);

        // Two cards show that the HTTPS connection succeeded and that both sample devices were
        // listed.
        assertEquals(2, cards.getChildCount());
    }

    @Test
    public void anotherCertificateIsNotTrusted() throws Exception {
        launchWithCertificate(pem("src/test/resources/other.pem"));

        assertEquals("The router doesn't present the loaded certificate", Phone.dialogMessage());
    }

    @Test
    public void aFileThatIsNoCertificateIsRejected() throws Exception {
        launchWithCertificate("not a certificate");

        assertEquals("The certificate is not valid", Phone.dialogMessage());
    }
}
