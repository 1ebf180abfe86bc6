/*
 * Builds and drives a native overlay for an HTML ad over the Unity activity: a rounded container
 * holding a WebView, a top-left info and report pair, and a top-right countdown ring that gives
 * way to a skip button. loadWebView builds the view tree once, applies settings, installs the
 * client hooks and loads the markup. updateCountdown and showSkipButton then change those stored
 * views, and disposeWebView removes the tree so the next load builds it again. Page finish, http
 * link taps, button taps and load errors run Runnables stored by setCallbacks on the UI thread.
 */
package com.evtavio.androidaudiomobplugin;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.net.Uri;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.safedk.android.utils.Logger;
import com.unity3d.player.UnityPlayer;

import java.util.concurrent.Executor;

public class UserInterfaceUtils {
    private FrameLayout countdownLayout;
    private TextView countdownText;
    private ProgressBar adProgressBar;
    private CircularProgressBarDrawable progressBarDrawable;
    private WebView currentWebView;
    private LinearLayout currentMainContainer;
    private ImageButton infoButton;
    private Button reportAdButton;
    private ImageButton skipButton;
    private Bitmap infoButtonIcon = null;
    private Bitmap skipButtonIcon = null;
    /**
     * Whole-second value last shown, and the text a newly built countdown starts with. At -1
     * nothing has been shown yet, so the first updateCountdown with a non-negative time redraws.
     */
    private int lastTimeRemainingValue = -1;
    /**
     * Remaining percentage from 0 to 100, used as the starting progress when the progress bar is
     * built.
     */
    private int lastPercentageRemainingValue = 100;
    /**
     * The method reference binds the activity that is current when this object is constructed, so
     * every callback goes to that activity's UI thread even if currentActivity changes later.
     */
    private final Executor runnablesExecutor = UnityPlayer.currentActivity::runOnUiThread;
    /**
     * The callbacks are static, so setCallbacks on any instance replaces them for all instances.
     * Each may be null, and its event is then dropped.
     */
    private static Runnable webViewImpressionCallback;
    private static Runnable webViewClickthroughCallback;
    private static Runnable webViewReportAdCallback;
    private static Runnable webViewSkipButtonCallback;
    private static Runnable webViewFailureCallback;

    private void assignWebViewSettings() {
        // Does nothing until createWebView has stored a view. The plain WebViewClient set here is
        // replaced by setWebViewClientOverrides, which must run after this method.
        if (this.currentWebView != null) {
            this.currentWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            this.currentWebView.getSettings().setJavaScriptEnabled(true);
            this.currentWebView.getSettings().setDomStorageEnabled(false);
            this.currentWebView.setWebViewClient(new WebViewClient());
            this.currentWebView.setBackgroundColor(Color.TRANSPARENT);
            this.currentWebView.getSettings().setSupportZoom(false);
            this.currentWebView.getSettings().setAllowContentAccess(false);
            this.currentWebView.getSettings().setAllowFileAccess(false);
            this.currentWebView.getSettings().setBuiltInZoomControls(false);
            this.currentWebView.getSettings().setDisplayZoomControls(false);
            this.currentWebView.setInitialScale(100);
            this.currentWebView.getSettings().setUseWideViewPort(true);
            this.currentWebView.getSettings().setTextZoom(100);
            // Consume move events so the ad content cannot be scrolled
            this.currentWebView.setOnTouchListener((v, event) -> event.getAction() == MotionEvent.ACTION_MOVE);
        }
    }

    /**
     * Returns null for null or empty input, and BitmapFactory also returns null when the bytes do
     * not decode. A null icon leaves its button with no image.
     */
    private Bitmap convertByteArrayToBitmap(byte[] data) {
        if (data == null || data.length == 0) {
            Log.e("Evtavio", "Invalid byte array for bitmap conversion");
            return null;
        }
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    /**
     * The WebView is added first and the two button containers after it, so the buttons draw over
     * the page content.
     */
    private FrameLayout createContentFrame() {
        FrameLayout contentFrame = new FrameLayout(UnityPlayer.currentActivity);
        contentFrame.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));

