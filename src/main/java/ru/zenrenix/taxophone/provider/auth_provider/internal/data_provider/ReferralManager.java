package ru.zenrenix.taxophone.provider.auth_provider.internal.data_provider;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.core.analytics.AnalyticsTracker;
import ru.zenrenix.taxophone.core.analytics.events.referrer.InstallReferrerInfo;
import ru.zenrenix.taxophone.auth.AuthManager;
import ru.zenrenix.taxophone.logging.Logger;
import ru.zenrenix.taxophone.core.preferences.PreferenceStore;
import ru.zenrenix.taxophone.core.profile.ProfileManager;

/**
 * ReferralManager class.
 */
public class ReferralManager {

	/**
	 * Link pattern.
	 */
	private static final Pattern linkPattern = Pattern.compile("^https?://([^/]+)/([^/?]+)[/?]?$", Pattern.CASE_INSENSITIVE);

	/**
	 * Host pattern.
	 */
	private static final Pattern hostPattern = Pattern.compile("^https?://([^/]+)(?:[/?]).*$", Pattern.CASE_INSENSITIVE);

	/**
	 * Mail confirmed URI.
	 */
	private Uri mailConfirmedUri;

	/**
	 * Promo URI.
	 */
	private Uri promoUri;

	/**
	 * Save InstallReferrerInfo.
	 * <p>
	 * This is to find out the referrer during the first launch (Deep Link)
	 *
	 * @param installReferrer param {@link InstallReferrerInfo}.
	 */
	private void saveInstallReferrer(InstallReferrerInfo installReferrer) {
		// A null referrer is ignored. The stored referrer is replaced only when serialization
		// yields non-empty JSON.
		if (installReferrer != null) {
			Gson gson = new GsonBuilder().create();
			String json = gson.toJson(installReferrer);
			if (json != null && !json.isEmpty()) {
				PreferenceStore.remove("InstallReferrer");
				PreferenceStore.putString("InstallReferrer", json);
			}
		}
	}

	/**
	 * Handles a recognised link by its first path segment.
	 *
	 * @param domain domain.
	 * @param param  param.
	 * @param uri    Uri.
	 */
	private void handleLink(String domain, String param, Uri uri) {
		// All three arguments must be present; otherwise the link is dropped without any effect.
		if (domain == null || domain.isEmpty()) return;
		if (param == null || param.isEmpty()) return;
		if (uri == null) return;

		// Only "content" and "mail_confirmed" are acted on; any other first path segment is
		// ignored.
		switch (param) {
			case "content":
				// A promo item on the first run becomes the install referrer, but only if none is
				// stored yet, so the first such link wins.
				if (isPromoItem(uri)) {
					if (getInstallReferrer() == null) {
						InstallReferrerInfo installReferrer = createReferrer(getDataParam(uri));
						if (installReferrer != null) {
							// CodeFromLink is cleared only when a referrer is actually saved; a
							// link without a data parameter changes nothing.
							clearCodeFromLink();
							saveInstallReferrer(installReferrer);
						}
					}
				} else {
					// Reached when item is not promo or this is not the first run. hasPromo() then
					// holds only for item=promo after the first run.
					promoUri = uri;
					if (hasPromo()) {
						// Stored referrer, processed flag and processed code are cleared before
						// the new code is saved, so no earlier referral state remains beside it.
						clearReferralData();
						clearProcessedCode();
						saveCodeFromLink(getPromoData());
					}
				}
				break;
			case "mail_confirmed":
				mailConfirmedUri = uri;
				break;
		}
	}

	/**
	 * Create InstallReferrerInfo.
	 * <p>
	 *
	 * @param ref param {@link String}.
	 * @return InstallReferrerInfo.
	 */
	private InstallReferrerInfo createReferrer(final String ref) {
		if (ref != null && !ref.isEmpty()) {
			// Wraps ref with fixed field names; a null or empty ref yields no referrer.
			InstallReferrerInfo referrer = new InstallReferrerInfo(ref, "refcode", "referrer");
			return referrer;
		}
		return null;
	}

	/**
	 * Parse URI.
	 * <p>
	 *
	 * @param ref param {@link String}.
	 * @return URI.
	 */
	private Uri parseUri(String ref) {
		if (ref != null && !ref.isEmpty()) {
			try {
				// Parse failures are logged and turned into null instead of being thrown.
				return Uri.parse(ref);
			} catch (Throwable exception) {
				Logger.getInstance().logException(exception);
			}
		}
		return null;
	}

	/**
	 * Mark First Run Exists.
	 */
	public void markFirstRunExists() {
		PreferenceStore.putBoolean("FirstRunExists", true);
	}

	/**
	 * Mark Referral Processed.
	 */
	public void markReferralProcessed() {
		PreferenceStore.putBoolean("ReferralProcessed", true);
	}

