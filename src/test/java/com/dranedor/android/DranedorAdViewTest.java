/*
 * Drives DranedorAdView under Robolectric against a local AdServer, which the JVM proxy properties
 * route every HTTP request to. Each test writes <slot>.json ad files into a temporary folder and
 * builds a view. It then pumps the main looper until the server has logged the beacon or the
 * listener has heard something. The assertions check the loaded HTML, the visibility, the events
 * in heard, and the query strings the server recorded. Static user settings such as gender and age
 * outlive a test, so the test that sets them resets them in finally.
 */
package com.dranedor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewRootImpl;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.VideoView;

import java.io.File;
import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVideoView;

import stubs.AdServer;

@RunWith(RobolectricTestRunner.class)
public class DranedorAdViewTest {
	/**
	 * Expected HTML for writeAd's text ad. Colour #00FF00 and the ad text "Ad: " come from
	 * viewFromCode, and each & in the content and destination URL is expected back as &amp;.
	 */
	private static final String TEXT_AD = "<div align=\"center\" style=\"color:#00FF00\">Ad: <a href=\"http://dest.example/?a=1&amp;b=2\" style=\"color:#00FF00\">Tom &amp; Jerry</a></div>";
	/**
	 * Expected HTML for the image ad: it has no colour style, and the destination URL's & is
	 * escaped the same way as in TEXT_AD.
	 */
	private static final String IMAGE_AD = "<div align=\"center\"><a href=\"http://dest.example/?a=1&amp;b=2\"><img border=\"0\" src=\"http://img.example/ad.png\" alt=\"dranedor ad\"/></a></div>";

	@Rule
	public TemporaryFolder ads = new TemporaryFolder();
	private AdServer server;
	private Activity activity;
	/**
	 * Events in arrival order. It is shared by every view a test builds, and
	 * noAdTellsListenerAndHidesView clears it between slots.
	 */
	private final List<String> heard = new ArrayList<String>();
	private final DranedorAdListener listener = new DranedorAdListener() {
		public void DranedorAdReturned() {
			heard.add("returned");
		}

		public void DranedorAdFailed() {
			heard.add("failed");
		}
	};

