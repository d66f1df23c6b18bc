/*
 * Screen showing details of a taxi company section: name, phones, website, email, info text and
 * icon, with phones, links and email made tappable. onCreate binds the views; setupSelectButton
 * then picks the company from GroupManager. loadCompanyFromCache either fills the views from the
 * cached entry or fetches the details in the background and fills them on the main thread. The
 * select button stores the chosen company in GroupManager and restarts the app flow through
 * InitialActivity, and the static isSelectionMode, set by the two start methods, decides whether
 * selection is offered.
 */
package ru.zenrenix.taxophone.view.activities;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.util.List;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.core.analytics.AnalyticsTracker;
import ru.zenrenix.taxophone.core.analytics.events.ActivityNames;
import ru.zenrenix.taxophone.core.utils.validation.ValidationUtils;
import ru.zenrenix.taxophone.core.company.TaxiCompanyProvider;
import ru.zenrenix.taxophone.core.company.models.CompanyCacheEntry;
import ru.zenrenix.taxophone.core.company.models.CompanyDetails;
import ru.zenrenix.taxophone.core.crew.CrewManager;
import ru.zenrenix.taxophone.logging.Logger;
import ru.zenrenix.taxophone.di3.OrderManager;
import ru.zenrenix.taxophone.core.app.AppRepository;
import ru.zenrenix.taxophone.specialtransport.orders.SpecialTransportOrderManager;
import ru.zenrenix.taxophone.settings.GroupManager;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.TmKeyInfo;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.VtmCrew;
import ru.zenrenix.taxophone.orderhistory.PrivacyPolicyFragment;
import ru.zenrenix.taxophone.utils.PhoneUtils;
import ru.zenrenix.taxophone.utils.StringUtils;
import ru.zenrenix.taxophone.view.activities.base.AppRestartActivity;
import ru.zenrenix.taxophone.view.activities.load.InitialActivity;
import ru.zenrenix.taxophone.view.view.EllipsizedTextView;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;
import ru.zenrenix.taxophone.view.view.order_edit_state.BackgroundType;

