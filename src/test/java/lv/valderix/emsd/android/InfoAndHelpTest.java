/*
 * Checks the help screen, which shows HTML articles from the app's assets in a WebView. The index
 * opened from the main screen links to gps.html, and the GPS error area opens an article with
 * settings links. The screen's WebViewClient turns those special links and web links into intents,
 * while asset URLs load in place. Back steps through the WebView history before leaving. Article
 * reads the loaded asset, and Follow hands a link to the client as a tap would.
 */
package lv.valderix.emsd.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;


@RunWith(RobolectricTestRunner.class)
public class InfoAndHelpTest
{
	@Before
	public void setUp()
	{
		// A registered user with a valid number, so the main screen shows only the faults that
		// each test sets up.
		Host.Registered("29123456").commit();
	}

	@Test
	public void articlesLoadFromTheAssetsAndTheirLinksOpenWhatTheySay() throws Exception
	{
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		InfoAndHelpActivity index = Host.Open(main, R.id.btnGoToInfoAndHelp, InfoAndHelpActivity.class).get();
		assertTrue(Article(index).contains("href=\"gps.html\""));

		// Turning GPS off and resuming the main screen makes its coordinates error area appear,
		// and that area is tapped next.
		shadowOf(Host.Location()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		main.resume();
		InfoAndHelpActivity gps = Host.Open(main, R.id.CoordinatesErrorMain, InfoAndHelpActivity.class).get();
		assertTrue(Article(gps).contains("href=\"GoToLocationSettings\""));

		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, Follow(gps, "GoToLocationSettings").getAction());
		assertEquals(Settings.ACTION_WIRELESS_SETTINGS, Follow(gps, "GoToNetworkSettings").getAction());
		assertEquals(PreferencesActivity.class.getName(), Follow(gps, "GoToSettings").getComponent().getClassName());
		Intent browser = Follow(gps, "https://www.example.org/help");
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("www.example.org", browser.getData().getHost());

		WebView web = gps.findViewById(R.id.webViewInfoAndHelp);
		// An asset page returns false, so the WebView loads it itself instead of an activity being
		// started.
		assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "file:///android_asset/index.html"));
	}

	@Test
	public void backStepsBackThroughTheArticlesFirst()
	{
		InfoAndHelpActivity help = Host.Open(Robolectric.buildActivity(MainActivity.class).setup(),
				R.id.btnGoToInfoAndHelp, InfoAndHelpActivity.class).get();
		WebView web = help.findViewById(R.id.webViewInfoAndHelp);
		// The WebView's part: the article and a link followed in place make its history.
		shadowOf(web).pushEntryToHistory("file:///android_asset/index.html");
		// Two entries, so the first back has somewhere to go.
		shadowOf(web).pushEntryToHistory("file:///android_asset/www.html");

		assertTrue(help.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		// With history left, back calls goBack and reports the key as handled.
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		help.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// The second back does not call goBack again, so the count stays at 1.
		assertEquals(1, shadowOf(web).getGoBackInvocations());
	}

	/** Reads the article the screen loaded from the app's assets. */
	private static String Article(InfoAndHelpActivity help) throws Exception
	{
		WebView web = help.findViewById(R.id.webViewInfoAndHelp);
		String url = shadowOf(web).getLastLoadedUrl();
		assertTrue(url.startsWith("file:///android_asset/"));

		try (InputStream in = help.getAssets().open(Uri.parse(url).getLastPathSegment()))
		{
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** Taps a link of the loaded article: the screen's WebView client decides where it goes. */
	private static Intent Follow(InfoAndHelpActivity help, String href)
	{
		WebView web = help.findViewById(R.id.webViewInfoAndHelp);
		String url = Uri.parse(shadowOf(web).getLastLoadedUrl()).buildUpon().path("/android_asset/" + href).toString();
		WebViewClient client = shadowOf(web).getWebViewClient();
		// True means the client handled the link itself, here by starting the activity that is
		// read below.
		assertTrue(client.shouldOverrideUrlLoading(web, href.contains("://") ? href : url));
		return shadowOf(help).getNextStartedActivity();
	}
}
