package ru.zenrenix.taxophone.provider.auth_provider.internal.data_provider;

import android.text.TextUtils;

import java.util.regex.Pattern;

import ru.zenrenix.taxophone.core.client.ClientInfoProvider;
import ru.zenrenix.taxophone.core.config.CostEstimateRepository;

/**
 * AuthConfig scheme.
 */
public class AuthConfig {
	/**
	 * A regex pattern describing a valid email address.
	 */
	private static final Pattern emailPattern = Pattern.compile("^[a-z0-9._%+-]+@[a-z0-9.-]+\\.[a-z]{2,6}$", Pattern.CASE_INSENSITIVE);

	/**
	 * Get Privacy Policy Version.
	 *
	 * @return version of Privacy Policy.
	 */
	public static int getPrivacyPolicyVersion() {
		return CostEstimateRepository.getInstance().getInt("privacy_policy_version");
	}

	/**
	 * Get Email Check Mode.
	 *
	 * @return int mode of an email verification, 0 - check is disabled, 1 - check is optional, 2 - check is strict.
	 */
	private static int getEmailCheckMode() {
		// Mode values are 0 disabled, 1 optional and 2 strict; any other value makes all three
		// isEmailCheck* methods return false.
		return CostEstimateRepository.getInstance().getInt("email_for_sending_check");
	}

	/**
	 * Check Disabled Email Check.
	 *
	 * @return boolean flag.
	 */
	public static boolean isEmailCheckDisabled() {
		return getEmailCheckMode() == 0;
	}

	/**
	 * Check if is email check strict.
	 *
	 * @return boolean flag.
	 */
	public static boolean isEmailCheckStrict() {
		return getEmailCheckMode() == 2;
	}

	/**
	 * Check if is email check optional.
	 *
	 * @return boolean flag.
	 */
	public static boolean isEmailCheckOptional() {
		return getEmailCheckMode() == 1;
	}

	/**
	 * Check if the email check is optional and the client has no email.
	 *
	 * @return boolean flag.
	 */
	public static boolean isPhoneMissingForAuth() {
		// True only in optional mode (1) and when the client's stored email is null or empty.
		boolean isPhoneMissing = AuthConfig.isEmailCheckOptional()
				&& TextUtils.isEmpty(ClientInfoProvider.getInstance().getEmail());

		return isPhoneMissing;
	}

	/**
	 * Check the value against the email pattern for the current email check mode.
	 *
	 * @param phone value to check.
	 * @return boolean flag.
	 */
	public static boolean isPhoneValid(final String phone) {
		if (isEmailCheckStrict()) {
			// strict mode: a non-empty valid email
			return phone != null && !phone.isEmpty() && matchesEmail(phone);
		} else {
			// other modes: empty or a valid email
			return phone == null || phone.isEmpty() || matchesEmail(phone);
		}
	}

	/**
	 * Check if use call for auth code.
	 *
	 * @return boolean flag.
	 */
	public static boolean isUseCallForAuthCode() {
		return CostEstimateRepository.getInstance().getBoolean("use_call_for_auth_code");
	}

	/**
	 * Get Phone Mask.
	 *
	 * @return phone mask.
	 */
	public static String getPhoneMask() {
		return CostEstimateRepository.getInstance().getString("phone_mask");
	}

	/**
	 * Get Phone Regexp.
	 *
	 * @return phone regular expression.
	 */
	private static String getPhoneRegexp() {
		return CostEstimateRepository.getInstance().getString("phone_regexp");
	}

	/**
	 * Check if registration is forced.
	 *
	 * @return boolean flag.
	 */
	public static boolean isForcedRegistration() {
		return CostEstimateRepository.getInstance().getBoolean("forced_registration");
	}

	/**
	 * Mandatory Registration Required.
	 *
	 * @return boolean flag.
	 */
	public static boolean isMandatoryRegistration() {
		return CostEstimateRepository.getInstance().getBoolean("mandatory_registration");
	}

	/**
	 * Check if fast auth verification is disabled.
	 *
	 * @return boolean flag.
	 */
	public static boolean isFastAuthVerifyDisabled() {
		return CostEstimateRepository.getInstance().getBoolean("fast_auth_verify_disabled");
	}

	/**
	 * Check Matches Email string value.
	 *
	 * @param value value param is string.
	 * @return boolean flag.
	 */
	public static boolean matchesEmail(final String value) {
		return emailPattern.matcher(value).matches();
	}

	/**
	 * Check Matches Phone Regex string value.
	 *
	 * @param value param is string.
	 * @return boolean flag.
	 */
	public static boolean matchesPhoneRegexp(final String value) {
		final String phoneRegexp = getPhoneRegexp();
		// With no configured regexp every value passes, including null. Otherwise null is checked
		// as the empty string against the regexp just read.
		if (phoneRegexp != null && !phoneRegexp.isEmpty()) {
			final String valueToCheck = (value == null ? "" : value);
			return Pattern.compile(phoneRegexp, Pattern.CASE_INSENSITIVE).matcher(valueToCheck).matches();
		} else {
			return true;
		}
	}
}
