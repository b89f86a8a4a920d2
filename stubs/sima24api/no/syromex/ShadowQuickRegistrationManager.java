/*
 * Stand-in for the native methods of QuickRegistrationManager in the maker's library sima24api
 * (not available): the seed's quick-registration buttons ("quickregistration": buttons with name,
 * configuration, picture, roadref, position and preset attribute values; notifyOnSuccess,
 * vibrationTime, beepOnSuccess). A button makes a registration of its configuration in the store.
 */
package no.syromex;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import no.syromex.feature2.RegistrationAttribute;

@Implements(value = QuickRegistrationManager.class, isInAndroidSdk = false)
public class ShadowQuickRegistrationManager {

	/** The button names; the index is the button id. Empty when the seed has none. */
	@Implementation
	protected String[] getButtonNames() {
		JSONArray buttons = buttons();
		String[] names = new String[buttons.length()];
		for (int i = 0; i < names.length; i++)
			names[i] = buttons.optJSONObject(i).optString("name");
		return names;
	}

	@Implementation
	protected boolean hasPicture(long buttonId) {
		return button(buttonId).optBoolean("picture");
	}

	@Implementation
	protected boolean hasRoadRef(long buttonId) {
		return button(buttonId).optBoolean("roadref");
	}

	@Implementation
	protected boolean hasPosition(long buttonId) {
		return button(buttonId).optBoolean("position");
	}

	/**
	 * A new registration of the button's configuration with its preset values, the position, road
	 * reference and picture given, and the project in the attribute that links to the project
	 * configuration (main/projectconfig).
	 */
	@Implementation
	protected boolean createRegistration(long buttonId, QuickRegistrationManager.ExtraValues extraValues) {
		if (buttonId < 0 || buttonId >= buttons().length())
			return false;
		JSONObject button = button(buttonId);
		Sima24Manager manager = new Sima24Manager();
		Registrationtype type = new Registrationtype(2, 51, button.optInt("configuration"), button.optString("name"));
		Feature2Struct f = manager.getFeature2(manager.createRegistration(type));
		JSONObject values = button.optJSONObject("values");
		int projectList = projectConfig() * 10000 + 2;
		for (RegistrationAttribute a : f.attributes) {
			String key = String.valueOf(a.attributeTypeId);
			if (values != null && values.has(key)) {
				if (a.attributetype == RegistrationAttribute.attributetype_t.VALUELIST_INT_T
						|| a.attributetype == RegistrationAttribute.attributetype_t.FEATURELIST_INT_T)
					a.value_int = values.optInt(key);
				else
					a.value_string = values.optString(key);
			}
			if (extraValues.projectid != 0 && a.attributetype == RegistrationAttribute.attributetype_t.FEATURELIST_INT_T
					&& a.listid == projectList)
				a.value_int = extraValues.projectid;
		}
		f.startPosition = extraValues.position;
		f.startRoadRef = extraValues.roadref;
		if (extraValues.picture != null)
			f.pictures.add(extraValues.picture);
		return manager.saveFeature2(f);
	}

	@Implementation
	protected boolean notifyOnSuccess() {
		return settings().optBoolean("notifyOnSuccess");
	}

	/** Milliseconds. */
	@Implementation
	protected long getVibrationTime() {
		return settings().optLong("vibrationTime");
	}

	@Implementation
	protected boolean beepOnSuccess() {
		return settings().optBoolean("beepOnSuccess");
	}

	private static JSONObject settings() {
		JSONObject settings = Sima24Store.seed().optJSONObject("quickregistration");
		return settings != null ? settings : new JSONObject();
	}

	private static JSONArray buttons() {
		JSONArray buttons = settings().optJSONArray("buttons");
		return buttons != null ? buttons : new JSONArray();
	}

	private static JSONObject button(long buttonId) {
		JSONObject button = buttons().optJSONObject((int) buttonId);
		return button != null ? button : new JSONObject();
	}

	/** main/projectconfig of the seed's configuration, 0 when absent. */
	private static int projectConfig() {
		JSONObject main = Sima24Store.configuration().optJSONObject("main");
		return main != null ? main.optInt("projectconfig") : 0;
	}
}