public class TaxiCompanyActivity extends AppRestartActivity
        implements PrivacyPolicyFragment.PrivacyPolicyListener {

    /**
     * Holds the fetch subscription; it is cleared in onDestroy so a late result cannot reach the
     * views of a destroyed activity.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    private EllipsizedTextView nameView;
    private TextView phoneView;
    private TextView websiteView;
    private TextView emailView;
    private TextView infoView;
    private ImageView iconView;
    private Button selectButton;
    private ProgressBar loadProgress;
    /**
     * Item taken from GroupManager when it is ready; finishWithSelection writes it back only when
     * it is non-null.
     */
    private VtmCrew savedCompany;
    private TmKeyInfo company;
    private CompanyDetails companyDetails;
    /**
     * Static, so it is shared by all instances and reflects whichever start method ran last; when
     * true, the select button is hidden.
     */
    private static boolean isSelectionMode;
    /**
     * Computed once when the class loads, from the application instance's resources, and used as
     * both width and height for the icon request.
     */
    private static final int iconSize = (int) TaxophoneApplication.instance().getResources().getDimension(R.dimen.company_icon_sie);

    /**
     * Requires companyDetails to be set, which both callers do first. The phone text must be set
     * before linkifyPhones, since that method reads it back from phoneView.
     */
    private void fillViews() {
        if (company != null) {
            nameView.setMaxLines(3);
            nameView.setText(company.getName());
        }

        String website = companyDetails.getWebsite();
        String email = companyDetails.getEmail();
        String info = companyDetails.getInfo();
        String iconUrl = companyDetails.getIconUrl();
        String separator = System.getProperty("line.separator");
        if (separator != null) {
            // Each element from splitPhoneNumbers goes on its own line, joined with the platform
            // line separator.
            String phone = TextUtils.join(separator, PhoneUtils.splitPhoneNumbers(companyDetails.getPhones()));
            phoneView.setText(phone);
            phoneView.setVisibility(TextUtils.isEmpty(phone) ? View.GONE : View.VISIBLE);
        }

        websiteView.setText(website);
        websiteView.setVisibility(TextUtils.isEmpty(website) ? View.GONE : View.VISIBLE);
        // OR-ing the underline flag keeps the existing paint flags, so repeated calls leave it set
        // once.
        websiteView.setPaintFlags(websiteView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        emailView.setText(email);
        emailView.setVisibility(TextUtils.isEmpty(email) ? View.GONE : View.VISIBLE);
        emailView.setPaintFlags(emailView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        int hiLinkClr = ContextCompat.getColor(this, R.color.hyperlink_highlight_color);
        infoView.setHighlightColor(hiLinkClr);
        // Both the SPANNABLE buffer and LinkMovementMethod are needed for the ClickableSpans from
        // linkifyInfo to react to taps.
        infoView.setText(linkifyInfo(info), TextView.BufferType.SPANNABLE);
        infoView.setMovementMethod(LinkMovementMethod.getInstance());
        infoView.setVisibility(TextUtils.isEmpty(info) ? View.GONE : View.VISIBLE);


        loadIcon(iconUrl);

        linkifyPhones();
        setupWebsiteClick();
        setupEmailClick();
    }


    /**
     * PrivacyPolicyFragment callbacks; this screen takes no action on them.
     */
    @Override
    public void onDataLoaded() {

    }

    @Override
    public void onDataFailed() {

    }

    /**
     * With the group active, SelectVtmActivity is opened and this screen finished;
     * super.onBackPressed still runs in both cases.
     */
    @Override
    public void onBackPressed() {
        if (GroupManager.getInstance().isActive()) {
            SelectVtmActivity.start(this);
            finish();
        }
        super.onBackPressed();
    }

    /**
     * Menu entry: selection mode off and group active, so back leads to SelectVtmActivity and the
     * select button can appear.
     */
    public static void startFromMenu(Context ctx) {
        isSelectionMode = false;
        GroupManager.getInstance().setActive(true);
        Intent intent = new Intent(ctx, TaxiCompanyActivity.class);
        ctx.startActivity(intent);
    }

    /**
     * Selection entry: selection mode on and group inactive, so hasMultipleCompanies is false and
     * the select button stays hidden.
     */
    public static void startSelectMode(Context ctx) {
        isSelectionMode = true;
        GroupManager.getInstance().setActive(false);
        Intent intent = new Intent(ctx, TaxiCompanyActivity.class);
        ctx.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Views must be bound before loadCompanyData, which writes to them.
        setContentView(R.layout.activity_taxi_company);
        setupTopBar();
        bindViews();
        loadCompanyData();
    }

    @Override
    protected void onDestroy() {
        disposables.clear();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        trackScreen();
    }

    private void setSelectButtonText() {
        if (selectButton != null) {
            selectButton.setText(R.string.activity_taxi_company_select_button);
        }
    }

    private void setupSelectButton() {
        GroupManager groupManager = GroupManager.getInstance();
        // A ready GroupManager hands over its pending item and section once; clearing the flag
        // makes the next opening fall back to the active section.
        if (groupManager.isReady()) {
            savedCompany = groupManager.getSelectedItem();
            company = groupManager.getSelectedSection();
            groupManager.setReady(false);
        } else {
            company = groupManager.findActiveSection();
        }

        // Example: three sections, menu mode and an active section found give a visible button; in
        // selection mode or with one section it is hidden.
        final boolean hasCompanies = hasMultipleCompanies() && (savedCompany != null || company != null);
        selectButton.setVisibility(hasCompanies ? View.VISIBLE : View.GONE);
        selectButton.setOnClickListener(v -> onSelectClicked(groupManager, v));
        setSelectButtonText();
    }

    private void setupTopBar() {
        TopBarView topBarView = findViewById(R.id.top_bar_view);
        topBarView.setBackButtonState(true, false);
        topBarView.setBackgroundType(BackgroundType.WHITE);
        topBarView.setBackBackgroundType(BackgroundType.WHITE);
        topBarView.setShouldShowTitle(true);
        topBarView.setTitleBold();
        topBarView.setTitle(getString(R.string.nav_item_about_company));
        // The top-bar back button routes through onBackPressed, so it behaves like the system back
        // key.
        topBarView.setClickListener(this::onTopBarBack);

        topBarView.refreshView();
    }

    private void loadCompanyData() {
        // Order matters: setupSelectButton sets company, which the cache lookup then uses.
        setupSelectButton();
        loadCompanyFromCache();
    }

    private RequestListener<Drawable> createIconListener() {
        return new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                // On failure the launcher icon is shown in place of the remote one and the spinner
                // is hidden.
                loadProgress.setVisibility(View.GONE);
                iconView.setVisibility(View.VISIBLE);
                iconView.setImageDrawable(ContextCompat.getDrawable(TaxiCompanyActivity.this, R.drawable.ic_launcher));
                // Returning false lets Glide go on to apply its own error drawable to the target.
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                loadProgress.setVisibility(View.GONE);
                iconView.setVisibility(View.VISIBLE);
                // Returning false lets Glide set the loaded drawable into iconView.
                return false;
            }
        };
    }

    // Makes every word starting with "https:" a clickable link
    private Spannable linkifyInfo(String source) {
        // Null or empty text gives an empty span string, so the info view shows nothing.
        if (source == null || source.isEmpty()) return new SpannableString("");

        String[] split = source.split("\\s");
        SpannableString spannableString = new SpannableString(source);

        int searchFrom = 0;
        for (final String str : split) {
            int wordStart = source.indexOf(str, searchFrom);
            searchFrom = wordStart + str.length();
            // Only words beginning with https: are linked; a plain http: address stays as text.
            if (str.trim().startsWith("https:")) {
                ClickableSpan clickableSpan = new ClickableSpan() {
                    @Override
                    public void updateDrawState(TextPaint ds) {
                        super.updateDrawState(ds);
                        ds.setColor(ContextCompat.getColor(TaxiCompanyActivity.this, R.color.hyperlink_color));
                    }

                    @Override
                    public void onClick(@NonNull View view) {
                        StringUtils.openUrl(TaxiCompanyActivity.this, str.trim());
                    }
                };
                int start = source.indexOf(str.trim(), wordStart);
                spannableString.setSpan(clickableSpan, start, start + str.trim().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        return spannableString;
    }

    private void bindViews() {
        nameView = findViewById(R.id.taxi_company_name);
        phoneView = findViewById(R.id.taxi_company_phone);
        websiteView = findViewById(R.id.taxi_company_website);
        emailView = findViewById(R.id.taxi_company_email);
        infoView = findViewById(R.id.taxi_company_info);
        iconView = findViewById(R.id.taxi_company_icon);
        selectButton = findViewById(R.id.taxi_company_select_button);
        loadProgress = findViewById(R.id.vtm_icon_load_wait_bar);
    }

    /**
     * A selectable crew type sets CrewManager's flag before leaving. Switching away from the
     * active section while OrderManager counts orders goes through confirmWithActiveOrders, which
     * is given finishWithSelection to run; otherwise the selection finishes directly.
     */
    private void onSelectClicked(GroupManager groupManager, View view) {
        CrewType selectedCrewType = CrewManager.getInstance().getSelectedCrewType();
        if (selectedCrewType != null && selectedCrewType.isSelectable()) {
            CrewManager.getInstance().setSelectedTypeFlag(true);
        }
        if (groupManager.findActiveSection() != null) {
            if (!groupManager.findActiveSection().equals(company) && (OrderManager.getInstance().getOrdersCount() > 0)) {
                confirmWithActiveOrders(this::finishWithSelection);
            } else {
                finishWithSelection();
            }
        } else {
            finishWithSelection();
        }
    }

    private void onTopBarBack(View view) {
        onBackPressed();
    }

    private void sendEmail(View view) {
        // Create intent
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        // Without an email the intent carries no recipient; the message/rfc822 type asks for apps
        // that send mail.
        if (!TextUtils.isEmpty(companyDetails.getEmail())) {
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{companyDetails.getEmail()});
        }
        emailIntent.setType("message/rfc822");

        // When no app can handle the intent, a toast is shown instead of the exception
        // propagating.
        try {
            startActivity(emailIntent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.activity_taxi_company_no_email_client, Toast.LENGTH_SHORT).show();
        }
    }

    private void openWebsite(View view) {
        String url = companyDetails.getWebsite();
        if (TextUtils.isEmpty(url)) {
            return;
        }
        if (!url.startsWith("http")) {
            url = "http://" + url;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.activity_taxi_company_no_browser, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Runs on the main thread through observeOn; a null result leaves the views as they were.
     */
    private void onCompanyLoaded(@Nullable CompanyDetails data) throws Exception {
        if (data != null) {
            companyDetails = data;
            fillViews();
        }
    }


    private void loadIcon(String iconSrc) {
        if (!TextUtils.isEmpty(iconSrc)) {
            // INVISIBLE keeps the icon's layout space while the progress bar shows; the listener
            // swaps them back when Glide finishes.
            iconView.setVisibility(View.INVISIBLE);
            loadProgress.setVisibility(View.VISIBLE);
            Glide.with(this)
                    .load(iconSrc)
                    .override(iconSize, iconSize)
                    .listener(createIconListener())
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .fitCenter()
                    .transition(DrawableTransitionOptions.withCrossFade(250))
                    .error(R.drawable.ic_launcher)
                    .into(iconView);
        } else {
            // Without a URL the launcher icon is shown directly and the progress bar is left as it
            // is.
            iconView.setImageResource(R.drawable.ic_launcher);
        }
    }

    /**
     * True only outside selection mode with more than one section; a null section list counts as
     * none.
     */
    private boolean hasMultipleCompanies() {
        List<TmKeyInfo> sections = GroupManager.getInstance().getSections();
        return !isSelectionMode && (sections != null && sections.size() > 1);
    }

    private void trackScreen() {
        // Logged on every resume, so returning to this screen records it again.
        AnalyticsTracker.getInstance().logScreen(this, ActivityNames.referralTaxiCompanyActivity, this.getClass(), new Bundle());
    }

    /**
     * Stores the choices in GroupManager, clears AppRepository and restarts the flow from
     * InitialActivity, finishing this screen.
     */
    private void finishWithSelection() {
        if (savedCompany != null) {
            GroupManager.getInstance().selectItem(savedCompany);
        }
        if (company != null) {
            GroupManager.getInstance().markSectionSelected(company);
        }
        AppRepository.getInstance().clear();

        // When GroupManager is not initialized, the special transport reset flag is cleared before
        // restarting.
        if (!GroupManager.getInstance().isInitialized()) {
            SpecialTransportOrderManager.getInstance().setReset(false);
        }
        InitialActivity.start(this);
        finish();
    }

    private void setupEmailClick() {
        emailView.setOnClickListener(this::sendEmail);
    }

    private void linkifyPhones() {
        // Reads the text fillViews put in phoneView, so it must run after that text is set.
        String phoneLine = phoneView.getText().toString();
        if (TextUtils.isEmpty(phoneLine)) {
            return;
        }

        SpannableString spannableString = new SpannableString(phoneLine);
        String lineSep = System.getProperty("line.separator");

        if (lineSep != null) {
            String[] split = phoneLine.split(lineSep);
            for (final String phone : split) {
                ClickableSpan clickableSpan = new ClickableSpan() {
                    @Override
                    public void updateDrawState(TextPaint ds) {
                        super.updateDrawState(ds);
                        ds.setColor(ContextCompat.getColor(TaxiCompanyActivity.this, R.color.vtm_ino_links_color));
                    }

                    @Override
                    public void onClick(@NonNull View widget) {
                        PhoneUtils.dialPhone(TaxiCompanyActivity.this, phone);
                    }
                };
                // Each number is located by its first occurrence, e.g. "111" and "222" on two
                // lines with a newline separator get spans 0 to 3 and 4 to 7; if a number is not
                // found, the span covers the whole text.
                int startIndex = phoneLine.indexOf(phone);
                if (startIndex < 0) { // fallback
                    spannableString.setSpan(clickableSpan, 0, phoneLine.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else {
                    spannableString.setSpan(clickableSpan, startIndex, startIndex + phone.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            // Set only when a line separator is known; otherwise phoneView keeps its plain text
            // without tappable numbers.
            phoneView.setMovementMethod(LinkMovementMethod.getInstance());
            phoneView.setText(spannableString, TextView.BufferType.SPANNABLE);
        }
    }

    private void setupWebsiteClick() {
        websiteView.setOnClickListener(this::openWebsite);
    }


    private void loadCompanyFromCache() {
        TaxiCompanyProvider provider = TaxiCompanyProvider.getInstance();
        CompanyCacheEntry cacheEntry =
                provider.getCachedEntry(company);
        final boolean needsUpdate = TaxiCompanyProvider.needsUpdate(cacheEntry, company);

        // A null company or a fresh cache entry uses the cached details and marks the cache as
        // checked; the entry is dereferenced here, so getCachedEntry must return one in this
        // branch.
        if (!needsUpdate || company == null) {
            provider.updateStatus(ValidationUtils.Status.CACHE_CHECKED, company);
            CompanyDetails details = cacheEntry.getDetails();
            if (details != null) {
                companyDetails = details;
                fillViews();
            }
        } else {
            Logger.getInstance().debug(TaxiCompanyActivity.class, "shouldUpdateTaxiCompany");
            // The fetch runs on an io thread and delivers to the main thread, where
            // onCompanyLoaded fills the views; errors are only logged.
            disposables.add(
                    provider.fetchCompany(company.getTmKey())
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .map(CompanyCacheEntry::getDetails)
                            .subscribe(
                                    this::onCompanyLoaded,
                                    e -> Logger.getInstance().logException(e)
                            ));
        }
    }
}
