package com.dranedor.android;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * View for showing dranedor ads
 * 
 */
public class DranedorAdView extends WebView implements DranedorAdListener {
	
	private static final String TAG = "DranedorAdView";
	private static final String A_TAG_OPEN = "<a href=\"%s\" style=\"color:%s\">";
	private static final String A_TAG_OPEN_NO_STYLE = "<a href=\"%s\">";
	private static final String A_TAG_CLOSE = "</a>";
	private static final String IMG_TAG = "<img border=\"0\" src=\"%s\" alt=\"dranedor ad\"/>";
	private static final String JSON_URL = "url";
	private static final String JSON_ERROR = "error";
	private static final String JSON_FORMAT = "format";
	private static final String JSON_COMPONENTS = "components";
	private static final String JSON_CONTENT = "content";
	private static final String JSON_IMAGE = "image";
	private static final String JSON_DESTINATION = "destination";
	private static final String JSON_TYPE_URL = "url";
	private static final String JSON_TYPE_EXTERNAL_URL = "external_url";
	private static final String JSON_TYPE_CALL = "call";
	private static final String JSON_TYPE_VIDEO = "video";
	private static final String JSON_TYPE_AUDIO = "audio";
	private static final String JSON_BEACONS = "beacons";
	private static final String JSON_NUM_BEACONS = "numBeacons";
	private static final String JSON_BEACON = "beacon";
	private static final String JSON_TYPE = "type";
	private static final String JSON_FORMAT_TEXT = "text";
	private static final String JSON_FORMAT_BANNER = "banner";
	private static final String JSON_FORMAT_MPU = "iab300x250";
	private static final boolean PRODUCTION_API = true;
	private static final String API_PROD_URL = "http://adserver.example/ad/";
	private static final String API_TEST_URL = "http://test.adserver.example/ad/";
	private static final char QUERY_STRING_START = '?';
	private static final char AMPERSAND = '&';
	private static final String ENCODING = "utf-8";
	private static final String WHITE = "#FFFFFF";
	private static final String BLACK = "#000000";
	private static final String BEACON_TYPE = "metadata";
	private static final String JSON_TYPE_MARKET = "android";
	private static final String DIV_TAG_NO_STYLE = "<div align=\"center\">";
	private String _divTagOpen = "<div align=\"center\" style=\"color:%s\">";
	private static final String DIV_TAG_CLOSE = "</div>";
	private boolean _testMode = false;
	private boolean _allowLocation = true;

	private static final String MIME_TYPE = "text/html";
	/**
	 * 10 s to connect and 30 s to read, for both ad and beacon requests.
	 */
	private static final int API_CONNECTION_TIMEOUT = 10 * 1000;
	private static final int API_READ_TIMEOUT = 30 * 1000;
	private static final String API_METHOD_TYPE = "GET";
	private static final int MIN_REFRESH_TIME = 20 * 1000;
	private String loadingText;
	
	//WebView references for the DranedorAdView
	private String _adContent;
	private String _adFormat;
	
	private ArrayList<String> tagList; ///< List of tags that will be passed in to describe the ad request
	
	// A value of -1 means the value is not sent with the ad request.
	private static int age = -1;
	/**
	 * The demographic fields are static, so they are shared by every ad view and sent with every
	 * request until changed.
	 */
	private static Date dateOfBirth;
	private static int ageLow = -1;
	private static int ageHigh = -1;
	private static String gender;
	
	/** @name TypedArray xml attributes
	 * @{ */
	private TypedArray _config; ///< xml attributes for the DranedorAdView
	/** @} */
	
	/** @name Ad view settings
	 * @{ */
	private String _destType;	///< Used for identifying the type of Tap Action
	private String _androidDeviceId;	///< Android id of the device
	private String _adSpaceId;	///< Ad slot id to request ads for
	private String _bgColour;	///< background colour
	private String _textColour;	///< text colour
	private String _adText;	///< Used to specify what should be the text preceding the Ad
	private boolean _refreshAd;	///< Used to turn off Ad refreshes
	private int _refreshTime;	///< Used to specify the time in millisecs to refresh the Ad
	private int _width;	///< width of the DranedorAdView
	private int _height;	///< height of the DranedorAdView
	private String _language;	///< language of the DranedorAdView
	/** @} */
	
	private static final String USER_AGENT_HEAD_NAME = "h.user-agent";
	private static final String DEFAULT_USER_AGENT = "Mozilla/5.0 (Linux; U; Android 1.5; en-us; T-Mobile G1 Build/CRB43) AppleWebKit/528.5+ (KHTML, like Gecko) Version/3.1.2 Mobile Safari/525.20.1";
	private static final String SDK_VERSION = "Dranedor/Android/1.1.2";
	private static final String URL_SEPARATOR = "#";
	private String _userAgent; ///< User agent of device
	private static final boolean TEST_IP = false;
	private AsyncTask<Void, Void, Void> beaconsTask; ///< Async task to call beacon urls
	private AsyncTask<Void, Void, Void> getAdTask = null; ///< Async task to get an Ad
	private final LocationListener locationListener = new MyLocationListener(); ///< Keeps GPS updates on for every ad request, until destroy
	private DranedorAdListener dranedorAdListener; ///< Listener to call after ad view succeeds or fails.
	
	private static final int ZOOM = 1;
		
	public final static String MAP_KEY_SLOT_ID = "dranedor_adslot_id";
	public final static String MAP_KEY_BACKGROUND_COLOUR = "background_colour";
	public final static String MAP_KEY_TEXT_COLOUR = "text_colour";
	public final static String MAP_KEY_AD_TEXT = "ad_text";
	public final static String MAP_KEY_TEST_MODE = "test_mode";
	public final static String MAP_KEY_ALLOW_LOCATION = "allow_location";
	public final static String MAP_KEY_SHOW_PROGRESS = "show_progress_dialog";
	public final static String MAP_KEY_PROGRESS_TITLE = "progress_title";
	public final static String MAP_KEY_PROGRESS_TEXT = "progress_text";
	public final static String MAP_KEY_REFRESH_AD = "refresh_ad";
	public final static String MAP_KEY_REFRESH_TIME = "refresh_time";
	public final static String MAP_KEY_AD_WIDTH = "ad_width";
	public final static String MAP_KEY_AD_HEIGHT = "ad_height";
	public static final String MAP_KEY_LANGUAGE = "language";
	public static final String MAP_KEY_LOADING_TEXT = "loading_text";

