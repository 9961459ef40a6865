package com.dalderel.PowerMatrix_Android.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalderel.PowerMatrix_Android.R;
import com.dalderel.PowerMatrix_Android.utils.DebugLog;
import com.jalvaren.sdk.PMTSdk;

/**
 * This fragment is the main content fragment which handles showing a web page according to
 * the url entered, emails or external web pages clicked inside the entered url.
 */

public class WebContentFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Argument keys. URL_ARG wins; FREE_TEXT_ARG is read only when the URL is null or empty.
     * TITLE_RES_ARG holds a string resource ID.
     */
    public static final String URL_ARG = "web_content_url_arg";
    public static final String TITLE_RES_ARG = "web_content_title_arg";
    public static final String FREE_TEXT_ARG = "free_text_arg";
    private static final String TAG = WebContentFragment.class.getSimpleName();
    private Listener listener;
    /**
     * errorMsgShown is reset in onStart and limits the load-error toast to one per start.
     * loadFinished gates swipe-to-refresh reloads; only the client's callbacks change it.
     */
    private boolean errorMsgShown;
    private boolean loadFinished;
    private SwipeRefreshLayout swipeRefreshLayout;
    private WebView webView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.web_content, container, false);

        // Get reference to the swipe layout for updating the webview load result
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.web_content_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(this);

        // Handle listening to the close event of the web page displayed
        ImageView xIcon = (ImageView) view.findViewById(R.id.web_content_bar_x);
        xIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onCloseClicked();
                }

            }
        });

        // Get reference for the web view
        webView = (WebView) view.findViewById(R.id.web_content_webview);


        final Bundle args = getArguments();
        if (args != null) {
            // Assign the title of the fragment
            int titleId = args.getInt(TITLE_RES_ARG, 0);
            // A missing title reads as 0, so only a positive ID is used as a string resource;
            // otherwise the layout's own title stays.
            if (titleId > 0) {
                TextView title = (TextView) view.findViewById(R.id.web_content_bar_title);
                title.setText(titleId);
            }

            // Get the url and load it in the WebView
            String url = args.getString(URL_ARG);
            if (!TextUtils.isEmpty(url)) {
                // The client is installed only when a URL is loaded. The free-text branch below
                // loads HTML without it, so none of the link or error handling applies there.
                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageFinished(WebView webView, String s) {
                        super.onPageFinished(webView, s);
                        DebugLog.d(TAG, "Finish loading url main content");
                        // Clears the pull-to-refresh spinner and lets the next swipe reload.
                        swipeRefreshLayout.setRefreshing(false);
                        loadFinished = true;
                    }

                    @TargetApi(Build.VERSION_CODES.M)
                    @Override
                    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                        // On API 23 and later the base implementation forwards main-frame errors
                        // to the older overload below, so one failure can reach onLoadError twice;
                        // errorMsgShown keeps that to a single toast. This overload also fires for
                        // failed sub-resources, which leave the page itself shown.
                        super.onReceivedError(view, request, error);
                        if (request.isForMainFrame()) {
                            onLoadError(error.getErrorCode());
                        }
                    }

                    @Override
                    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                        super.onReceivedError(view, errorCode, description, failingUrl);
                        onLoadError(errorCode);
                    }

                    // For API level lower than 21
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        // Check if the entered url is mailto so treat it as email address and use
                        // default mail service handler else treat http links as external web pages
                        if (url.startsWith("mailto:")) {
                            handleMailToUrl(view, url);
                            return true;
                        } else if (url.startsWith("http") || url.startsWith("https")) {
                            // The "http" prefix also matches "https", so every web link, including
                            // navigation inside the page, opens outside. Returning true keeps this
                            // WebView on the current page.
                            handleExternalWebPage(url);
                            return true;
                        }
                        // Any other scheme is left to the default WebView handling.
                        return super.shouldOverrideUrlLoading(view, url);
                    }

                    // For API level 21 or higher
                    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                        final String stringUrl = request.getUrl().toString();
                        if (stringUrl.startsWith("mailto:")) {
                            handleMailToUrl(view, stringUrl);
                            return true;
                        } else if (stringUrl.startsWith("http") || stringUrl.startsWith("https")) {
                            handleExternalWebPage(stringUrl);
                            return true;
                        }
                        return super.shouldOverrideUrlLoading(view, request);
                    }

                    /**
                     * Handle content with mailto link which is basically email address.
                     * @param webView Calling webview
                     * @param url web page to handle
                     * */
                    private void handleMailToUrl(WebView webView, String url) {
                        DebugLog.d(TAG, "Trying to operate MAIL TO");

                        // Validate that the fragment is currently attached to an activity
                        // for starting an activity operation
                        final Activity activity = getActivity();
                        if (activity != null) {
                            try {
                                // A parse failure, a mailto with no recipient (getTo() returning
                                // null) or no app to take the intent all end in the catch below,
                                // where they are only logged.
                                MailTo mt = MailTo.parse(url);


                                Intent i = new Intent(Intent.ACTION_SEND);
                                i.putExtra(Intent.EXTRA_EMAIL, new String[]{mt.getTo()});
                                i.putExtra(Intent.EXTRA_TEXT, mt.getBody());
                                // Recipients containing "privacy", in any case, get a subject
                                // built from the PMTSdk account ID instead of the link's own
                                // subject.
                                if (mt.getTo().toLowerCase().contains("privacy")) {
                                    String accountId = PMTSdk.getAccountID(getContext());
                                    i.putExtra(Intent.EXTRA_SUBJECT, String.format("Ticket ID: %s",
                                            accountId));
                                } else {
                                    i.putExtra(Intent.EXTRA_SUBJECT, mt.getSubject());
                                }
                                i.putExtra(Intent.EXTRA_CC, mt.getCc() == null ? null : new String[]{mt.getCc()});
                                // message/rfc822 limits the choice of handlers to email apps.
                                i.setType("message/rfc822");

                                activity.startActivity(i);
                                // The reload runs only if startActivity did not throw.
                                webView.reload();
                            } catch (Exception e) {
                                DebugLog.d(TAG, "Cannot get MAIL TO data from url");
                            }
                        } else {
                            DebugLog.d(TAG, "Currently detached from activity, " +
                                    "Cannot operate MAIL TO");
                        }

                    }


                    /**
                     * Handle content with external web page link.
                     * @param url web page to handle
                     * */
                    private void handleExternalWebPage(String url) {
                        // Validate that the fragment is currently attached to an activity
                        // for starting an activity operation
                        final Activity activity = getActivity();
                        if (activity != null) {
                            DebugLog.d(TAG, "Opening external web page");

                            // Create intent of type web view and attach url
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse(url));
                            activity.startActivity(browserIntent);
                        } else {
                            DebugLog.d(TAG, "Currently detached from activity, Cannot " +
                                    "open link in external browser");
                        }
                    }
                });
                // Completion and errors for this load are reported only through the client
                // installed above.
                webView.loadUrl(url);
            } else {
                // Got no url, check for any free text to parse
                String freeText = args.getString(FREE_TEXT_ARG);
                if (!TextUtils.isEmpty(freeText)) {
                    // The text is taken as it is, so a '#' or '%' in it is shown, not decoded.
                    webView.loadDataWithBaseURL(null, freeText, "text/html", "UTF-8", null);
                    // With no client nothing would end a refresh, and the text has none to do.
                    swipeRefreshLayout.setEnabled(false);
                }
            }
        }

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Set error message shown to false since the web page might found working after the
        // previous not working earlier
        errorMsgShown = false;
    }

    /**
     * While a load is still running the swipe does nothing; onPageFinished or onLoadError clears
     * the spinner.
     */
    @Override
    public void onRefresh() {
        // Reload only if the web page is already finished loading and we got a swipe
        // down to refresh done by the user
        if (loadFinished) {
            webView.reload();
        }
    }

    /**
     * Shared by both error overloads. It marks the load as finished so a swipe can retry, and
     * shows the toast at most once per start.
     */
    private void onLoadError(int errorCode) {
        DebugLog.w(TAG, "Cannot load url content due to(code): " + errorCode);
        swipeRefreshLayout.setRefreshing(false);
        loadFinished = true;

        // Show the error message in case it wasn't shown before
        if (!errorMsgShown) {
            Toast.makeText(getContext(), R.string.web_content_load_error_msg,
                    Toast.LENGTH_LONG).show();
            errorMsgShown = true;
        }
    }

    /**
     * Optional; with a null listener the close icon does nothing.
     */
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Listener for close event
     */
    public interface Listener {
        /**
         * Called after the close button of the fragment is clicked
         */
        void onCloseClicked();
    }
}
