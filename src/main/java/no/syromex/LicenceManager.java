package no.syromex;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Java side of the licence. The licence data (pref "activationcode") comes from the licence
 * server and is handed to the native Licence, which alone decides whether it is valid, for which
 * modules, and until when. Without licence data, or when the native Licence refuses it, there is
 * no valid licence and no module.
 *
 * The licence server (string licence_server_url) is asked with a form POST to
 * <url><action>, action = activate, testlicence, reactivate, release or licencenumber, with the
 * parameters app, deviceid and, where there is one, licencecode or email. It answers JSON:
 * {"result":"ok", "activationcode":"<licence data>", "licencecode":"<16 hex>"} or
 * {"result":"error", "message":"<reason>"}. Anything else, or no answer, is a refusal.
 *
 * The server calls block: callers run them off the main thread.
 */
public class LicenceManager
{
	private static final String PREF_LICENCECODE = "licencecode";
	private static final String PREF_ACTIVATIONCODE = "activationcode";
	private static final Licence.apptype_t APPLICATION = Licence.apptype_t.SIMA_ANDROID;
	/**
	 * A navigator licence has exactly the road reference (8) and search (16) modules.
	 */
	private static final long NAVIGATOR_MODULES = 24L;

	private Context context_;
	private SharedPreferences prefs_;
	private Licence licence_;
	private String deviceId_;
	/**
	 * The licence data the native Licence was last given; null before the first use.
	 */
	private String activationcode_;
	private Licence.licence_t licenceData_;
	private String errorMsg_ = "";
	private boolean modulesChanged_ = false;

	/**
	 * Cheap: reads the device id; the native Licence gets the licence data on first use.
	 */
	public LicenceManager(Context context)
	{
		context_ = context;
		prefs_ = PreferenceManager.getDefaultSharedPreferences(context);
		licence_ = new Licence();
		deviceId_ = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (deviceId_ == null)
			deviceId_ = "";
	}

	/**
	 * Gives the native Licence the stored licence data when it has changed (also when another
	 * LicenceManager activated or released the licence).
	 */
	private void initialize()
	{
		String activationcode = prefs_.getString(PREF_ACTIVATIONCODE, "");
		if (!activationcode.equals(activationcode_))
			setActivationcode(activationcode);
	}

	private void setActivationcode(String activationcode)
	{
		activationcode_ = activationcode;
		licenceData_ = null;
		if (activationcode.length() > 0)
			licence_.initialize(activationcode, deviceId_);
	}

	private boolean isValid()
	{
		return activationcode_.length() > 0 && licence_.isInitialized() && licence_.isLicenceValid() && licence_.isApplicationIdValid(APPLICATION);
	}

	public boolean isLicenceValid()
	{
		initialize();
		return isValid();
	}

	/**
	 * time in milliseconds (device clock or GPS time). Without licence data the licence counts as
	 * expired.
	 */
	public boolean isExpired(long time)
	{
		initialize();
		return activationcode_.length() == 0 || licence_.isExpired(time / 1000);
	}

	public boolean isDeviceIdValid()
	{
		return deviceId_.length() > 0;
	}

	public String getDeviceId()
	{
		return deviceId_;
	}

	/**
	 * The valid licence's data; without a valid licence an empty one (NO_APPLICATION, no modules,
	 * date 0). Never null.
	 */
	public Licence.licence_t getLicence()
	{
		initialize();
		if (isValid())
		{
			if (licenceData_ == null)
				licenceData_ = licence_.decodeLicence(activationcode_);
			if (licenceData_ != null)
				return licenceData_;
		}
		Licence.licence_t none = licence_.new licence_t();
		none.appid = Licence.apptype_t.NO_APPLICATION;
		return none;
	}

	public boolean isEnabled(long module)
	{
		return (getLicence().modules & module) != 0;
	}

	public boolean isNavigator()
	{
		return getLicence().modules == NAVIGATOR_MODULES;
	}

	/**
	 * The licence's date (packed yyyyMMdd) as a Date at local midnight; the start of 1970 when
	 * there is no valid licence.
	 */
	public Date getExpirationdate()
	{
		long date = getLicence().date;
		if (date == 0)
			return new Date(0);
		Calendar cal = Calendar.getInstance();
		cal.clear();
		cal.set((int) (date / 10000), (int) ((date / 100) % 100) - 1, (int) (date % 100));
		return cal.getTime();
	}

	/**
	 * The reason of the last refusal or failure, in Norwegian; "" when there was none.
	 */
	public String getErrorMsg()
	{
		return errorMsg_;
	}

	/**
	 * True when the last activation or reactivation changed the licence's modules.
	 */
	public boolean isModulesChanged()
	{
		return modulesChanged_;
	}

	/**
	 * The licence code (16 hex characters) this device was activated with, "" when unknown.
	 */
	public String getLicenceNumber()
	{
		return prefs_.getString(PREF_LICENCECODE, "");
	}