	/**
	 * Save Processed Code.
	 *
	 * @param code param code {@link String}.
	 */
	public void saveProcessedCode(String code) {
		if (code != null && !code.isEmpty()) {
			// Stored trimmed. A null or empty code leaves any previous value in place.
			PreferenceStore.putString("ProcessedCodeFromLink", code.trim());
		}
	}

	/**
	 * Handle Deep Link.
	 *
	 * @param uri link to handle.
	 */
	public void handleDeepLink(Uri uri) {
		if (uri == null) return;

		String url = uri.toString();
		if (url.isEmpty()) return;

		Matcher matcher = linkPattern.matcher(url);
		if (matcher.matches() && matcher.groupCount() == 2) {
			String domain = matcher.group(1);
			String param = matcher.group(2);
			if (domain == null || domain.isEmpty()) return;
			if (param == null || param.isEmpty()) return;

			handleLink(domain, param, uri);
		} else {
			String linkUrl = uri.toString();
			if (!linkUrl.isEmpty()) {
				matcher = hostPattern.matcher(linkUrl);
				if (matcher.matches() && matcher.groupCount() == 1) {
					String domain = matcher.group(1);
					if (domain == null || domain.isEmpty()) return;

					Uri uriToHandle = parseUri(linkUrl);
					if (uriToHandle == null) return;
					String param = uriToHandle.getQueryParameter("content");
					if (param != null && param.equalsIgnoreCase("fblink"))
						handleLink(domain, "content", parseUri(linkUrl));
				}
			} else {
				matcher = hostPattern.matcher(url);
				if (matcher.matches() && matcher.groupCount() == 1) {
					String domain = matcher.group(1);
					if (domain == null || domain.isEmpty()) return;

					Uri uriToHandle = parseUri(url);
					if (uriToHandle == null) return;
					String param = uriToHandle.getQueryParameter("content");
					if (param != null && param.equalsIgnoreCase("fblink"))
						handleLink(domain, "content", parseUri(url));
				}
			}
		}
	}

	/**
	 * Clear Promo URI.
	 */
	public void clearPromoUri() {
		promoUri = null;
	}

	/**
	 * Clear Mail Confirmed URI.
	 */
	public void clearMailConfirmedUri() {
		mailConfirmedUri = null;
	}

	/**
	 * Clear the stored install referrer and the referral processed flag.
	 */
	public void clearReferralData() {
		// Note: FirstRunExists is not cleared!

		PreferenceStore.remove("InstallReferrer");
		PreferenceStore.remove("ReferralProcessed");
	}

	/**
	 * Clear the stored install referrer only.
	 */
	public void clearInstallReferrer() {
		PreferenceStore.remove("InstallReferrer");
	}

	/**
	 * Check that a mail_confirmed link has arrived.
	 *
	 * @return boolean flag.
	 */
	public boolean isMailConfirmed() {
		return mailConfirmedUri != null;
	}

	/**
	 * Clear Processed Code.
	 */
	public void clearProcessedCode() {
		PreferenceStore.remove("ProcessedCodeFromLink");
	}

	/**
	 * Get Code From Link.
	 *
	 * @return Code From Link {@link String}.
	 */
	public String getCodeFromLink() {
		// Returns null when no code is stored or when the stored code equals the user's own
		// referral code, so users never get their own code back.
		String referralCode = ProfileManager.getInstance().getReferralCode();
		String codeFromLink = PreferenceStore.getString("CodeFromLink");
		if (codeFromLink == null || codeFromLink.isEmpty()) {
			return null;
		}
		if (codeFromLink.equals(referralCode)) {
			return null;
		}
		return codeFromLink;
	}

	/**
	 * Get Promo Data.
	 *
	 * @return promo data {@link String} or null.
	 */
	public String getPromoData() {
		if (promoUri == null) {
			return null;
		}
		return promoUri.getQueryParameter("data");
	}

	/**
	 * Get Data Param for Promo URI.
	 *
	 * @return promo data {@link String} or null.
	 */
	public String getDataParam(Uri uri) {
		if (uri == null) {
			return null;
		}
		return uri.getQueryParameter("data");
	}

	/**
	 * Gets Mail Confirmed URL.
	 *
	 * @return Mail Confirmed URL.
	 */
	public String getMailConfirmedUrl() {
		String url = String.format("https://%s/mail_confirmed/", getAssociatedDomain());
		return url;
	}

	/**
	 * Get Mail Confirmed URI.
	 *
	 * @return Mail Confirmed URI.
	 */
	public Uri getMailConfirmedUri() {
		return mailConfirmedUri;
	}

	/**
	 * Returns InstallReferrerInfo object.
	 *
	 * @return InstallReferrerInfo.
	 */
	public InstallReferrerInfo getInstallReferrer() {
		// Missing or empty JSON gives null, and a referrer that fails isValid() is also reported
		// as null.
		String json = PreferenceStore.getString("InstallReferrer");
		if (json == null || json.isEmpty()) {
			return null;
		}
		Gson gson = new GsonBuilder().create();
		InstallReferrerInfo referrer = gson.fromJson(json, InstallReferrerInfo.class);
		if (referrer.isValid()) {
			return referrer;
		}
		return null;
	}

