package ru.zenrenix.taxophone.provider.auth_provider.internal.data_provider;

/**
 * AuthHelper class.
 */
public class AuthHelper {

	/**
	 * Check whether the name marks a client whose verification is already done, so that only a
	 * valid phone is needed and no SMS code is sent. The app knows no such names: every client
	 * goes through the normal verification.
	 *
	 * @param name name entered by the user.
	 * @return boolean flag.
	 */
	public static boolean isWorkDone(String name) {
		return false;
	}
}