	@Before
	public void startServer() throws IOException {
		// The server and proxy are set before any view exists, so the view's first request already
		// goes to this test's server.
		server = new AdServer(ads.getRoot());
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
		// Checked later as r.id=device-1 among the request parameters.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
		// A plain host Activity; started activities and the location service are inspected through
		// it.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Writes the ad file of a slot: a text or image ad with one beacon. */
	private void writeAd(String slot, String format, String destinationType) throws IOException {
		// Any format other than "text" gets an image component, so format "banner" yields
		// IMAGE_AD.
		String component = "text".equals(format) ? "\"text\": {\"content\": \"Tom & Jerry\"}" : "\"image\": {\"url\": \"http://img.example/ad.png\"}";
		// The destination URL holds a raw & that the shown HTML must escape. The single beacon
		// /beacon/<slot> is what waitForAd waits for.
		writeFile(slot, "{\"format\": \"" + format + "\", \"destination\": {\"type\": \"" + destinationType + "\", \"url\": \"http://dest.example/?a=1&b=2\"}, \"components\": {"
				+ component + ", \"beacons\": {\"numBeacons\": \"1\", \"beacon1\": \"http://adserver.example/beacon/" + slot + "\"}}}");
	}

	private void writeFile(String slot, String content) throws IOException {
		Files.write(new File(ads.getRoot(), slot + ".json").toPath(), content.getBytes("UTF-8"));
	}

	/** Builds the view from code, as an app does, with the given MAP_KEY_* settings. */
	private DranedorAdView viewFromCode(String slot, String... settings) {
		HashMap<String, String> values = new HashMap<String, String>();
		values.put(DranedorAdView.MAP_KEY_SLOT_ID, slot);
		// Fixed colour and ad text, so the shown HTML can be compared exactly with TEXT_AD.
		values.put(DranedorAdView.MAP_KEY_TEXT_COLOUR, "#00FF00");
		values.put(DranedorAdView.MAP_KEY_AD_TEXT, "Ad: ");
		// Settings come as key, value pairs and override the defaults above. An odd count throws
		// ArrayIndexOutOfBoundsException.
		for(int i = 0; i < settings.length; i += 2) {
			values.put(settings[i], settings[i + 1]);
		}
		DranedorAdView view = new DranedorAdView(activity, values);
		view.setDranedorAdListener(listener);
		return view;
	}

	/** Runs the main looper until the condition holds or the time is up, and returns the condition. */
	private boolean runMainLooper(BooleanSupplier condition, int millis) throws InterruptedException {
		// Polls in 10 ms steps, so 500 ms gives at most 50 rounds. Each round runs the due
		// main-looper tasks, so callbacks posted from the request thread get to run.
		for(int i = 0; i < millis / 10 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// One last idle, so the final check also sees tasks posted during the last sleep.
		shadowOf(Looper.getMainLooper()).idle();
		return condition.getAsBoolean();
	}

	private void waitFor(BooleanSupplier condition) throws InterruptedException {
		assertTrue(runMainLooper(condition, 10000));
	}

	/** Gives a request under way the time to reach the stand-in. */
	private void settle() throws InterruptedException {
		// A condition that never holds turns this into a fixed wait of about half a second, used
		// before asserting that no new request arrived.
		runMainLooper(() -> false, 500);
	}

	/** Waits until the ad of the slot is shown and its beacon called. */
	private void waitForAd(String slot) throws InterruptedException {
		// Tests check the ad HTML right after this, so they rely on the beacon being requested
		// only once the ad is shown.
		waitFor(() -> server.requests.contains("/beacon/" + slot));
	}

	private List<String> requestsFor(String slot) {
		List<String> found = new ArrayList<String>();
		// Copies to an array first, because the server thread may still be appending; iterating
		// the synchronized list directly could throw ConcurrentModificationException.
		for(String request : server.requests.toArray(new String[0])) {
			// The trailing ? keeps slot "text" from also matching a longer slot name.
			if(request.startsWith("/ad/" + slot + "?")) {
				found.add(request);
			}
		}
		return found;
	}

	private List<String> params(String request) {
		// Splits the raw query, so values stay percent-encoded, e.g. p.tags=sport%2Cnews. Without
		// a '?', indexOf gives -1 and the whole string is split.
		return Arrays.asList(request.substring(request.indexOf('?') + 1).split("&"));
	}

	@Test
	public void adViewFromLayoutShowsLoadingTextThenImageAd() throws Exception {
		writeAd("banner", "banner", "url");
		DranedorAdView view = new DranedorAdView(activity, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.dranedor_adslot_id, "banner")
				.addAttribute(R.attr.loading_text, "Wait...")
				.addAttribute(R.attr.text_colour, "#00FF00")
				.build());
		assertEquals("<div align=\"center\" style=\"color:#00FF00\">Wait...</div>", shadowOf(view).getLastLoadData().data);

		waitForAd("banner");
		assertEquals(IMAGE_AD, shadowOf(view).getLastLoadDataWithBaseURL().data);
		// Without a language setting u.lang=en is expected, and s.test=1 is expected only in test
		// mode.
		List<String> params = params(requestsFor("banner").get(0));
		assertTrue(params.contains("u.lang=en"));
		assertFalse(params.contains("s.test=1"));
	}

	@Test
	public void adViewFromCodeShowsTextAdTellsListenerOnceAndCallsBeacon() throws Exception {
		writeAd("text", "text", "url");
		//Notes the thread that makes each request
		final ProxySelector proxies = ProxySelector.getDefault();
		final List<Thread> requestThreads = Collections.synchronizedList(new ArrayList<Thread>());
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				requestThreads.add(Thread.currentThread());
				return proxies.select(uri);
			}

			@Override
			public void connectFailed(URI uri, SocketAddress address, IOException e) {
				proxies.connectFailed(uri, address, e);
			}
		});
		try {
			DranedorAdView view = viewFromCode("text", DranedorAdView.MAP_KEY_LOADING_TEXT, "Wait...");
			assertEquals("<div align=\"center\" style=\"color:#00FF00\">Wait...</div>", shadowOf(view).getLastLoadData().data);

			waitForAd("text");
			assertEquals(TEXT_AD, shadowOf(view).getLastLoadDataWithBaseURL().data);
			assertEquals(View.VISIBLE, view.getVisibility());
			assertEquals(Arrays.asList("returned"), heard);
			//The ad is asked for off the main thread
			assertFalse(requestThreads.isEmpty() || requestThreads.contains(Looper.getMainLooper().getThread()));
		} finally {
			ProxySelector.setDefault(proxies);
		}
	}

	@Test
	public void adRequestCarriesUserSettingsTagsLanguageTestModeAndLocation() throws Exception {
		writeAd("text", "text", "url");
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(51.5);
		location.setLongitude(-0.25);
		// Fine location is granted first, so the view can read this fix; it is expected as
		// u.latitude=51.5 and u.longitude=-0.25.
		shadowOf(activity.getSystemService(LocationManager.class)).simulateLocation(location);
		DranedorAdView.setGender("f");
		DranedorAdView.setAge(44);
		DranedorAdView.setAgeLow(40);
		DranedorAdView.setAgeHigh(50);
		DranedorAdView view = viewFromCode("text", DranedorAdView.MAP_KEY_LANGUAGE, "fr", DranedorAdView.MAP_KEY_TEST_MODE, "true");
		try {
			// GregorianCalendar months are 0-based, so JANUARY with day 31 is expected as
			// u.dob=19800131.
			view.setDateOfBirth(new GregorianCalendar(1980, Calendar.JANUARY, 31).getTime());
			// The list is mutable and holds a null; the expected p.tags=sport%2Cnews is
			// lower-cased, comma-joined and without the null.
			view.setTagList(new ArrayList<String>(Arrays.asList("Sport", null, "News")));

			waitForAd("text");
			assertTrue(params(requestsFor("text").get(0)).containsAll(Arrays.asList("r.id=device-1", "t.format=json",
					"u.gender=f", "u.dob=19800131", "u.age=44", "u.ageLow=40", "u.ageHigh=50", "p.tags=sport%2Cnews",
					"u.lang=fr", "s.test=1", "u.latitude=51.5", "u.longitude=-0.25")));
		} finally {
			DranedorAdView.setGender(null);
			DranedorAdView.setAge(-1);
			DranedorAdView.setAgeLow(-1);
			DranedorAdView.setAgeHigh(-1);
			view.setDateOfBirth(null);
		}
	}

	@Test
	public void noAdTellsListenerAndHidesView() throws Exception {
		writeFile("malformed", "{\"format\": \"text\", \"destination\":");
		ads.newFolder("unreadable.json");	//the stand-in answers HTTP 500
		// Missing gets the error JSON, malformed is cut-off JSON, and unreadable gets HTTP 500.
		// Each must end in exactly one "failed" and an invisible view.
		for(String slot : new String[] {"missing", "malformed", "unreadable"}) {
			heard.clear();
			DranedorAdView view = viewFromCode(slot);
			waitFor(() -> !heard.isEmpty());
			assertEquals(slot, Arrays.asList("failed"), heard);
			assertEquals(slot, View.INVISIBLE, view.getVisibility());
		}
	}

	@Test
	public void refreshesEveryTwentySecondsAtLeastWhileWindowVisibleAndUntilDestroyed() throws Exception {
		writeAd("text", "text", "url");
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		// A refresh time of 5000 ms is asked for, yet the assertions below expect no refresh
		// before 20 seconds.
		DranedorAdView view = viewFromCode("text", DranedorAdView.MAP_KEY_REFRESH_AD, "true", DranedorAdView.MAP_KEY_REFRESH_TIME, "5000");
		activity.setContentView(view);
		waitForAd("text");
		ShadowLooper mainLooper = shadowOf(Looper.getMainLooper());
		ViewRootImpl root = activity.getWindow().getDecorView().getViewRootImpl();
		// The refresh is expected only while the app's window is visible, so this marks it
		// visible.
		root.dispatchAppVisibility(true);
		mainLooper.idle();

		// Virtual time on the main looper; at 19 s there is still only the first request.
		mainLooper.idleFor(Duration.ofSeconds(19));
		settle();
		assertEquals(1, requestsFor("text").size());
		//The refresh finds no ad: the old one is not shown again
		new File(ads.getRoot(), "text.json").delete();
		// Reaching 20 s brings the second request, which now finds no ad file.
		mainLooper.idleFor(Duration.ofSeconds(1));
		waitFor(() -> requestsFor("text").size() == 2 && heard.size() > 1);
		settle();
		assertEquals(Arrays.asList("returned", "failed"), heard);
		assertEquals(View.INVISIBLE, view.getVisibility());
		//Each request keeps the one location listener, until destroy
		ShadowLocationManager locationManager = shadowOf(activity.getSystemService(LocationManager.class));
		// After two requests there is still a single listener registered.
		assertEquals(1, locationManager.getLocationUpdateListeners().size());

		//Hidden, then gone
		View decor = activity.getWindow().getDecorView();
		// With the decor view hidden, 60 s must bring no third request.
		decor.setVisibility(View.INVISIBLE);
		mainLooper.idleFor(Duration.ofSeconds(60));
		settle();
		assertEquals(2, requestsFor("text").size());
		decor.setVisibility(View.VISIBLE);
		// Visible decor but an invisible app window must likewise bring no request.
		root.dispatchAppVisibility(false);
		mainLooper.idleFor(Duration.ofSeconds(60));
		settle();
		assertEquals(2, requestsFor("text").size());

		root.dispatchAppVisibility(true);
		mainLooper.idle();
		// Destroy comes while the window is visible again, so the final wait shows destroy alone
		// stops refreshing and removes the location listener.
		view.destroy();
		assertEquals(0, locationManager.getLocationUpdateListeners().size());
		mainLooper.idleFor(Duration.ofSeconds(60));
		settle();
		assertEquals(2, requestsFor("text").size());
	}

	/** Builds a view whose text ad has the destination type, and waits until the ad shows. */
	private DranedorAdView viewWithAdTo(String destinationType) throws Exception {
		writeAd(destinationType, "text", destinationType);
		DranedorAdView view = viewFromCode(destinationType);
		waitForAd(destinationType);
		return view;
	}

	/** Taps the ad of a view whose ad has the destination type, and returns the Intent of the Activity it started. */
	private Intent tap(String destinationType, String url) throws Exception {
		DranedorAdView view = viewWithAdTo(destinationType);
		// Calls the view's WebViewClient directly, as the WebView would for a tapped link.
		WebViewClient client = shadowOf(view).getWebViewClient();
		client.shouldOverrideUrlLoading(view, url);
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void tapOnAdFollowsDestinationType() throws Exception {
		// A "url" destination starts no Activity and shows a dialog instead.
		assertNull(tap("url", "http://dest.example/page"));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());

		Intent dial = tap("call", "tel:5551234");
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals(Uri.parse("tel:5551234"), dial.getData());

		// The media URL comes before '#', and the page to show after the media comes after it.
		Intent audio = tap("audio", "http://media.example/a.mp3#http://dest.example/after");
		assertEquals(AdActivity.class.getName(), audio.getComponent().getClassName());
		assertEquals("http://media.example/a.mp3", audio.getStringExtra("mediaUrl"));
		assertEquals("http://dest.example/after", audio.getStringExtra("afterMediaUrl"));
		assertEquals("audio", audio.getStringExtra("mediaType"));
		assertEquals("MEDIA_PLAYER", audio.getStringExtra("activityStartType"));
		// An empty fragment gives an empty afterMediaUrl, not null.
		assertEquals("", tap("video", "http://media.example/v.mp4#").getStringExtra("afterMediaUrl"));

		//External destinations are left to the WebView's own handling
		assertNull(shadowOf(viewWithAdTo("external_url")).getWebViewClient());
	}

	@Test
	public void tapOnVideoAdPlaysItInAdActivityThenShowsAfterMediaUrl() throws Exception {
		Intent video = tap("video", "http://media.example/v.mp4#http://dest.example/after");
		assertEquals("video", video.getStringExtra("mediaType"));

		// Starts AdActivity with the Intent the tap produced, exactly as the view built it.
		AdActivity adActivity = Robolectric.buildActivity(AdActivity.class, video).setup().get();
		ViewGroup content = adActivity.findViewById(android.R.id.content);
		ShadowVideoView player = shadowOf((VideoView) content.getChildAt(0));
		assertEquals("http://media.example/v.mp4", player.getVideoURIString());
		assertEquals(ShadowVideoView.START, player.getCurrentVideoState());

		// A null MediaPlayer is enough, because AdActivity's completion listener never uses it.
		player.getOnCompletionListener().onCompletion(null);
		assertEquals("http://dest.example/after", shadowOf((WebView) content.getChildAt(0)).getLastLoadedUrl());
	}
}
