/*
 * Java side of a native licence library; the static block loads sima24api, which implements every
 * native method here.
 */
package no.syromex;

public class Licence {
	static {
		// Runs once, on first use of the class, and throws UnsatisfiedLinkError if the library
		// cannot be loaded.
		System.loadLibrary("sima24api");
	}

	public class licence_t {
		public apptype_t appid;
		public long date;
		public long modules;
	}

	public enum apptype_t {
		NO_APPLICATION,
		SIMA_VEG_MOBILE,
		SIMA_MOBILE,
		SIMA_TS_MOBILE,
		SIMA_NAVIGATOR_TT,
		SIMA_PORTAL,
		SIMA_ANDROID;
	}

	public native void initialize(String data, String id);
	public native boolean isInitialized();
	public native boolean isLicenceValid();
	public native String generateLicence(String id, int days, apptype_t appType, int modules);
	public native licence_t decodeLicence(String data);
	public native boolean isApplicationIdValid(apptype_t appType);
	public native boolean isExpired(long offsetSeconds);
}
