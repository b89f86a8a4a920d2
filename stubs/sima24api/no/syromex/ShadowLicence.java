/*
 * Stand-in for the native methods of Licence in the maker's library sima24api (not available):
 * the licence check stays in force and always refuses. It keeps nothing, makes no key and decodes
 * none.
 */
package no.syromex;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = Licence.class, isInAndroidSdk = false)
public class ShadowLicence {

	@Implementation
	protected void initialize(String data, String id) {
	}

	@Implementation
	protected boolean isInitialized() {
		return false;
	}

	@Implementation
	protected boolean isLicenceValid() {
		return false;
	}

	@Implementation
	protected String generateLicence(String id, int days, Licence.apptype_t appType, int modules) {
		return null;
	}

	@Implementation
	protected Licence.licence_t decodeLicence(String data) {
		return null;
	}

	@Implementation
	protected boolean isApplicationIdValid(Licence.apptype_t appType) {
		return false;
	}

	@Implementation
	protected boolean isExpired(long offsetSeconds) {
		return true;
	}
}
