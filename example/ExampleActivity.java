/*
 * Builds a DranedorAdView from a settings map in onCreate, makes the activity both its listener
 * and its whole content, and records each listener callback by name in heard. ExampleRun polls
 * heard to see whether an ad came back or failed.
 */
package example;

import android.app.Activity;
import android.os.Bundle;

import com.dranedor.android.DranedorAdListener;
import com.dranedor.android.DranedorAdView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * An app's screen that shows a Dranedor ad, built from code.
 */
public class ExampleActivity extends Activity implements DranedorAdListener {
	
	/**
	 * Package-private so ExampleRun, in the same package, can read the HTML this view loaded
	 * through its Robolectric shadow.
	 */
	DranedorAdView adView;
	final List<String> heard = new ArrayList<String>(); ///< What the listener was told

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		HashMap<String, String> settings = new HashMap<String, String>();
		settings.put(DranedorAdView.MAP_KEY_SLOT_ID, "example");
		settings.put(DranedorAdView.MAP_KEY_BACKGROUND_COLOUR, "#FFFFFF");
		settings.put(DranedorAdView.MAP_KEY_TEXT_COLOUR, "#336699");
		settings.put(DranedorAdView.MAP_KEY_AD_TEXT, "Ad: ");
		settings.put(DranedorAdView.MAP_KEY_LOADING_TEXT, "Loading ad...");
		
		adView = new DranedorAdView(this, settings);
		adView.setDranedorAdListener(this);
		setContentView(adView);
	}

	@Override
	public void DranedorAdReturned() {
		heard.add("DranedorAdReturned");
	}

	@Override
	public void DranedorAdFailed() {
		heard.add("DranedorAdFailed");
	}
}
