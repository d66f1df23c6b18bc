/*
 * Shows a partner crew type's content in a WebView that sits under a top bar and is rebuilt on
 * each refresh. The constructor inflates the layout, wires the top bar and, with no crew type set
 * yet, takes CrewManager's current crew type if its group is PARTNER or FRAME_PARTNER; setCrewType
 * can replace it before refreshView runs. refreshView creates the WebView and either loads a URL
 * (FRAME_PARTNER) or renders inline HTML (PARTNER), while its WebViewClient hands phone, mail, app
 * and some web links to other apps. Top-bar clicks and handleBackPressed share one rule:
 * FRAME_PARTNER steps back through page history first, otherwise the listener is told to close and
 * the WebView is destroyed.
 */
package ru.zenrenix.taxophone.view.view.special_transport;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import java.net.URISyntaxException;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.crew.CrewManager;
import ru.zenrenix.taxophone.logging.Logger;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.utils.PhoneUtils;
import ru.zenrenix.taxophone.view.view.base.BaseViewSwapLayout;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;
import ru.zenrenix.taxophone.view.view.order_edit_state.BackgroundType;

public class PartnerWebView extends BaseViewSwapLayout {
    /**
     * Container from the inflated layout; the WebView is inserted into it and constrained against
     * it and the top bar.
     */
    private ConstraintLayout root;

    private TopBarView topBar;

    /**
     * Decides what is loaded and how links and closing behave; while null, refreshView,
     * openCrewLink and both close handlers do nothing.
     */
    private CrewType crewType;

    /**
     * Replaced on every setupWebView call; the previous instance is destroyed in addWebView.
     */
    private WebView webView;

    /**
     * Detaches and destroys the current WebView, but the field still refers to the destroyed
     * instance, so only a later refreshView gives a usable one again.
     */
    private void removeWebView() {
        root.removeView(webView);
        if (webView != null) {
            webView.destroy();
        }
    }

    /**
     * Destroys every WebView already in root, then adds a fresh one and pins it below the top bar
     * and to root's start, end and bottom, so repeated refreshes leave a single WebView on screen.
     */
    private WebView addWebView() {
        WebView webView = new WebView(getContext());
        // Zero width and height let the constraints applied below decide the size.
        webView.setLayoutParams(new FrameLayout.LayoutParams(0, 0));
        int childCount = root.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = root.getChildAt(i);
            if (child instanceof WebView) {
                root.removeView(child);
                ((WebView) child).destroy();
            }
        }

        // The ConstraintSet connections address the view through this id, so it must be set before
        // they are built.
        webView.setId(R.id.web_view);
        root.addView(webView, 1);
        ConstraintSet builder = new ConstraintSet();
        // Cloning copies root's current constraints, so applyTo keeps the layout of the other
        // children instead of wiping it.
        builder.clone(root);
        builder.connect(R.id.web_view, ConstraintSet.TOP, R.id.top_bar_view, ConstraintSet.BOTTOM, 0);
        builder.connect(R.id.web_view, ConstraintSet.START, root.getId(), ConstraintSet.START, 0);
        builder.connect(R.id.web_view, ConstraintSet.END, root.getId(), ConstraintSet.END, 0);
        builder.connect(R.id.web_view, ConstraintSet.BOTTOM, root.getId(), ConstraintSet.BOTTOM, 0);
        builder.applyTo(root);

