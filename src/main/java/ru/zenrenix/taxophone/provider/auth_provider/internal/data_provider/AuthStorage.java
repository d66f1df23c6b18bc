package ru.zenrenix.taxophone.provider.auth_provider.internal.data_provider;

import java.util.Date;

import ru.zenrenix.taxophone.settings.GroupManager;
import ru.zenrenix.taxophone.core.preferences.PreferenceStore;

/**
 * AuthStorage class.
 * <p>
 * This stores key:value data about an authentication process.
 */
public class AuthStorage {
	/**
	 * Get Phone Number.
	 *
	 * @return phone number or null.
	 */
	public static String getPhoneNumber() {
		return PreferenceStore.getString("PhoneNumber");
	}

	/**
	 * Clear Phone Number.
	 */
	public static void clearPhoneNumber() {
		PreferenceStore.remove("PhoneNumber");
	}

	/**
	 * Set Phone Number.
	 *
	 * @param phoneNumber param is phone number.
	 */
	public static void setPhoneNumber(final String phoneNumber) {
		PreferenceStore.putString("PhoneNumber", phoneNumber);
	}

	/**
	 * Get User Name.
	 *
	 * @return user name or null.
	 */
	public static String getUserName() {
		return PreferenceStore.getString("UserName");
	}

	/**
	 * Clear User Name.
	 */
	public static void clearUserName() {
		PreferenceStore.remove("UserName");
	}

	/**
	 * Set User Name.
	 *
	 * @param userName param is User Name.
	 */
	public static void setUserName(final String userName) {
		PreferenceStore.putString("UserName", userName);
	}

	/**
	 * Get Last Request Date Time.
	 *
	 * @return date or null.
	 */
	public static Date getLastSmsRequestTime() {
		// A stored -1 is read as "no request recorded" and yields null.
		long date = PreferenceStore.getLong("LastSmsRequestTime");
		return date != -1L ? new Date(date) : null;
	}

	/**
	 * Set Last Request Date Time.
	 *
	 * @param date param is date time.
	 */
	public static void setLastSmsRequestTime(final Date date) {
		// date must be non-null; its epoch milliseconds are stored, so a time of exactly -1 ms
		// would read back as null.
		PreferenceStore.putLong("LastSmsRequestTime", date.getTime());
	}

	/**
	 * Get Privacy Policy Version.
	 *
	 * @return int version of Privacy Policy.
	 */
	public static int getPrivacyPolicyVersion() {
		// Returns 0 when no version has been stored.
		return PreferenceStore.getIntOrDefault("PrivacyPolicyVersion", 0);
	}

	/**
	 * Set Privacy Policy Version.
	 *
	 * @param version param of Privacy Policy.
	 */
	public static void setPrivacyPolicyVersion(int version) {
		PreferenceStore.putInt("PrivacyPolicyVersion", version);
	}

	/**
	 * Get Auth Token.
	 *
	 * @return auth token.
	 */
	public static String getAuthToken() {
		return PreferenceStore.getString("AuthToken");
	}

	/**
	 * Set Auth Token.
	 *
	 * @param authToken param is auth token.
	 */
	public static void setAuthToken(final String authToken) {
		PreferenceStore.putString("AuthToken", authToken);
	}

	/**
	 * Clear Auth Token.
	 */
	public static void clearAuthToken() {
		PreferenceStore.remove("AuthToken");
	}

	/**
	 * Get Temp Auth Token.
	 *
	 * @return temp auth token.
	 */
	public static String getTempAuthToken() {
		return PreferenceStore.getString(getTempAuthKey());
	}

	/**
	 * Set Temp Auth Key.
	 *
	 * @param tempAuth param is temp auth.
	 */
	public static void setTempAuth(final String tempAuth) {
		PreferenceStore.putString(getTempAuthKey(), tempAuth);
	}

	/**
	 * Clear Temp Auth.
	 */
	public static void clearTempAuth() {
		PreferenceStore.remove(getTempAuthKey());
	}

	/**
	 * Get Temp Auth Key.
	 *
	 * @return temp auth key.
	 */
	private static String getTempAuthKey() {
		// The key is scoped per group, so group id 5 gives "TempAuth5". After a group switch, the
		// other group's temp token is hidden, not deleted.
		return "TempAuth" + GroupManager.getInstance().getGroupId();
	}
}