        // createWebView also stores the view in currentWebView, which the settings and client
        // methods read.
        WebView webView = this.createWebView();
        contentFrame.addView(webView);

        LinearLayout topLeftButtonsContainer = createTopLeftInterfaceContainer();
        contentFrame.addView(topLeftButtonsContainer);

        FrameLayout topRightButtonsContainer = this.createTopRightInterfaceContainer();
        contentFrame.addView(topRightButtonsContainer);

        return contentFrame;
    }

    private FrameLayout createCountdownContainer() {
        FrameLayout countdownFrameLayout = new FrameLayout(UnityPlayer.currentActivity);
        // A 28 dp square, converted through dpToPixels for the screen density, holds the progress
        // ring and the seconds text stacked in one spot.
        FrameLayout.LayoutParams countdownParams = new FrameLayout.LayoutParams(this.dpToPixels(28), this.dpToPixels(28));
        countdownFrameLayout.setLayoutParams(countdownParams);
        this.adProgressBar = this.createProgressBar();
        countdownFrameLayout.addView(this.adProgressBar);
        this.countdownText = this.createCountdownText();
        countdownFrameLayout.addView(this.countdownText);
        countdownFrameLayout.setClickable(false);
        return countdownFrameLayout;
    }

    private TextView createCountdownText() {
        TextView textView = new TextView(UnityPlayer.currentActivity);
        FrameLayout.LayoutParams textViewParams = new FrameLayout.LayoutParams(this.dpToPixels(40), this.dpToPixels(40));
        textViewParams.gravity = Gravity.CENTER;
        textView.setLayoutParams(textViewParams);
        textView.setText(""+lastTimeRemainingValue);
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(10f);
        textView.setGravity(Gravity.CENTER);
        textView.setFocusable(false);
        return textView;
    }

    /**
     * The icon is read from infoButtonIcon only here, at creation, so parseInfoAndSkipButtonIcons
     * must run before the view tree is built.
     */
    private ImageButton createInfoButton() {
        ImageButton infoButton = new ImageButton(UnityPlayer.currentActivity);
        RelativeLayout.LayoutParams infoButtonParams = new RelativeLayout.LayoutParams(this.dpToPixels(18), this.dpToPixels(18));
        infoButtonParams.addRule(RelativeLayout.ALIGN_PARENT_START);
        infoButtonParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        infoButton.setLayoutParams(infoButtonParams);
        infoButton.setScaleType(ImageView.ScaleType.FIT_START);
        infoButton.setPadding(0, 0, 0, 0);
        infoButton.setCropToPadding(false);
        infoButton.setBackground(null);
        infoButton.setImageBitmap(this.infoButtonIcon);
        infoButton.setAdjustViewBounds(true);
        infoButton.setClickable(true);
        infoButton.setFocusable(true);
        return infoButton;
    }

    private LinearLayout createLayoutView() {
        LinearLayout mainContainer = new LinearLayout(UnityPlayer.currentActivity);
        mainContainer.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));
        mainContainer.setOrientation(LinearLayout.VERTICAL);

        // Light grey background with corners rounded by 5 dp, drawn behind the content frame.
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setShape(GradientDrawable.RECTANGLE);
        gradientDrawable.setColor(Color.LTGRAY);
        gradientDrawable.setCornerRadius(dpToPixels(5));
        mainContainer.setBackground(gradientDrawable);

        FrameLayout contentFrame = this.createContentFrame();
        mainContainer.addView(contentFrame);

        return mainContainer;
    }

    private ProgressBar createProgressBar() {
        // The horizontal style gives a determinate bar whose 0 to 100 range matches
        // lastPercentageRemainingValue. Its look comes from the black oval background and the ring
        // drawable set below.
        ProgressBar progressBar = new ProgressBar(UnityPlayer.currentActivity, null, android.R.attr.progressBarStyleHorizontal);
        FrameLayout.LayoutParams progressBarParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        progressBar.setLayoutParams(progressBarParams);
        progressBar.setIndeterminate(false);
        progressBar.setMax(100);
        progressBar.setProgress(this.lastPercentageRemainingValue);
        OvalShape circleBackground = new OvalShape();
        ShapeDrawable circularDrawable = new ShapeDrawable(circleBackground);
        circularDrawable.getPaint().setColor(Color.BLACK);
        progressBar.setBackground(circularDrawable);

        CircularProgressBarDrawable progressDrawable = new CircularProgressBarDrawable();
        // Kept so updateCountdown can animate the ring directly, because the ring draws from its
        // own progress field and not from the bar's progress value.
        this.progressBarDrawable = progressDrawable;
        progressBar.setProgressDrawable(progressDrawable);

        return progressBar;
    }

    private Button createReportAdButton() {
        Button button = new Button(UnityPlayer.currentActivity);
        RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(this.dpToPixels(42), this.dpToPixels(10));
        buttonParams.addRule(RelativeLayout.ALIGN_PARENT_START);
        buttonParams.addRule(RelativeLayout.BELOW, 0);
        button.setLayoutParams(buttonParams);
        button.setBackgroundColor(Color.BLACK);
        button.setTextColor(Color.WHITE);
        button.setTextSize(6f);
        button.setText("Report Ad");
        button.setClickable(true);
        button.setFocusable(true);
        button.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        button.setPadding(this.dpToPixels(1),0, this.dpToPixels(1), 0);

        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setShape(GradientDrawable.RECTANGLE);
        gradientDrawable.setColor(Color.BLACK);
        gradientDrawable.setCornerRadius(dpToPixels(2));
        button.setBackground(gradientDrawable);

        // Starts hidden; the info button's click listener shows it in place of the info button.
        button.setVisibility(View.GONE);
        return button;
    }

    private ImageButton createSkipButton() {
        ImageButton skipButton = new ImageButton(UnityPlayer.currentActivity);
        RelativeLayout.LayoutParams skipButtonParams = new RelativeLayout.LayoutParams(this.dpToPixels(25), this.dpToPixels(25));
        skipButtonParams.addRule(RelativeLayout.ALIGN_PARENT_END);
        skipButtonParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        skipButton.setLayoutParams(skipButtonParams);
        skipButton.setPadding(0, 0, 0, 0);
        skipButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        skipButton.setBackground(null);
        skipButton.setImageBitmap(this.skipButtonIcon);
        // Hidden until showSkipButton swaps it in for the countdown, which shares the same
        // top-right frame.
        skipButton.setVisibility(View.GONE);
        return skipButton;
    }

    private LinearLayout createTopLeftInterfaceContainer() {
        LinearLayout linearLayout = new LinearLayout(UnityPlayer.currentActivity);
        FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        frameLayoutParams.gravity = Gravity.TOP | Gravity.START;
        linearLayout.setLayoutParams(frameLayoutParams);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        // This padding is in raw pixels, unlike the dp-converted sizes used elsewhere.
        linearLayout.setPadding(10, 10, 0, 0);

        this.infoButton = this.createInfoButton();
        linearLayout.addView(this.infoButton);

        this.reportAdButton = this.createReportAdButton();
        linearLayout.addView(this.reportAdButton);

        return linearLayout;
    }

    private FrameLayout createTopRightInterfaceContainer() {
        FrameLayout frameLayout = new FrameLayout(UnityPlayer.currentActivity);
        FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        frameLayoutParams.gravity = Gravity.TOP | Gravity.END;
        frameLayout.setLayoutParams(frameLayoutParams);
        // Raw pixel padding pulls the skip button and countdown in from the top and right edges.
        frameLayout.setPadding( 0, 7, 7, 0);

        this.skipButton = this.createSkipButton();
        frameLayout.addView(this.skipButton);

        this.countdownLayout = this.createCountdownContainer();
        frameLayout.addView(this.countdownLayout);

        return frameLayout;
    }

    private WebView createWebView() {
        WebView webView = new WebView(UnityPlayer.currentActivity);
        webView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        webView.setFocusable(true);
        webView.requestFocus(View.FOCUS_DOWN);
        this.currentWebView = webView;
        return webView;
    }

    /**
     * Example: at density 2.625, 5 dp is 13.125 and rounds to 13 pixels, while 28 dp is 73.5 and
     * rounds to 74.
     */
    private int dpToPixels(int dp) {
        float density = UnityPlayer.currentActivity.getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }

    /**
     * disposeWebView posts through runOnUiThread, which runs at once when already on the UI
     * thread, as it is from the client callbacks and loadWebView. So the views are gone before the
     * failure callback runs.
     */
    private void handleWebViewFailure() {
        this.disposeWebView();
        if (webViewFailureCallback == null) return;
        runnablesExecutor.execute(webViewFailureCallback);
    }

    /**
     * Info and report toggle each other: tapping info reveals the report button, and tapping
     * report fires the report callback and brings info back. loadWebView calls this only when it
     * builds a new tree, so each set of buttons gets its listeners once.
     */
    private void setButtonInteractionListeners() {
        if (this.infoButton != null) {
            this.infoButton.setOnClickListener(view -> {
                this.infoButton.setVisibility(View.GONE);
                this.reportAdButton.setVisibility(View.VISIBLE);
            });
        }

        if (this.reportAdButton != null) {
            this.reportAdButton.setOnClickListener(view -> {
                if (webViewReportAdCallback != null) {
                    runnablesExecutor.execute(webViewReportAdCallback);
                }
                this.reportAdButton.setVisibility(View.GONE);
                this.infoButton.setVisibility(View.VISIBLE);
            });
        }

        if (this.skipButton != null) {
            this.skipButton.setOnClickListener(view -> {
                if (webViewSkipButtonCallback != null) {
                    runnablesExecutor.execute(webViewSkipButtonCallback);
                }
            });
        }
    }

    private void setWebViewClientOverrides() {
        this.currentWebView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (webViewImpressionCallback == null) return;
                runnablesExecutor.execute(webViewImpressionCallback);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Any URL starting with http, https included, opens outside the WebView through
                // performClickthrough, and returning true stops the WebView from navigating. Other
                // schemes, such as about:blank, return false and load in place.
                String url = request.getUrl().toString();
                if (url.startsWith("http")) {
                    performClickthrough(view, url);
                    return true;
                } else {
                    return false;
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // This overload also fires for failed subresources, so one failed asset disposes
                // the whole ad and reports failure.
                handleWebViewFailure();
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                // An HTTP error status on any request is handled the same way as a load failure.
                handleWebViewFailure();
            }
        });
    }

    public void disposeWebView() {
        // Runs on the UI thread because views may only be changed there. The WebView is destroyed
        // only when a container exists. Clearing currentMainContainer makes the next loadWebView
        // build a fresh tree.
        UnityPlayer.currentActivity.runOnUiThread(()-> {
            try {
                if (this.currentMainContainer != null) {
                    this.currentMainContainer.removeAllViews();
                    this.currentMainContainer.setVisibility(View.GONE);
                    this.currentMainContainer = null;

                    if (this.currentWebView != null) {
                        this.currentWebView.destroy();
                        this.currentWebView = null;
                    }
                }
            } catch (Exception e) {
                Log.i("Evtavio", "Failed to dispose of web view: " + e.getMessage());
            }
        });
    }

    public void loadWebView(String html, float xPosition, float yPosition, float width, float height) {
        UnityPlayer.currentActivity.runOnUiThread(() -> {
            try {
                // An empty string goes down the failure path. A null html throws here instead, and
                // the catch below only logs it.
                if (html.isEmpty()) {
                    handleWebViewFailure();
                    return;
                }

                // This is the first load, or the first after disposal: build the tree, attach
                // listeners and add it over the activity content. Width, height and offsets are
                // truncated to whole pixels and used as the size and the left and top margins.
                if (this.currentMainContainer == null) {
                    this.currentMainContainer = this.createLayoutView();

                    this.setButtonInteractionListeners();

                    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams((int) width, (int) height);
                    layoutParams.setMargins((int) xPosition, (int) yPosition, 0, 0);
                    UnityPlayer.currentActivity.addContentView(this.currentMainContainer, layoutParams);
                } else {
                    // The tree is reused for a new ad, so the skip button is hidden and the
                    // countdown shown again. lastTimeRemainingValue is kept, so the next update
                    // redraws only if its whole seconds differ from the last shown value.
                    this.skipButton.setVisibility(View.GONE);
                    this.countdownLayout.setVisibility(View.VISIBLE);
                }

                this.assignWebViewSettings();

                // Must follow assignWebViewSettings, which installs a plain WebViewClient. In the
                // other order the impression, clickthrough and failure hooks would be dropped.
                this.setWebViewClientOverrides();

                // With a null base URL the page loads as about:blank.
                this.currentWebView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
            } catch (Exception e) {
                Log.i("Evtavio", "Failed to create and load web view: " + e.getMessage());
            }
        });
    }

    /**
     * Runs on the caller's thread. A null or undecodable array leaves its icon null. The icons
     * take effect only when the buttons are next built.
     */
    public void parseInfoAndSkipButtonIcons(byte[] infoBytes, byte[] skipBytes) {
        try {
            this.infoButtonIcon = this.convertByteArrayToBitmap(infoBytes);
            this.skipButtonIcon = this.convertByteArrayToBitmap(skipBytes);
        } catch (Exception e) {
            Log.i("Evtavio", "Failed to parse button byte arrays natively: " + e.getMessage());
        }
    }

    public void setCallbacks(Runnable impressionCallback, Runnable clickthroughCallback, Runnable reportAdCallback, Runnable skipAdCallback, Runnable webViewFailureCallback) {
        UserInterfaceUtils.webViewImpressionCallback = impressionCallback;
        UserInterfaceUtils.webViewClickthroughCallback = clickthroughCallback;
        UserInterfaceUtils.webViewReportAdCallback = reportAdCallback;
        UserInterfaceUtils.webViewSkipButtonCallback = skipAdCallback;
        UserInterfaceUtils.webViewFailureCallback = webViewFailureCallback;
    }

    /**
     * If this is called before the first load, the null views throw inside the try and the call is
     * only logged.
     */
    public void showSkipButton() {
        UnityPlayer.currentActivity.runOnUiThread(() -> {
            try {
                this.countdownLayout.setVisibility(View.GONE);
                this.skipButton.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                Log.i("Evtavio", "Failed to enable skip button: " + e.getMessage());
            }
        });
    }

    public void updateCountdown(float timeRemaining, float percentageRemaining) {
        UnityPlayer.currentActivity.runOnUiThread(() -> {
            try {
                if (this.adProgressBar != null && this.countdownText != null) {
                    // Redraws only when the whole-second value changes. Example: 4.9 then 4.2 both
                    // truncate to 4, so the second call does nothing. Then 3.99 gives 3, and with
                    // percentageRemaining 0.75 it sets the bar to 75, animates the ring to a 270
                    // degree arc and shows "3".
                    int timeValue = (int) timeRemaining;
                    if (timeValue != this.lastTimeRemainingValue) {
                        this.adProgressBar.setProgress((int)(100 * percentageRemaining));
                        // progressBarDrawable is built together with adProgressBar, so the null
                        // check above covers it too.
                        this.progressBarDrawable.setProgress(percentageRemaining);
                        this.countdownText.setText(String.valueOf(timeValue));
                        this.lastTimeRemainingValue = timeValue;
                        this.lastPercentageRemainingValue = (int)(100 * percentageRemaining);
                    }
                }
            } catch (Exception e) {
                Log.i("Evtavio", "Failed to update countdown: " + e.getMessage());
            }
        });
    }

    private void performClickthrough(WebView currentWebView, String url) {
        try {
            if (webViewClickthroughCallback != null) {
                // The clickthrough callback is queued before the view intent is sent. A failure to
                // start the activity, such as no app able to open the URL, is only logged.
                runnablesExecutor.execute(webViewClickthroughCallback);
            }
            UserInterfaceUtils.safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(currentWebView.getContext(), new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            Log.i("Evtavio", "Failed to perform clickthrough: " + e.getMessage());
        }
    }

    /**
     * Writes a fixed debug line through Logger, then starts the activity unless the intent is
     * null.
     */
    public static void safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return; // Defensive check against null intent
        }
        context.startActivity(intent);
    }
}