	private final String MEDIA_PLAYER = "MEDIA_PLAYER";
	
	/**
	 * This constructor sets up no handler, settings or request; the refresh timer calls check for
	 * the missing handler.
	 */
	public DranedorAdView(Context context) {
		super(context);
	}

	/**
	 * Reads the settings from the XML attributes and requests an ad if an ad slot id is available.
	 * 
	 * @param context Android context for this view.
	 * @param attrs Attributes derived from the Dranedor WebView in XML.
	 */
	public DranedorAdView(Context context, AttributeSet attrs) {
		
		super(context, attrs);
		
		dranedorHandler = new DranedorHandler();
		
		// Get all the attributes that have been declared in the xml with the namespace
		_config = context.obtainStyledAttributes(attrs, R.styleable.DranedorAdView);
		_androidDeviceId = Settings.Secure.getString(this.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
		
		//Retrieve values passed in through the attributes in the layout
		_adSpaceId = _config.getString(R.styleable.DranedorAdView_dranedor_adslot_id);
		_bgColour = _config.getString(R.styleable.DranedorAdView_background_colour);
		_textColour = _config.getString(R.styleable.DranedorAdView_text_colour);
		_adText = _config.getString(R.styleable.DranedorAdView_ad_text);
		_refreshAd = _config.getBoolean(R.styleable.DranedorAdView_refresh_ad, true);
		_refreshTime = _config.getInt(R.styleable.DranedorAdView_refresh_time, MIN_REFRESH_TIME);
		_testMode = _config.getBoolean(R.styleable.DranedorAdView_test_mode, false);
		_allowLocation = _config.getBoolean(R.styleable.DranedorAdView_allow_location, true);
		// Intervals below 20 seconds are raised: a refresh_time of 5000 becomes 20000 ms.
		if(_refreshTime < MIN_REFRESH_TIME) {
			_refreshTime = MIN_REFRESH_TIME;
		} 
		_width = _config.getInt(R.styleable.DranedorAdView_ad_width, 300);
		_height = _config.getInt(R.styleable.DranedorAdView_ad_height, 50);
		_language = _config.getString(R.styleable.DranedorAdView_language);
		
		// _divTagOpen is a format template until here and is filled only once: black text gets a
		// div with no colour style, and no text colour means white.
		if(_textColour != null && !"".equals(_textColour)) {
			if(_textColour.equals(BLACK)) {
				_divTagOpen = DIV_TAG_NO_STYLE;
			} else {
				_divTagOpen = String.format(_divTagOpen, _textColour);
			}
		} else {
			_divTagOpen = String.format(_divTagOpen, WHITE);
		}
		
		if(_config.getString(R.styleable.DranedorAdView_loading_text) != null) {
			loadingText = _config.getString(R.styleable.DranedorAdView_loading_text);
		} else {
			loadingText = "Loading...";
		}
		// Every attribute is read above; the TypedArray must not be used after recycle.
		_config.recycle();
		
	    if(_bgColour != null && !"".equals(_bgColour)) {
	    	// Color.parseColor throws IllegalArgumentException for a string it cannot parse.
	    	setBackgroundColor(Color.parseColor(_bgColour));
	    } else {
	    	setBackgroundColor(Color.TRANSPARENT);
	    }
	    
	    StringBuilder loadingAdView = new StringBuilder(_divTagOpen);
	    loadingAdView.append(loadingText);
	    loadingAdView.append(DIV_TAG_CLOSE);
	    loadData(loadingAdView.toString(), MIME_TYPE, ENCODING);
		//end of getting values

		// Turn some necessary WebView settings on
		WebSettings webSettings = getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setPluginsEnabled(true);
		
		webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		
		// Grab user-agent string, otherwise use default user-agent
		_userAgent = webSettings.getUserAgentString();
		
		// Any user agent containing "Dev Phone" is replaced with the fixed default one.
		if(_userAgent != null && _userAgent.contains("Dev Phone")) {
			_userAgent = DEFAULT_USER_AGENT;
		}
		
		//If all the necessary values are available, request the first ad
		if(_androidDeviceId != null && _adSpaceId != null) {
			// The cache is cleared and any pending refresh removed before the first request.
			clearCache(true);
			dranedorHandler.removeMessages(0);
			
			//set up the Task
			setupTask();
			//Start it once the app is done setting up the view, so that the first request has its settings and listener
			dranedorHandler.post(new Runnable() {
				@Override
				public void run() {
					getAdTask.execute();
				}
			});
		}
	}

	/**
	 * Keys are the MAP_KEY_ constants. With a null map nothing is configured and no ad is
	 * requested. Absent keys keep Java defaults: refresh off, width and height 0.
	 */
	public DranedorAdView(Context context, HashMap<String, String> dranedorAdViewValues) {
		super(context);
		
		dranedorHandler = new DranedorHandler();
		_androidDeviceId = Settings.Secure.getString(this.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
		
		if(dranedorAdViewValues != null) {
			
			//parse values
			_adSpaceId = dranedorAdViewValues.get(MAP_KEY_SLOT_ID);
			_bgColour = dranedorAdViewValues.get(MAP_KEY_BACKGROUND_COLOUR);
			_textColour = dranedorAdViewValues.get(MAP_KEY_TEXT_COLOUR);
			_adText = dranedorAdViewValues.get(MAP_KEY_AD_TEXT);
			
			//refresh
			if(dranedorAdViewValues.get(MAP_KEY_REFRESH_AD) != null) {
				// Boolean.valueOf gives true only for "true", in any case; anything else turns
				// refresh off.
				_refreshAd = Boolean.valueOf(dranedorAdViewValues.get(MAP_KEY_REFRESH_AD));
			}
			
			//refresh time
			if(dranedorAdViewValues.get(MAP_KEY_REFRESH_TIME) != null) {
				// A value that is not a decimal integer throws NumberFormatException out of the
				// constructor; the same holds for width and height.
				_refreshTime = Integer.valueOf(dranedorAdViewValues.get(MAP_KEY_REFRESH_TIME));
			}
			
			// Also applies when no refresh time was given: 0 becomes 20000 ms.
			if(_refreshTime < MIN_REFRESH_TIME) {
				_refreshTime = MIN_REFRESH_TIME;
			} 
			
			//Width
			if(dranedorAdViewValues.get(MAP_KEY_AD_WIDTH) != null) {
				_width = Integer.valueOf(dranedorAdViewValues.get(MAP_KEY_AD_WIDTH));
			}

			//Height
			if(dranedorAdViewValues.get(MAP_KEY_AD_HEIGHT) != null) {
				_height = Integer.valueOf(dranedorAdViewValues.get(MAP_KEY_AD_HEIGHT));
			}
			
			//Language
			if(dranedorAdViewValues.get(MAP_KEY_LANGUAGE) != null) {
				_language = dranedorAdViewValues.get(MAP_KEY_LANGUAGE);
			}
			
			//testMode
			if(dranedorAdViewValues.get(MAP_KEY_TEST_MODE) != null) {
				_testMode = Boolean.valueOf(dranedorAdViewValues.get(MAP_KEY_TEST_MODE));
			}
			
			//Allow location
			if(dranedorAdViewValues.get(MAP_KEY_ALLOW_LOCATION) != null) {
				_allowLocation = Boolean.valueOf(dranedorAdViewValues.get(MAP_KEY_ALLOW_LOCATION));
			}
			
			if(_textColour != null && !"".equals(_textColour)) {
				if(_textColour.equals(BLACK)) {
					_divTagOpen = DIV_TAG_NO_STYLE;
				} else {
					_divTagOpen = String.format(_divTagOpen, _textColour);
				}
			} else {
				_divTagOpen = String.format(_divTagOpen, WHITE);
			}
			
		    loadingText = dranedorAdViewValues.get(MAP_KEY_LOADING_TEXT);
		    if(loadingText == null) {
		    	loadingText = "Loading...";
		    }
		    
		    if(_bgColour != null && !"".equals(_bgColour)) {
		    	setBackgroundColor(Color.parseColor(_bgColour));
		    } else {
		    	setBackgroundColor(Color.TRANSPARENT);
		    }
		    
		    StringBuilder loadingAdView = new StringBuilder(_divTagOpen);
		    loadingAdView.append(loadingText);
		    loadingAdView.append(DIV_TAG_CLOSE);
		    loadData(loadingAdView.toString(), MIME_TYPE, ENCODING);
			
			// Turn some necessary WebView settings on
			WebSettings webSettings = getSettings();
			webSettings.setJavaScriptEnabled(true);
			webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
			webSettings.setPluginsEnabled(true);
			webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
	        
			// Grab user-agent string, otherwise use default user-agent
			_userAgent = webSettings.getUserAgentString();
			
			if(_userAgent != null && _userAgent.contains("Dev Phone")) {
				_userAgent = DEFAULT_USER_AGENT;
			}
	        
	        //If all the necessary values are available, request the first ad
	        if(_androidDeviceId != null && _adSpaceId != null) {
	            
	        	clearCache(true);

	        	dranedorHandler.removeMessages(0);
	        	
	        	//set up the Task
				setupTask();
				//Start it once the app is done setting up the view, so that the first request has its settings and listener
				dranedorHandler.post(new Runnable() {
					@Override
					public void run() {
						getAdTask.execute();
					}
				});
	        }
	        
		}
	}
	
	/**
	 * Handler that periodically requests a new ad.
	 */
	private class DranedorHandler extends Handler {
		@Override   
		public void handleMessage(Message msg) {            
			//Schedule the next refresh
			startRefresh();
			
			// The next refresh is scheduled first, so a request still running when the timer fires
			// is skipped, not overlapped. A new task is built each time because an AsyncTask can
			// run only once.
			if(_refreshAd && (getAdTask == null || getAdTask.getStatus().equals(AsyncTask.Status.FINISHED))) {
				//call ad
				setupTask();
				getAdTask.execute();
			}
		}
		
		/**
		 * Add a delay to the waiting between setting up of views.
		 * @param delayTime Time in millsec to wait until the next view set up.
		 */
		public void sleep(long delayTime) {
			if(_refreshAd) {
				removeMessages(0);
				// Only one refresh message is pending at a time; an earlier one is removed before
				// the new delayed one is queued.
				sendMessageDelayed(obtainMessage(0), delayTime);	//comment this out if you dont want automatic refreshes
	        }  
		}
	};
	
	private DranedorHandler dranedorHandler; //Timer for keeping the ad View current.
	
	/**
	 * Special async task for getting ad and messing with the UI, utilises the DranedorWebViewClient.
	 */
	public void setupTask() {
		getAdTask = new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {

				//The ad is requested here, off the main thread; the view is updated on the main thread
				final List<String> beaconList = new ArrayList<String>();
				boolean setupFailed = false;
				
				try {
					setupAndGetAd(beaconList);
				} catch (SetupException e) {
					Log.d(TAG, "Setup failed: "+e.getMessage());
					setupFailed = true;
				}
				final boolean hide = setupFailed;

				// The handler was created on the main thread in the constructor, so this runnable
				// updates the view there once the background request has finished.
				dranedorHandler.post(new Runnable() {
					@Override
					public void run()
					{
						//Show the view again if it was hidden by a previous failed request
						if(DranedorAdView.this.getVisibility() == INVISIBLE) {
							DranedorAdView.this.setVisibility(VISIBLE);
						}
						
						if(hide) {
							DranedorAdView.this.setVisibility(INVISIBLE); //Hide if no Ad
						}

						
						// When a setup step threw, _adContent still holds the previous ad, but the
						// view is invisible by now, so it is neither reloaded nor reported as
						// returned.
						if(_adContent != null && getVisibility() == VISIBLE) {
							// The base URL lets relative links and images in the ad markup resolve
							// against the ad server.
							loadDataWithBaseURL("http://adserver.example/", _adContent, MIME_TYPE, ENCODING, null);
							// The listener hears of success only after the ad is loaded into a
							// visible view, and beacons are called at the same point.
							callAdReturned();
							// call beacons
							callBeacons(beaconList);
						} else if(_adContent == null) {
							DranedorAdView.this.setVisibility(INVISIBLE); //Hide if no Ad
						}

					}
				});

				return null;
			}

			@Override
			protected void onPostExecute(Void v) {
				// Task finished running
				getAdTask = null;
				
				//External and market destinations are handled by the default WebView behaviour
				if(_destType != null && !(JSON_TYPE_EXTERNAL_URL.equals(_destType.toLowerCase())) && 
						!(JSON_TYPE_MARKET.equals(_destType.toLowerCase()))) {
					setWebViewClient(new DranedorWebViewClient());
				} else {
					// Reached for external_url and android destinations, and while no reply has
					// set a destination type yet.
					setWebViewClient(null);
				}
			}
		};
	}

	/**
	 * The main method which is responsible for the initial setup of the Ad.
	 * 
	 * @param beaconList List reference to add beacons to, for timed calling of beacon urls.
	 * @throws SetupException
	 */
	public void setupAndGetAd(List<String> beaconList) throws SetupException {
		if(beaconList == null) {
			throw new SetupException("You must pass in a list to receive beacon URLs");
		}

		//setup request params
		Map<String, String> dranedorParams = new HashMap<String, String>();
		
		// The device id and user agent are checked first; if either is missing, SetupException is
		// thrown and no request is made.
		setupUserId(dranedorParams);
		
		setupUserAgent(dranedorParams);
		
		setupIpAddress(dranedorParams);
		
		setupNetworkInfo(dranedorParams);
		
		
		setupGender(dranedorParams);
		
		setupDOB(dranedorParams);
		
		setupAge(dranedorParams);
		
		setupAgeRange(dranedorParams);
		
		setupLanguage(dranedorParams);
		
		setupTags(dranedorParams);
		
		setupAdSize(dranedorParams);
		
		setupTest(dranedorParams);
		
		setupLocation(dranedorParams);

		setupStatic(dranedorParams);

		getDranedorAd(_adSpaceId, dranedorParams, beaconList);

	}
	/**
	 * Call to dranedor to get the ad
	 * 
	 * @param params request params including udid
	 */
	private void getDranedorAd(String adSpaceID, Map<String, String> params, List<String> beaconList) {
		
		StringBuilder buf = new StringBuilder();
		// PRODUCTION_API picks the server at compile time.
		buf.append((PRODUCTION_API) ? API_PROD_URL : API_TEST_URL);
		buf.append(adSpaceID);
		buf.append(QUERY_STRING_START);
		
		// add parameters
		boolean first = true;
		// HashMap order is not fixed, so parameters may appear in any order; only the first one
		// has no leading ampersand.
		for (Iterator<Map.Entry<String, String>> iter = params.entrySet().iterator(); iter.hasNext();) {
			
			Map.Entry<String, String> entry = iter.next();
			String key = entry.getKey();
			String value = entry.getValue();
			
			if (first) {
				first = false;
			} else {
				buf.append(AMPERSAND);
			}
			buf.append(key);
			buf.append('=');
			
			try {
				// A value that cannot be encoded leaves its key in the URL with an empty value.
				buf.append(URLEncoder.encode(value, ENCODING));
			} catch (Exception e) {
				Log.e(TAG, "<!-- No ad available, exception caught: "
						+ e.getClass().getName() + ": " + e.getMessage()
						+ " -->");
			}

		}

		String url = buf.toString();
		Log.d(TAG, "Ad request : " + url);
		InputStream inputStream = null;
		HttpURLConnection conn = null;
		// Cleared before the request so that any failure below leaves no content and the view is
		// hidden.
		_adContent = null; //An ad from an earlier request is not shown again

		// load up ad
		try {
			URL httpUrl = new URL(url);
			conn = (HttpURLConnection) httpUrl
					.openConnection();

			conn.setConnectTimeout(API_CONNECTION_TIMEOUT);
			conn.setReadTimeout(API_READ_TIMEOUT);
			conn.setAllowUserInteraction(false);
			conn.setRequestMethod(API_METHOD_TYPE);
			conn.setDoInput(true);
			conn.setDoOutput(false);
			conn.setUseCaches(false);
			// Redirects are not followed, so a 3xx reply counts as a failure like any other code
			// but 200.
			conn.setInstanceFollowRedirects(false);

			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				callAdFailed();
				Log.e(TAG, "<!-- No ad available, HTTP response code: "
						+ conn.getResponseCode() + " -->");
			} else {
				inputStream = conn.getInputStream();

				String dranedorResponse = convertStreamToString(inputStream);
				
				Log.d(TAG, new StringBuilder("Full dranedor response: ").append(dranedorResponse).toString());

				try {
					// The keys format, components, destination and its type and url are required;
					// a missing one throws JSONException and the failure is reported below.
					JSONObject json = new JSONObject(dranedorResponse);
					
					//Get format, destination
					_adFormat = json.getString(JSON_FORMAT);
					JSONObject destination = json.getJSONObject(JSON_DESTINATION);
					_destType = destination.getString(JSON_TYPE);
					String destinationURL = destination.getString(JSON_URL);
					
					// other components that will be discovered
					JSONObject components = json.getJSONObject(JSON_COMPONENTS);
					
					//Get content, this depends on the format
					if(JSON_FORMAT_TEXT.equals(_adFormat)) {
						JSONObject textComp = null;
						String adContent = null;
										
						if(components != null)
							textComp = components.getJSONObject(JSON_FORMAT_TEXT);
						
						//get content from text
						if(textComp != null)
							adContent = textComp
								.getString(JSON_CONTENT);

						if (adContent != null && destinationURL != null) {
							// The destination and content are HTML-encoded; _adText is prepended
							// as is, so it can carry its own markup.
							StringBuilder adText= new StringBuilder(_divTagOpen);
							
							if(_adText != null) {
								adText.append(_adText);
							}
	
							adText.append(String.format(A_TAG_OPEN,
									TextUtils.htmlEncode(destinationURL), _textColour))
									.append(TextUtils.htmlEncode(adContent))
									.append(A_TAG_CLOSE)
									.append(DIV_TAG_CLOSE);
							
							_adContent = adText.toString();
						}

					} else if (JSON_FORMAT_BANNER.equals(_adFormat) ||
							JSON_FORMAT_MPU.equals(_adFormat)) {
						// image banner

						JSONObject imageComp = null; 
						String adContent = null;
						
						if(components != null)	
							imageComp = components
								.getJSONObject(JSON_IMAGE);
						
						if(imageComp != null)
							adContent = imageComp.getString(JSON_URL);

						// Banner and iab300x250 ads render the same way: the image inside a link
						// to the destination, centred and without a colour style.
						if (adContent != null && destinationURL != null) {
							
							StringBuilder adText = new StringBuilder(DIV_TAG_NO_STYLE);
							adText.append(String.format(A_TAG_OPEN_NO_STYLE,
									TextUtils.htmlEncode(destinationURL))).append(
									String.format(IMG_TAG,
									TextUtils.htmlEncode(adContent))).append(A_TAG_CLOSE).append(
									DIV_TAG_CLOSE);
							
							_adContent = adText.toString();
						}

					}
					
					// get the number of beacons
					JSONObject beacons = null;
					if(components != null)
						beacons = components.optJSONObject(JSON_BEACONS);
					
					// Stays -1 when the reply has no beacons object, so the loop below adds
					// nothing.
					int numBeacons = -1;
					if(beacons != null) {
						numBeacons = Integer.valueOf(beacons.getString(JSON_NUM_BEACONS));
					} else {
						Log.d(TAG, "Beacons null");
					}

					// go through all the beacons
					for (int i = 1; i <= numBeacons; i++) {
						String beacon = beacons.getString(JSON_BEACON + i);
						beaconList.add(beacon);
					}
					
					// With no content built, the reply is expected to carry an error message; if
					// that key is absent, the JSONException handler reports the failure instead.
					if(_adContent == null) {
						
						String errorMessage = json.getString(JSON_ERROR);
						callAdFailed();
						Log.e(TAG, new StringBuilder("<!-- No ad available, Dranedor error: ").append(errorMessage).append("-->").toString());
					}
				} catch (JSONException je) {
					Log.e(TAG, new StringBuilder("JSONException: ").append(je).toString());
					callAdFailed();
				}
			}
		} catch (IOException e) {
			callAdFailed();
			Log.e(TAG, "<!-- No ad available, exception caught: "
					+ e.getClass().getName() + ": " + e.getMessage() + " -->");
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					Log.e(TAG, new StringBuilder("IOException: ").append(e)
							.toString());
				}
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * Takes the input stream and reads it into a memory buffer.
	 * 
	 * @param is Returned JSON as a stream.
	 * @return String Returned JSON as a String
	 */
	private String convertStreamToString(InputStream is) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		try {
			byte[] buffer = new byte[8192];
			int count = 0;
			while ((count = is.read(buffer)) > 0) {
				baos.write(buffer, 0, count);
			}
		} catch (IOException e) {
			Log.d(TAG, "Error reading stream: " + e);
		}

		// Bytes are decoded with the platform default charset; after a read error, whatever was
		// read before it is returned.
		return baos.toString();
	}
   