        return webView;
    }

    private PartnerWebViewListener listener;

    /**
     * Replaces the crew type chosen in the constructor; it only takes effect at the next
     * refreshView.
     */
    public void setCrewType(CrewType crewType) {
        this.crewType = crewType;
    }

    public void setListener(PartnerWebViewListener listener) {
        this.listener = listener;
    }

    public PartnerWebView(Context context) {
        super(context);
        initViews();
    }

    /**
     * The layout must be inflated before the top bar and root can be found; loadCrewType runs last
     * and does not touch views.
     */
    private void initViews() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.layout_menu_taxophone_web_view, this, true);

        setupTopBar();

        root = findViewById(R.id.root);

        loadCrewType();
    }

    /**
     * When no crew type is set, adopts the current one from CrewManager only if its group is
     * PARTNER or FRAME_PARTNER; any other group, or no current crew type, leaves the field null.
     */
    private void loadCrewType() {
        if (crewType != null) {
            return;
        }

        CrewType activeCrewType = CrewManager.getInstance().getCurrentCrewType();
        if (activeCrewType == null) {
            return;
        }

        CrewType.CrewGroupProperties crewGroupProperties = activeCrewType.getGroupProperties();
        if (crewGroupProperties == CrewType.CrewGroupProperties.PARTNER ||
                crewGroupProperties == CrewType.CrewGroupProperties.FRAME_PARTNER) {
            crewType = activeCrewType;
        }
    }

    private void setupTopBar() {
        topBar = findViewById(R.id.top_bar_view);
        if (topBar != null) {
            topBar.setClickListener(this::onTopBarClick);
            topBar.setBackButtonState(true, false);
            topBar.setShouldShowTitle(true);
            topBar.setBackgroundType(BackgroundType.SECONDARY_ACCENT);
            topBar.refreshView();
        }
    }

    private void setupWebView() {
        webView = addWebView();

        // setSafeBrowsingEnabled exists only from API 26 (O), hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            webView.getSettings().setSafeBrowsingEnabled(false);
        }

        webView.setWebChromeClient(new WebChromeClient());

        webView.setWebViewClient(new WebViewClient() {
            // Returning true stops the WebView from loading the URL itself; false lets it load in
            // place. Custom handling applies only to the two partner groups, and on non-partner
            // groups or empty URLs the default behaviour is used.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                CrewType.CrewGroupProperties crewGroupProperties = crewType.getGroupProperties();
                if (crewGroupProperties != CrewType.CrewGroupProperties.PARTNER && crewGroupProperties != CrewType.CrewGroupProperties.FRAME_PARTNER) {
                    return super.shouldOverrideUrlLoading(view, url);
                }

                if (url == null || url.isEmpty()) {
                    return super.shouldOverrideUrlLoading(view, url);
                }

                if (url.startsWith("tel:")) { //Номер телефона
                    // Takes everything after the scheme and trims it, so "tel: 123 " dials "123";
                    // an empty number dials nothing, yet true is still returned.
                    String workUrl = url.substring(url.indexOf("tel:") + 4).trim();
                    if (getContext() instanceof AppCompatActivity) {
                        if (!workUrl.isEmpty()) {
                            PhoneUtils.dialPhone((AppCompatActivity) getContext(), workUrl);
                        }
                    }
                    return true;
                } else if (url.startsWith("mailto")) { //Почта
                    // Only the recipient reaches the send intent, and the message/rfc822 type
                    // targets mail apps; a missing mail app is logged, and the link is never
                    // loaded in the page.
                    MailTo mailTo = MailTo.parse(url);
                    Intent emailIntent = new Intent(Intent.ACTION_SEND);
                    emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{mailTo.getTo()});
                    emailIntent.setType("message/rfc822");
                    if (getContext() instanceof AppCompatActivity) {
                        try {
                            getContext().startActivity(emailIntent);
                        } catch (ActivityNotFoundException e) {
                            Logger.getInstance().logException(e);
                        }
                    }
                    return true;
                } else if (url.startsWith("intent") || url.startsWith("market")) {  //Приложения
                    try {
                        // intent: and market: links become Intents, are limited to browsable
                        // targets and start only when some activity resolves them and the context
                        // is an activity; parse errors are logged, and true is returned in every
                        // branch.
                        Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                        if (intent == null) {
                            return true;
                        }

                        restrictToBrowsable(intent);

                        if (getContext().getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null  && getContext() instanceof AppCompatActivity) {
                            getContext().startActivity(intent);
                        }
                    } catch (URISyntaxException e) {
                        Logger.getInstance().logException(e);
                    }

                    return true;
                } else if (url.startsWith("callto:")) { //Звонить
                    try {
                        // callto: links are parsed the same way; if nothing resolves them, the
                        // link is rewritten to tel: and dialed through PhoneUtils instead.
                        Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                        if (intent == null) {
                            return true;
                        }

                        restrictToBrowsable(intent);

                        if (getContext().getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                            if (getContext() instanceof AppCompatActivity) {
                                getContext().startActivity(intent);
                            }
                        } else {
                            String workNumber = url.replace("callto:", "tel:");
                            if (workNumber != null && !workNumber.isEmpty()) {
                                if (workNumber.startsWith("tel:")) { //Номер телефона
                                    workNumber = workNumber.substring(url.indexOf("tel:") + 5).trim();
                                    if (getContext() instanceof AppCompatActivity) {
                                        if (!workNumber.isEmpty()) {
                                            PhoneUtils.dialPhone((AppCompatActivity) getContext(), workNumber);
                                        }
                                    }
                                }
                            }
                        }
                    } catch (URISyntaxException e) {
                        Logger.getInstance().logException(e);
                    }
                    return true;
                } else if (url.startsWith("http") && crewGroupProperties == CrewType.CrewGroupProperties.PARTNER) { //Простые ссылки
                    try {
                        Uri uri = Uri.parse(url);
                        if (uri == null) {
                            return false;
                        }

                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        // With no app able to view the link, a toast is shown and false makes the
                        // WebView load the page itself.
                        if (intent.resolveActivity(PartnerWebView.this.getContext().getPackageManager()) == null) {
                            // Formatting with an empty argument fills the message placeholder with
                            // nothing, and trim removes the leftover spaces.
                            Toast.makeText(PartnerWebView.this.getContext(), String.format(getContext().getString(R.string.activity_taxi_company_no_browser), "").trim(), Toast.LENGTH_SHORT).show();
                            return false;
                        }

                        PartnerWebView.this.getContext().startActivity(intent);
                        return true;
                    } catch (Exception e) {
                        // Any failure is logged and falls through to false, so the page loads
                        // inside the WebView.
                        Logger.getInstance().logException(e);
                    }
                }

                return false;
            }
        });
    }

    /**
     * Does nothing without a listener, a crew type or a group; groups other than the two partner
     * ones are ignored.
     */
    private void onTopBarClick(View view) {
        if (listener != null && crewType != null) {
            CrewType.CrewGroupProperties crewGroupProperties = crewType.getGroupProperties();
            if (crewGroupProperties == null) {
                return;
            }

            if (crewGroupProperties == CrewType.CrewGroupProperties.PARTNER) {
                listener.onCloseRequested();
                removeWebView();
            } else if (crewGroupProperties == CrewType.CrewGroupProperties.FRAME_PARTNER) {
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    listener.onCloseRequested();
                    removeWebView();
                }
            }
        }
    }

    /**
     * Adding CATEGORY_BROWSABLE and clearing the explicit component and selector makes the intent
     * resolve only to activities whose filters accept browsable intents, not to a target named by
     * the link.
     */
    private static void restrictToBrowsable(Intent intent) {
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setComponent(null);
        intent.setSelector(null);
    }

    /**
     * A missing app for the URL is logged rather than thrown; no resolution check is made
     * beforehand.
     */
    private void openExternalUrl(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        try {
            getContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger.getInstance().logException(e);
        }
    }

    @Override
    protected void refreshView() {
        if (crewType == null) {
            return;
        }

        setupWebView();

        if (crewType.getTitle() != null) {
            topBar.setTitle(crewType.getTitle());
        }

        if (crewType.getGroupProperties() == CrewType.CrewGroupProperties.FRAME_PARTNER) {
            webView.getSettings().setJavaScriptEnabled(true);
            // FRAME_PARTNER pages run without caching and with DOM storage, pinch zoom without
            // on-screen buttons and a wide viewport; scale 0 leaves the initial zoom to the
            // WebView default.
            webView.getSettings().setAppCacheEnabled(false);
            webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            webView.getSettings().setDomStorageEnabled(true);

            webView.getSettings().setBuiltInZoomControls(true);
            webView.getSettings().setDisplayZoomControls(false);
            webView.getSettings().setUseWideViewPort(true);
            webView.setInitialScale(0);

            if (crewType.getUrl() != null) {
                webView.loadUrl(crewType.getUrl());
            }
        } else if (crewType.getGroupProperties() == CrewType.CrewGroupProperties.PARTNER) {
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setAppCacheEnabled(false);
            webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            // Alpha 1 out of 255 makes the background almost fully transparent, so the layout
            // behind shows through the inline HTML.
            webView.setBackgroundColor(Color.argb(1, 255, 255, 255));
            webView.getSettings().setDefaultFontSize(12);
            webView.getSettings().setStandardFontFamily("Roboto-Regular");
            if (crewType.getHtml() != null) {
                // A null base URL loads the HTML without an origin, so links in it must be
                // absolute to reach the link handler usefully.
                webView.loadDataWithBaseURL(null, crewType.getHtml(), "text/html", "utf-8", null);
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (webView != null) {
            // Passing true also removes cached files from disk, not only memory.
            webView.clearCache(true);
        }
        super.onDetachedFromWindow();
    }

    /**
     * Returns true when the back press is consumed; it returns false with no listener, before
     * layout, with no crew type or for non-partner groups, so the caller can handle it.
     */
    public boolean handleBackPressed() {
        if (listener != null && isViewLaidOut() && crewType != null) {
            CrewType.CrewGroupProperties crewGroupProperties = crewType.getGroupProperties();
            if (crewGroupProperties == CrewType.CrewGroupProperties.PARTNER) {
                listener.onCloseRequested();
                removeWebView();
                return true;
            } else if (crewGroupProperties == CrewType.CrewGroupProperties.FRAME_PARTNER) {
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    listener.onCloseRequested();
                    removeWebView();
                }
                return true;
            }
        }

        return false;
    }

    /**
     * Opens the crew's link outside the app: the site URL for PARTNER and the frame URL for
     * FRAME_PARTNER, trimmed; a null or empty link, or any other group, opens nothing.
     */
    public void openCrewLink() {
        if (crewType == null) {
            return;
        }

        CrewType.CrewGroupProperties crewGroupProperties = crewType.getGroupProperties();
        if (crewGroupProperties == null) {
            return;
        }

        String link;
        if (crewGroupProperties == CrewType.CrewGroupProperties.PARTNER) {
            if (crewType.getSiteUrl() == null || crewType.getSiteUrl().isEmpty()) {
                return;
            }
            link = crewType.getSiteUrl();
        } else if (crewGroupProperties == CrewType.CrewGroupProperties.FRAME_PARTNER) {
            if (crewType.getUrl() == null || crewType.getUrl().isEmpty()) {
                return;
            }
            link = crewType.getUrl();
        } else {
            return;
        }

        openExternalUrl(link.trim());
    }

    /**
     * Implemented by the host to leave this screen; it is called before the WebView is removed.
     */
    public interface PartnerWebViewListener {
        void onCloseRequested();
    }
}