	/**
	 * Gets Processed Code.
	 *
	 * @return Processed Code.
	 */
	public String getProcessedCode() {
		return PreferenceStore.getString("ProcessedCodeFromLink");
	}

	/**
	 * Get Run Counter.
	 *
	 * @return Run Counter int value.
	 */
	public int getRunCounter() {
		return PreferenceStore.getInt("RunCounter");
	}

	/**
	 * String with host domain from string resources (string.xml).
	 *
	 * @return {@link String}.
	 */
	public String getAssociatedDomain() {
		// Trimmed and lower-cased, so stray whitespace or capitals in the resource do not change
		// the generated URLs.
		return TaxophoneApplication.instance().getString(R.string.associated_domain).trim().toLowerCase();
	}

	/**
	 * Increment RunCounter value by 1.
	 */
	public void incrementRunCounter() {
		int counter = getRunCounter() + 1;
		PreferenceStore.putInt("RunCounter", counter);
	}

	/**
	 * Check Discount Promo.
	 *
	 * @return boolean flag.
	 */
	public boolean isDiscountPromo() {
		// True only for item=news with data=discount, both compared case-insensitively.
		// isNewsPromo() is the same check with data=news.
		if (promoUri == null) {
			return false;
		}

		final String item = promoUri.getQueryParameter("item");
		final String data = promoUri.getQueryParameter("data");

		if (item == null) return false;
		final boolean isPromo = item.toLowerCase().equals("news");
		final boolean isDiscount = data != null && data.toLowerCase().equals("discount");

		return isPromo & isDiscount;
	}

	/**
	 * Check FirstRun.
	 *
	 * @return boolean flag.
	 */
	public boolean isFirstRun() {
		// The first run lasts until markFirstRunExists() stores the flag.
		return !PreferenceStore.getBoolean("FirstRunExists");
	}

	/**
	 * Check is it Promo Item.
	 *
	 * @param uri param is Uri.
	 * @return boolean flag.
	 */
	public boolean isPromoItem(Uri uri) {
		if (uri == null) {
			return false;
		}

		final String item = uri.getQueryParameter("item");
		if (item == null) return false;
		final boolean isPromo = item.toLowerCase().equals("promo");

		// A promo item counts only on the first run; afterwards the same link takes the promoUri
		// path in handleLink.
		return isPromo && isFirstRun();
	}

	/**
	 * Check Referral is Processed.
	 *
	 * @return boolean flag.
	 */
	public boolean isReferralProcessed() {
		// Returns false when the flag has never been stored or was removed by clearReferralData().
		return PreferenceStore.getBooleanOrDefault("ReferralProcessed", false);
	}

	/**
	 * Check News Promo.
	 *
	 * @return boolean flag.
	 */
	public boolean isNewsPromo() {
		if (promoUri == null) {
			return false;
		}

		final String item = promoUri.getQueryParameter("item");
		final String data = promoUri.getQueryParameter("data");

		if (item == null) return false;
		final boolean isPromo = item.toLowerCase().equals("news");
		final boolean isNews = data != null && data.toLowerCase().equals("news");

		return isPromo && isNews;
	}

	/**
	 * Check Promo.
	 *
	 * @return boolean flag.
	 */
	public boolean hasPromo() {
		if (promoUri == null) {
			return false;
		}

		final String item = promoUri.getQueryParameter("item");
		if (item == null) return false;
		// Unlike isPromoItem, this does not depend on the first run.
		return item.toLowerCase().equals("promo");
	}

	/**
	 * Send a call to analytics that the application has been installed.
	 */
	public void sendInstallEvent() {
		InstallReferrerInfo referrer = getInstallReferrer();
		Bundle params = new Bundle();

		// Uses a valid stored referrer's code first, then AuthManager's non-empty referral code.
		// Otherwise it sends the literal string "null", so the parameter is always present.
		String referral_code = referrer != null && referrer.isValid() ? referrer.getCode() :
				(!TextUtils.isEmpty(AuthManager.getInstance().getReferralCode()) ?
						AuthManager.getInstance().getReferralCode() : "null");

		params.putString("referral_code", referral_code);

		AnalyticsTracker.getInstance().logEvent("on_app_install", params);
	}

	/**
	 * Clean Code From Link.
	 */
	public void clearCodeFromLink() {
		PreferenceStore.remove("CodeFromLink");
	}

	/**
	 * Save Code From Link.
	 */
	public void saveCodeFromLink(String code) {
		// Ignores null, empty and the user's own referral code; any other code overwrites the
		// stored one.
		if (code != null && !code.isEmpty() && !code.equals(ProfileManager.getInstance().getReferralCode()))
			PreferenceStore.putString("CodeFromLink", code);
	}
}