	/**
	 * Start the timer
	 */
	private void startRefresh() {
		if(dranedorHandler != null) {
			dranedorHandler.sleep(_refreshTime);
		}
	}
	
	/**
	 * Stop the timer
	 */
	private void stopRefresh() {
        if(dranedorHandler != null) {
        	dranedorHandler.removeMessages(0);
        }
	}
	
	/** Call beacon. 
	 * @param beaconList List of URLs to hit for beacons.
	 */
	private void callBeacons(final List<String> beaconList) {
		if (beaconList != null && !beaconList.isEmpty()) {
			// Only one beacon task runs at a time; while the previous one is unfinished, this list
			// is dropped, not queued.
			if (beaconsTask == null
					|| beaconsTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
				beaconsTask = new AsyncTask<Void, Void, Void>() {

					@Override
					protected Void doInBackground(Void... params) {
						for (String beacon : beaconList) {
							boolean beaconsSuccess = false;

							try {
								URL urlBeacon = new URL(beacon);
								HttpURLConnection conn = (HttpURLConnection) urlBeacon
										.openConnection();

								conn.setConnectTimeout(API_CONNECTION_TIMEOUT);
								conn.setReadTimeout(API_READ_TIMEOUT);
								conn.setAllowUserInteraction(false);
								conn.setRequestMethod(API_METHOD_TYPE);
								conn.setDoInput(true);
								conn.setDoOutput(false);
								conn.setUseCaches(false);
								conn.setInstanceFollowRedirects(false);

								// Each beacon is hit once; a reply other than 200 or an IO error
								// is only logged, and the remaining beacons are still called.
								if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
									beaconsSuccess = true;
								}

								if (!beaconsSuccess) {
									Log.e(TAG, "<!-- Could not call beacon "
											+ beacon + "-->");
								}

								conn.disconnect();
							} catch (IOException e) {
								Log.e(TAG,
										"<!-- Could not call beacon, exception caught: "
												+ e.getClass().getName()
												+ ": "
												+ e.getMessage() + " -->");
							}
						}

						return null;
					}

					@Override
					protected void onPostExecute(Void v) {
						// Task finished running
						beaconsTask = null;
					}
				};
				beaconsTask.execute();
			}
		} else {
			Log.e(TAG, "<!-- Could not call beacon, none found. -->");
		}
	}
	
	/**
	 * Ensure the Timer keeps track of the visibility of the application.
	 * 
	 * @param visibility
	 * 			View.INVISIBLE:
	 *			View.VISIBLE:
	 *			View.GONE:
	 */
	@Override
	protected void onWindowVisibilityChanged(int visibility)
	{
		super.onWindowVisibilityChanged(visibility);
		
		// The refresh timer runs only while the window is visible; hiding it cancels the pending
		// refresh, and showing it again schedules a full new interval.
		if(View.GONE == visibility)	{
			stopRefresh();
		} else if(View.INVISIBLE == visibility) {
			stopRefresh();
		} else if(visibility == View.VISIBLE)	{
			startRefresh();
		}
		
	}
		
	/**
	 * @throws SetupException if the user-agent is not available
	 */
	private void setupUserAgent(Map<String, String> dranedorParams)
			throws SetupException {
		if (_userAgent == null || _userAgent.equals("")) {
			throw new SetupException("Cannot get device user-agent.");
		}
		dranedorParams.put(USER_AGENT_HEAD_NAME, _userAgent);
	}

	/**
	 * @throws SetupException if the Android device id is not available
	 */
	private void setupUserId(Map<String, String> dranedorParams)
			throws SetupException {
		if (_androidDeviceId == null || _androidDeviceId.equals("")) {
			throw new SetupException("Android device Id cannot be found.");
		}
		dranedorParams.put("r.id", _androidDeviceId);
	}

	/**
	 * The IP address is not sent; it is looked up at the server side.
	 * @throws SetupException
	 */
	private void setupIpAddress(Map<String, String> dranedorParams)
			throws SetupException {
	}

	/**
	 * Adds the network operator and the network type.
	 */
	private void setupNetworkInfo(Map<String, String> dranedorParams) {
		
		//Only works if the READ_PHONE_STATE permission is granted
		TelephonyManager tm = (TelephonyManager) this.getContext()
		.getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			String mccmnc = tm.getNetworkOperator();
			if (mccmnc != null) {
				dranedorParams.put("r.mccmnc", mccmnc);
			}
		}

		//Only works if ACCESS_NETWORK_STATE permission is granted
		ConnectivityManager conMgr = (ConnectivityManager) this.getContext()
		.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (conMgr != null) {
			NetworkInfo networkInfo = conMgr.getActiveNetworkInfo();
			if (networkInfo != null) { 
				// Only mobile and wifi are sent; other network types, or no active network, leave
				// r.nettype out.
				switch (networkInfo.getType()) {
				case ConnectivityManager.TYPE_MOBILE:
					dranedorParams.put("r.nettype", "mobile");
					break;
				case ConnectivityManager.TYPE_WIFI:
					dranedorParams.put("r.nettype", "wifi");
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * <code>s.test</code> is an optional parameter that can be submitted to flag a request
	 *	as a test request (i.e. not a real user request). It must be set to a 
	 *	positive, non-zero-value (e.g. s.test=1) if the request is a test request,
	 * 	and must be absent otherwise.
	 * 
	 * @param dranedorParams Hashtable that is used to store the ad request string.
	 */
	private void setupTest(Map<String, String> dranedorParams) {		
		if(_testMode) {		
			dranedorParams.put("s.test", "1");
		}
	}
	
	/**
	 * Gets the location of the device.
	 * 
	 * @param dranedorParams Hashtable that is used to store the ad request string.
	 */
	private void setupLocation(Map<String, String> dranedorParams) {		
		
		if(_allowLocation) {
			try {
				LocationManager lm = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
				// Updates are requested on every ad request with a listener that does nothing, at
				// most every 35 s or 10 m, so the last known GPS fix stays current until destroy
				// removes them.
				lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 35000, 10f, locationListener, Looper.getMainLooper());
				// The last known fix may be old; with none, no coordinates are sent.
				Location location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);

				if (location != null) {
					dranedorParams.put("u.latitude", String.valueOf(location.getLatitude()));
					dranedorParams.put("u.longitude", String.valueOf(location.getLongitude()));
				}
			} catch (SecurityException sex) {
				Log.d(TAG, "Can't get location : " + sex.getMessage());
			}
		}
	}

	private final class MyLocationListener implements LocationListener {
	
	  public void onLocationChanged(Location location) { 

	  }
	
	  public void onStatusChanged(String s, int i, Bundle b) { }

	  public void onProviderDisabled(String s) { }
	
	  public void onProviderEnabled(String s) { }

	}

	/**
	 * Remaining static std param.
	 * @param dranedorParams Request params
	 */
	private void setupStatic(Map<String, String> dranedorParams) {
		// get a json response from dranedor, excluding markup
		dranedorParams.put("t.format", "json");
		dranedorParams.put("t.markup", "0");
		// Beacons come back as metadata urls in the reply, and this view calls them itself after
		// showing the ad.
		dranedorParams.put("t.beacons", BEACON_TYPE);
		dranedorParams.put("r.client", SDK_VERSION);
	}
	
	/**
	 * Adds the user's gender as u.gender, if set.
	 * @param dranedorParams Request params
	 */
	private void setupGender(Map<String, String> dranedorParams) {
		if(gender != null && !gender.equals("")) {
			dranedorParams.put("u.gender", gender);
		}
	}
	
	/**
	 * Adds the user's date of birth as u.dob, formatted as YYYYMMDD, if set.
	 * @param dranedorParams Request params
	 */
	private void setupDOB(Map<String, String> dranedorParams) {
		if(dateOfBirth != null) {
			// Eight digits, year then month then day, in the default time zone.
			SimpleDateFormat dobFormat = new SimpleDateFormat("yyyyMMdd");
			try {
				dranedorParams.put("u.dob", dobFormat.format(dateOfBirth));
			} catch (Exception e) {
				// date of birth is left out of the request
			}
		}
	}
	
	/**
	 * Adds the user's age as u.age, if set.
	 * @param dranedorParams Request params
	 */
	private void setupAge(Map<String, String> dranedorParams) {
		// Any negative value means unset; 0 is sent.
		if(age > -1) {
			dranedorParams.put("u.age", String.valueOf(age));
		}
	}
	
	/**
	 * Adds the user's age range as u.ageLow and u.ageHigh, if set.
	 * @param dranedorParams Request params
	 */
	private void setupAgeRange(Map<String, String> dranedorParams) {
		if(ageLow > -1) {
			dranedorParams.put("u.ageLow", String.valueOf(ageLow));
		}
		if(ageHigh > -1) {
			dranedorParams.put("u.ageHigh", String.valueOf(ageHigh));
		}
	}
	
	/**
	 * The user's gender, if known. Submitted as u.gender.
	 * @return "m" or "f", or null if not set
	 */
	public static String getGender() {
		return gender;
	}
	
	/**
	 * This optional parameter is passed by the developer to confirm the user's gender, if known. 
	 * Should be submitted as u.gender.
	 * 
	 * <br><br>Important - only "m" or "f" should be passed in.
	 * @param value "m" or "f" only
	 */
	public static void setGender(String value) {
		gender = value;
	}
	
	/**
	 * 
	 * <br>If date of birth of the user is known, submit this param.
	 * <br> Should be submitted as u.dob and formatted as YYYYMMDD e.g. 19760101.
	 */
	public Date getDateOfBirth() {
		return dateOfBirth;
	}
	
	/**
	 * If date of birth of the user is known, submit this param.
	 * Should be submitted as u.dob and formatted as YYYYMMDD e.g. 19760101.
	 */
	public void setDateOfBirth(Date value) {
		// Sets the static field, so the value applies to all ad views.
		dateOfBirth = value;
	}
	
	/**
	 * “age” is present if the user’s age is known and is defined as
	 * <br>the number of full years between the user’s birthday and today. 
	 * <br>For example, if the user is 32 and his birthday is tomorrow, 
	 * <br>age will be 31. For someone born in March 1979, the value of age in Dec,
	 * <br>2010 would be 31.

	 * <br>Note that one would generally either provide age, or dob.
	 * <br>If both values are submitted, the value of age should correspond to the value of dob.
	 * <br>Syntax constraint: digits only
	 * @return int
	 */
	public static int getAge() {
		return age;
	}
	
	/**
	 *  “age” is present if the user’s age is known and is defined as
	 * <br>the number of full years between the user’s birthday and today. 
	 * <br>For example, if the user is 32 and his birthday is tomorrow, 
	 * <br>age will be 31. For someone born in March 1979, the value of age in Dec,
	 * <br>2010 would be 31.
	 * @param value int
	 */
	public static void setAge(int value) {
		age = value;
	}
	
	/**
	 * The hidden low end of an age range 
	 * for the user, if known, e.g. 25
	 * for someone who self-identifies as “25 - 35”.
	 * Should be submitted as u.ageLow.
	 * Syntax constraint: digits only
	 */
	public static int getAgeLow() {
		return ageLow;
	}
	
	/**
	 * The hidden low end of an age range 
	 * for the user, if known, e.g. 25
	 * for someone who self-identifies as “25 - 35”.
	 * Should be submitted as u.ageLow
	 */
	public static void setAgeLow(int value) {
		ageLow = value;
	}


	/**
	 * The hidden high end of age range 
	 * for the user, if known, e.g. 35
	 * for someone who self-identifies as “25 - 35”.
	 * Should be submitted as u.ageHigh.
	 * Syntax constraint: digits only
	 */
	public static int getAgeHigh() {
		return ageHigh;
	}
	
	/**
	 * The hidden high end of age range 
	 * for the user, if known, e.g. 35
	 * for someone who self-identifies as “25 - 35”.
	 * Should be submitted as u.ageHigh.
	 */
	public static void setAgeHigh(int value) {
		ageHigh = value;
	}


	/**
	 * Set up the language for the ad request
	 * @param dranedorParams Request params
	 */
	private void setupLanguage(Map<String, String> dranedorParams) {
		if(_language != null && (_language.length() > 0)) {
			dranedorParams.put("u.lang", _language);
		} else {
			// With no language set, "en" is sent.
			dranedorParams.put("u.lang", "en");
		}
	}
	
	/**
	 * Set up the ad size; no size parameters are sent.
	 * @param dranedorParams Request params
	 */
	private void setupAdSize(Map<String, String> dranedorParams) {
	}

	/**
	 * This optional parameter tells dranedor the relevant keywords describing the site or app. 
	 * Key is <code>p.tags</code>.
	 * The value is a comma-separated list of keywords.
	 * 
	 * @param dranedorParams Hashtable that is used to store the ad request string.
	 */
	private void setupTags(Map<String, String> dranedorParams) {
		if(tagList == null || tagList.isEmpty()) {
			return;
		}
		
		StringBuilder tags = new StringBuilder();
		
		// Null tags are skipped and the rest are lower-cased and comma-joined: ["News", null,
		// "Sport"] gives "news,sport". A list of only nulls still sends an empty p.tags.
		for(Iterator<String> tagIter = tagList.iterator(); tagIter.hasNext(); ) {
			String tag = tagIter.next();
			
			if(tag != null) {
				if(tags.length() > 0) {
					tags.append(',');
				}
				tags.append(tag.toLowerCase());
			}
		}
		
		dranedorParams.put("p.tags", tags.toString());
	}
	
	/**
	 * Gets the tag list.
	 * @return ArrayList<String> Tag list that was set by the user.
	 */
	public ArrayList<String> getTagList() {
		return tagList;
	}
	
	/**
	 * Sets the tag list that is sent with the ad request.
	 * @param tagList List of String instances
	 */
	public void setTagList(ArrayList<String> tagList) {
		this.tagList = tagList;
	}
	
	/**
	 * Stops the refresh timer and the location updates and then calls destroy() on this WebView.
	 *	 
	 */
	@Override
	public void destroy() {
		// Refresh stops and location updates are removed before the WebView itself is destroyed.
		stopRefresh();
		((LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE)).removeUpdates(locationListener);
		super.destroy();
	}
	
	/** Used to set a listener of events in the Ad View.
	 *  @param adListener returns an object of DranedorAdListener.
	 * */
	public void setDranedorAdListener(DranedorAdListener adListener) {
		dranedorAdListener = adListener;
	}
	
	/** Delegate method to call Ad returned in the adListener object
	 *  .*/
	private void callAdReturned() {
		if(dranedorAdListener != null) {
			dranedorAdListener.DranedorAdReturned();
		}
	}
	
	/** Delegate method to call Ad failed in the adListener object
	 *  .*/
	private void callAdFailed() {
		if(dranedorAdListener != null) {
			//The ad request runs in the background: tell the listener on the main thread
			dranedorHandler.post(new Runnable() {
				@Override
				public void run() {
					dranedorAdListener.DranedorAdFailed();
				}
			});
		}
	}
	
	/**
	 * Called when an ad is returned.
	 * */
	@Override
	public void DranedorAdReturned() {
		
	}
	
	/**
	 * Called when an ad fails to be returned.
	 * */
	@Override
	public void DranedorAdFailed() {
		
	}

	/**
	 * Intercept and address the different format of the destination URL and do something specific.
	 * Video and audio URLs have the form mediaUrl#afterMediaUrl and are played in AdActivity,
	 * call URLs open the dialer and plain URLs are shown in a full screen WebView dialog.
	 */
	 private class DranedorWebViewClient extends WebViewClient {		 

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			if(url != null && url.contains(URL_SEPARATOR)) {	//Video or audio
				
				// Limit -1 keeps a trailing empty part, so urls[1] always exists: "m.mp4#" gives
				// mediaUrl "m.mp4" and afterMediaUrl "". Only the first two parts are used.
				String[] urls = url.split(URL_SEPARATOR, -1);	//Media URL and the URL to show after the media
				String mediaUrl = urls[0]; 
				String afterMediaUrl = urls[1];
				
				Context context = view.getContext();
				
				// A url with the separator is handled only for video and audio destinations; for
				// any other type nothing is started and false is returned.
				if(JSON_TYPE_VIDEO.equals(_destType.toLowerCase())) {
					Intent adActivity = new Intent(context, AdActivity.class);
					adActivity.putExtra("afterMediaUrl", afterMediaUrl);
					adActivity.putExtra("mediaUrl", mediaUrl);
					adActivity.putExtra("mediaType", "video");
					adActivity.putExtra("activityStartType", MEDIA_PLAYER);
	        		try {
	        			context.startActivity(adActivity);
	        		} catch (android.content.ActivityNotFoundException anfe) {	//Fall back to an external video player
	        			Intent vidIntent = new Intent(Intent.ACTION_VIEW);
	        			vidIntent.setDataAndType(Uri.parse(mediaUrl), "video/*");
	        			    
	        			try {
	        				context.startActivity(vidIntent);
	        			} catch (ActivityNotFoundException e) {
	        				Log.e("Error starting video", e.getMessage());
	        			}
	        		}
	        		
		        } else if(JSON_TYPE_AUDIO.equals(_destType.toLowerCase())) {
	        		Intent adActivity = new Intent(context, AdActivity.class);
					adActivity.putExtra("afterMediaUrl", afterMediaUrl);
					adActivity.putExtra("mediaUrl", mediaUrl);
					adActivity.putExtra("mediaType", "audio");
					adActivity.putExtra("activityStartType", MEDIA_PLAYER);
	        		try {
	        			context.startActivity(adActivity);
	        		} catch (android.content.ActivityNotFoundException anfe) {	//Fall back to an external audio player
	        			Intent audioIntent = new Intent();
	        			audioIntent.setAction(android.content.Intent.ACTION_VIEW);
	        			audioIntent.setDataAndType(Uri.parse(mediaUrl), "audio/*");
	        			try {
	        				context.startActivity(audioIntent);
	        			} catch (ActivityNotFoundException e) {
	        				Log.e("Error starting audio", e.getMessage());
	        			}
	        		}
		        }
			} else if (url != null && url.startsWith("tel:") && 
	        		JSON_TYPE_CALL.equals(_destType.toLowerCase())) {
				view.getContext().startActivity(
				new Intent(Intent.ACTION_DIAL, 
				Uri.parse(url)));
	        } else if (url != null) {
	        	
	        	// Also reached by tel: links when the destination type is not call.
	        	if(_destType != null && JSON_TYPE_URL.equals(_destType.toLowerCase())) {
	        		
	        		WebView fullScreenWebView = new WebView(view.getContext());

	        		// The initial scale is in percent; 1 asks for the page to open fully zoomed
	        		// out.
	        		fullScreenWebView.setInitialScale(ZOOM);
	        		
					WebSettings webSettings = fullScreenWebView.getSettings();
					webSettings.setJavaScriptEnabled(true);
					webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
					webSettings.setPluginsEnabled(true);
					webSettings.setBuiltInZoomControls(true);

	        		// Links followed inside the dialog load in the same full screen WebView.
	        		fullScreenWebView.setWebViewClient(new WebViewClient() {
		                @Override
		                public boolean shouldOverrideUrlLoading(WebView view, String url) {
		 
		                    view.loadUrl(url);
		 
		                    return true;
		                }
		            });	        		
	        		

			        fullScreenWebView.loadUrl(url);
			        
					Dialog dialog = new Dialog(view.getContext(),
							android.R.style.Theme_Translucent_NoTitleBar); //(Context context, int theme)
					dialog.addContentView(fullScreenWebView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
							ViewGroup.LayoutParams.FILL_PARENT));
					dialog.show();
					// True keeps the ad view from loading the url, so the ad stays in place behind
					// the dialog.
					return true;
	            } else {
		            // Other destination types load the url into the ad view itself.
		            view.loadUrl(url);
	            }
	        }

			return false;
		}

	} //End of DranedorWebViewClient

	/**
	 * Thrown by the setup steps when a required value is missing; the ad task catches it and hides
	 * the view.
	 */
	private static final class SetupException extends Exception {
		private static final long serialVersionUID = 1L;

		public SetupException(String message) {
			super(message);
		}
	}

}
