/*
 * Drives the ad overlay of UserInterfaceUtils under Robolectric and records each of its five
 * callbacks as a word in events, so tests can check which fired and in what order. The overlay is
 * found as the newest child of the activity's content view, and part() reaches its pieces by child
 * index: frame 0, web view 0, info corner 1, skip corner 2.
 */
package com.evtavio.androidaudiomobplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UserInterfaceUtilsTest {
    private Activity activity;
    private ViewGroup content;
    private UserInterfaceUtils ui;
    /**
     * JUnit makes a new test object per test, so each test starts with an empty list.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        content = activity.findViewById(android.R.id.content);
        ui = new UserInterfaceUtils();
        ui.setCallbacks(() -> events.add("impression"), () -> events.add("clickthrough"),
                () -> events.add("report"), () -> events.add("skip"), () -> events.add("failure"));
    }

    /** The overlay's view at that path of child indexes, starting from the overlay itself. */
    @SuppressWarnings("unchecked")
    private <T extends View> T part(int... path) {
        // Starts at the overlay; part(0, 2, 1, 1) goes overlay, frame, skip corner, countdown
        // group, countdown text.
        View view = content.getChildAt(content.getChildCount() - 1);
        for (int index : path) {
            view = ((ViewGroup) view).getChildAt(index);
        }
        // The unchecked cast is checked at the caller's assignment, so a wrong path fails there
        // with ClassCastException.
        return (T) view;
    }

    private static WebResourceRequest request(String url) {
        // Every method of the proxy returns the parsed Uri, so only getUrl() gives a usable
        // answer.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
    }

    private static byte[] png() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A real 4x4 PNG, so the info icon decodes to a bitmap.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    @Test
    public void loadShowsTheOverlayAtItsPlaceAndReusesIt() {
        int childrenBefore = content.getChildCount();
        ui.loadWebView("", 10, 20, 300, 200);
        // Empty HTML reports failure and adds nothing to the content view.
        assertEquals(Arrays.asList("failure"), events);
        assertEquals(childrenBefore, content.getChildCount());

        // Only the info icon is valid; the empty skip icon leaves that button without a bitmap.
        ui.parseInfoAndSkipButtonIcons(png(), new byte[0]);
        ui.loadWebView("<p>ad</p>", 10, 20, 300, 200);
        View overlay = part();
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) overlay.getLayoutParams();
        // The arguments are left, top, width and height: (10, 20, 300, 200) gives width 300,
        // height 200 and margins 10 and 20.
        assertEquals(Arrays.asList(300, 200, 10, 20), Arrays.asList(params.width, params.height, params.leftMargin, params.topMargin));
        assertEquals("<p>ad</p>", shadowOf((WebView) part(0, 0)).getLastLoadDataWithBaseURL().data);
        assertEquals(Gravity.TOP | Gravity.START, ((FrameLayout.LayoutParams) part(0, 1).getLayoutParams()).gravity);
        assertNotNull(((BitmapDrawable) ((ImageButton) part(0, 1, 0)).getDrawable()).getBitmap());
        assertEquals(Gravity.TOP | Gravity.END, ((FrameLayout.LayoutParams) part(0, 2).getLayoutParams()).gravity);
        assertNull(((BitmapDrawable) ((ImageButton) part(0, 2, 0)).getDrawable()).getBitmap());
        assertEquals(View.VISIBLE, part(0, 2, 1).getVisibility());

        ui.loadWebView("<p>next</p>", 0, 0, 1, 1);
        // A second load reuses the overlay and only loads the new HTML; the new size is not
        // checked.
        assertSame(overlay, part());
        assertEquals("<p>next</p>", shadowOf((WebView) part(0, 0)).getLastLoadDataWithBaseURL().data);
    }

    @Test
    public void countdownShowsWholeSecondsThenTheSkipButtonSkips() {
        ui.loadWebView("<p>ad</p>", 0, 0, 300, 200);
        ui.updateCountdown(4.9f, 0.75f);
        // 4.9 seconds shows as "4", the whole seconds with the fraction dropped, and 0.75 fills
        // the bar to 75.
        assertEquals("4", ((TextView) part(0, 2, 1, 1)).getText().toString());
        assertEquals(75, ((ProgressBar) part(0, 2, 1, 0)).getProgress());

        ui.showSkipButton();
        assertEquals(View.GONE, part(0, 2, 1).getVisibility());
        assertTrue(part(0, 2, 0).performClick());
        assertEquals(Arrays.asList("skip"), events);
    }

    @Test
    public void infoButtonOpensReportAdWhichReportsAndCloses() {
        ui.loadWebView("<p>ad</p>", 0, 0, 300, 200);
        View info = part(0, 1, 0);
        Button report = part(0, 1, 1);
        // The info button hides itself and shows the "Report Ad" button in its place; reporting
        // swaps them back.
        info.performClick();
        assertEquals(View.GONE, info.getVisibility());
        assertEquals(View.VISIBLE, report.getVisibility());
        assertEquals("Report Ad", report.getText().toString());

        report.performClick();
        assertEquals(Arrays.asList("report"), events);
        assertEquals(View.GONE, report.getVisibility());
        assertEquals(View.VISIBLE, info.getVisibility());
    }

    @Test
    public void pageEventsReachTheGameAndErrorsTearTheOverlayDown() {
        ui.loadWebView("<p>ad</p>", 0, 0, 300, 200);
        WebView webView = part(0, 0);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Robolectric's WebView loads nothing, so the client's callbacks are called directly;
        // finishing the page fires impression.
        client.onPageFinished(webView, "about:blank");
        // An https link returns true, fires clickthrough and starts an ACTION_VIEW activity; a
        // mailto link returns false and starts nothing.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://example.com/offer")));
        assertEquals(Arrays.asList("impression", "clickthrough"), events);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://example.com/offer", started.getDataString());
        assertFalse(client.shouldOverrideUrlLoading(webView, request("mailto:ads@example.com")));
        // getNextStartedActivity consumes what it returns, so null here means the mailto link
        // started nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());

        ViewGroup overlay = part();
        // The error argument is null; the overlay is hidden and emptied but stays in the content
        // view.
        client.onReceivedError(webView, request("https://example.com/a.js"), null);
        assertEquals(View.GONE, overlay.getVisibility());
        assertEquals(0, overlay.getChildCount());
        ui.loadWebView("<p>ad</p>", 0, 0, 300, 200);
        WebView next = part(0, 0);
        // An HTTP error on a later load tears the overlay down the same way and fires failure
        // again.
        shadowOf(next).getWebViewClient().onReceivedHttpError(next, request("https://example.com/b.png"), null);
        assertEquals(Arrays.asList("impression", "clickthrough", "failure", "failure"), events);
        assertEquals(View.GONE, part().getVisibility());
    }

    @Test
    public void disposeRemovesTheOverlayAndTheNextLoadBuildsANewOne() {
        ui.loadWebView("<p>ad</p>", 0, 0, 300, 200);
        ViewGroup overlay = part();
        WebView webView = part(0, 0);
        ui.disposeWebView();
        assertEquals(View.GONE, overlay.getVisibility());
        assertEquals(0, overlay.getChildCount());
        assertTrue(shadowOf(webView).wasDestroyCalled());

        ui.loadWebView("<p>ad</p>", 0, 0, 300, 200);
        // Unlike a repeat load, loading after dispose builds a new overlay, which is visible
        // again.
        assertNotSame(overlay, part());
        assertEquals(View.VISIBLE, part().getVisibility());
    }
}