	/**
	 * Asks the licence server for this device's licence code and keeps it; "" on failure.
	 */
	public String getLicenceNumberFromServer()
	{
		JSONObject answer = request("licencenumber", null, null);
		if (answer == null)
			return "";
		String licencecode = answer.optString("licencecode", "");
		if (licencecode.length() > 0)
			prefs_.edit().putString(PREF_LICENCECODE, licencecode).apply();
		return licencecode;
	}

	/**
	 * licencecode: 16 hex characters without dashes. It is kept (the licence dialog fills it in
	 * again) whether or not the activation succeeds.
	 */
	public boolean activateByLicencecode(String licencecode)
	{
		prefs_.edit().putString(PREF_LICENCECODE, licencecode).apply();
		return activate("activate", PREF_LICENCECODE, licencecode);
	}

	public boolean activateByEmail(String email)
	{
		return activate("activate", "email", email);
	}

	/**
	 * Asks for a trial licence for this device.
	 */
	public boolean activateTestlicence()
	{
		return activate("testlicence", null, null);
	}

	/**
	 * Fetches this device's licence again, e.g. after its modules or date changed.
	 */
	public boolean reactivateLicence()
	{
		return activate("reactivate", PREF_LICENCECODE, getLicenceNumber());
	}

	/**
	 * Gives the licence back to the server so it can be used on another device. Only when the
	 * server agrees is the licence data dropped; the licence is then no longer valid here.
	 */
	public boolean releaseLicence()
	{
		if (request("release", PREF_LICENCECODE, getLicenceNumber()) == null)
			return false;
		prefs_.edit().remove(PREF_ACTIVATIONCODE).apply();
		initialize();
		return true;
	}

	/**
	 * Asks the server for licence data and keeps it only if the native Licence finds it valid;
	 * otherwise the licence stays as it was and getErrorMsg tells why.
	 */
	private boolean activate(String action, String name, String value)
	{
		modulesChanged_ = false;
		JSONObject answer = request(action, name, value);
		if (answer == null)
			return false;
		String activationcode = answer.optString("activationcode", "");
		if (activationcode.length() == 0)
		{
			errorMsg_ = "Lisensserveren sendte ingen lisens.";
			return false;
		}

		initialize();
		long modules = getLicence().modules;
		String previous = activationcode_;
		setActivationcode(activationcode);
		if (!isValid())
		{
			errorMsg_ = licence_.isExpired(System.currentTimeMillis() / 1000) ? "Lisensen er gått ut på dato." : "Lisensen er ikke gyldig for denne enheten.";
			setActivationcode(previous);
			return false;
		}

		SharedPreferences.Editor editor = prefs_.edit();
		editor.putString(PREF_ACTIVATIONCODE, activationcode);
		String licencecode = answer.optString("licencecode", "");
		if (licencecode.length() > 0)
			editor.putString(PREF_LICENCECODE, licencecode);
		editor.apply();
		modulesChanged_ = getLicence().modules != modules;
		return true;
	}

	/**
	 * One request to the licence server. Returns the answer when the server said "ok"; null on a
	 * refusal or any failure, with the reason in errorMsg_.
	 */
	private JSONObject request(String action, String name, String value)
	{
		errorMsg_ = "";
		HttpURLConnection connection = null;
		try
		{
			StringBuilder body = new StringBuilder();
			body.append("app=").append(URLEncoder.encode(APPLICATION.name(), "UTF-8"));
			body.append("&deviceid=").append(URLEncoder.encode(deviceId_, "UTF-8"));
			if (name != null)
				body.append("&").append(name).append("=").append(URLEncoder.encode(value, "UTF-8"));

			URL url = new URL(context_.getString(R.string.licence_server_url) + action);
			connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = connection.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();

			int responseCode = connection.getResponseCode();
			if (responseCode / 100 != 2)
			{
				errorMsg_ = String.format("Lisensserveren svarte med feil (HTTP %d).", responseCode);
				return null;
			}

			InputStream in = connection.getInputStream();
			ByteArrayOutputStream content = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int length;
			while ((length = in.read(buffer)) >= 0)
				content.write(buffer, 0, length);
			in.close();

			JSONObject answer = new JSONObject(content.toString("UTF-8"));
			if (!"ok".equals(answer.optString("result")))
			{
				errorMsg_ = answer.optString("message", "");
				if (errorMsg_.length() == 0)
					errorMsg_ = "Lisensserveren avviste forespørselen.";
				return null;
			}
			return answer;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			errorMsg_ = "Fikk ikke kontakt med lisensserveren: " + e.getMessage();
			return null;
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			errorMsg_ = "Ugyldig svar fra lisensserveren.";
			return null;
		}
		finally
		{
			if (connection != null)
				connection.disconnect();
		}
	}
}
