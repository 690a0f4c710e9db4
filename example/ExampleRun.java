package example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.AdServer;

/**
 * Runs the example under Robolectric against the ad server stand-in:
 * mvn test -Dtest=ExampleRun
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

	@Test
	public void showAnAd() throws Exception {
		AdServer server = new AdServer(new File("stubs/ads"));
		// Every HTTP request the view makes goes through this proxy, so any ad or beacon host
		// reaches the local AdServer.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
		//The view sends no request without a device id, and Robolectric's device has none
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "example-device");
		
		ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
		// This is the loading text, shown before the request returns; the ad arrives later through
		// loadDataWithBaseURL.
		System.out.println("Loading: " + shadowOf(activity.adView).getLastLoadData().data);
		
		//Wait for the ad and its beacon
		for(int i = 0; i < 1000 && (activity.heard.isEmpty() || server.requests.size() < 2); i++) {
			// Up to 1000 rounds of 10 ms, about 10 s. Each round runs queued main-thread work,
			// then lets the request threads run. The two requests are the ad and its beacon.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		System.out.println("Ad: " + shadowOf(activity.adView).getLastLoadDataWithBaseURL().data);
		System.out.println("Listener heard: " + activity.heard);
		for(String request : server.requests) {
			System.out.println("Ad server got: " + request);
		}
		server.stop();
	}
}
