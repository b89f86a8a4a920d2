/*
 * Stand-in for the native methods of ProjectManager in the maker's library sima24api (not
 * available): sign-in against the seed's users, the configuration fetched from the seed's, the
 * password encoding and a plain synchronisation that marks local changes sent; without a signed-in
 * user the server refuses it with RESULT_VALIDATION_FAILED (the app then asks for a new sign-in).
 * The project path is created as the library creates its project database there. State in
 * Sima24Store.
 */
package no.syromex;

import android.util.Base64;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = ProjectManager.class, isInAndroidSdk = false)
public class ShadowProjectManager {

	@Implementation
	protected void init(String path) {
		synchronized (Sima24Store.class) {
			Sima24Store.projectPath_ = path;
		}
		new File(path).mkdirs();
	}

	/**
	 * RESULT_OK for a seed user's name and password, else RESULT_ERROR; RESULT_NEW_USER_LOGIN when
	 * another user than the signed-in one comes while local changes are unsent.
	 */
	@Implementation
	protected int login(String url, String username, String password, ArrayList<ProjectManager.NameValuePair> fields) {
		JSONArray users = Sima24Store.seedArray("users");
		for (int i = 0; i < users.length(); i++) {
			JSONObject user = users.optJSONObject(i);
			if (user.optString("username").equals(username) && user.optString("password").equals(password)) {
				synchronized (Sima24Store.class) {
					if (Sima24Store.user_ != null && Sima24Store.user_.optInt("id") != user.optInt("id") && Sima24Store.isLocallyModified())
						return ProjectManager.RESULT_NEW_USER_LOGIN;
					Sima24Store.user_ = user;
				}
				return ProjectManager.RESULT_OK;
			}
		}
		return ProjectManager.RESULT_ERROR;
	}

	@Implementation
	protected boolean isLoggedIn() {
		synchronized (Sima24Store.class) {
			return Sima24Store.user_ != null;
		}
	}

	@Implementation
	protected int getUserId() {
		return Sima24Store.userId();
	}

	@Implementation
	protected String getUserName() {
		return Sima24Store.userName();
	}

	@Implementation
	protected String getUrl() {
		return Sima24Store.seed().optString("url");
	}

	@Implementation
	protected String getConfigurationValue(String section, String key, String defaultValue) {
		JSONObject values = Sima24Store.configuration().optJSONObject(section);
		return values != null && values.has(key) ? values.optString(key) : defaultValue;
	}

	@Implementation
	protected boolean checkConfigurationValue(String section, String key) {
		JSONObject values = Sima24Store.configuration().optJSONObject(section);
		return values != null && values.has(key);
	}

	/** The server's configuration (the seed's) replaces the local one; refused without a signed-in user. */
	@Implementation
	protected boolean getConfigurationFromServer() {
		synchronized (Sima24Store.class) {
			if (Sima24Store.user_ == null)
				return false;
			Sima24Store.configuration_ = null;
			Sima24Store.configuration();
		}
		return true;
	}

	/** Keyed and reversible: the text's bytes xor the key's, in Base64. */
	@Implementation
	protected String encryptString(String content, String key) {
		return Base64.encodeToString(xor(bytes(content), bytes(key)), Base64.NO_WRAP);
	}

	@Implementation
	protected String decryptString(String content, String key) {
		try {
			return new String(xor(Base64.decode(content, Base64.NO_WRAP), bytes(key)), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	private static byte[] bytes(String text) {
		try {
			return text.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	private static byte[] xor(byte[] data, byte[] key) {
		byte[] result = new byte[data.length];
		for (int i = 0; i < data.length; i++)
			result[i] = (byte) (data[i] ^ key[i % key.length]);
		return result;
	}

	@Implementation
	protected boolean isSyncronizeMode() {
		synchronized (Sima24Store.class) {
			return Sima24Store.syncronizeMode_;
		}
	}

	@Implementation
	protected void setSyncronizeMode() {
		synchronized (Sima24Store.class) {
			Sima24Store.syncronizeMode_ = true;
		}
	}

	@Implementation
	protected boolean isLocallyModified() {
		return Sima24Store.isLocallyModified();
	}

	/** The time of the last synchronisation as the app shows dates, "" before the first. */
	@Implementation
	protected String getSyncTime() {
		synchronized (Sima24Store.class) {
			return Sima24Store.syncTime_ != 0 ? DateTimeHelper.formatDateTime(Sima24Store.syncTime_) : "";
		}
	}

	@Implementation
	protected int syncronize(ArrayList<Integer> features) {
		return isLoggedIn() ? sent() : ProjectManager.RESULT_VALIDATION_FAILED;
	}

	@Implementation
	protected int sendToServer(ArrayList<Integer> features) {
		return isLoggedIn() ? sent() : ProjectManager.RESULT_VALIDATION_FAILED;
	}

	@Implementation
	protected boolean getDataFromServer() {
		return sent() == ProjectManager.RESULT_OK;
	}

	/** Local changes are marked sent and the sync time moves. */
	private static int sent() {
		synchronized (Sima24Store.class) {
			Sima24Store.markSent();
			Sima24Store.syncTime_ = Sima24Store.dateTime(Sima24Store.utc());
		}
		return ProjectManager.RESULT_OK;
	}

	/** Keeps the live position (trackpointId = packed date-time of the fix). */
	@Implementation
	protected boolean trackPosition(long trackpointId, double latitude, double longitude, int accuracy) {
		Sima24Store.addPosition(0, trackpointId, latitude, longitude, 0, 0);
		return true;
	}
}
