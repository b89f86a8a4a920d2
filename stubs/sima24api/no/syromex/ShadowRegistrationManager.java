/*
 * Stand-in for the native methods of RegistrationManager in the maker's library sima24api (not
 * available): registration types, their attribute configurations and the value lists, from the
 * seed (Sima24Store). The list methods get a value list id (their parameter names say otherwise).
 */
package no.syromex;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import no.syromex.feature2.RegistrationAttribute;

@Implements(value = RegistrationManager.class, isInAndroidSdk = false)
public class ShadowRegistrationManager {

	@Implementation
	protected Registrationtype[] getRegistrationtypes() {
		JSONArray types = Sima24Store.seedArray("registrationtypes");
		Registrationtype[] result = new Registrationtype[types.length()];
		for (int i = 0; i < types.length(); i++)
			result[i] = registrationtype(types.optJSONObject(i));
		return result;
	}

	/** (featureTypeId, registrationTypeId, registrationTypeValue) → the type's name, "" when unknown. */
	@Implementation
	protected String getRegistrationTypeName(int registrationTypeId, int idOffset, int languageId) {
		JSONObject type = type(registrationTypeId, languageId);
		return type != null ? type.optString("name") : "";
	}

	@Implementation
	protected AttributeTypeConfiguration[] getFeatureTypeConfiguration(Registrationtype type) {
		List<AttributeTypeConfiguration> result = new ArrayList<>();
		JSONObject t = type(type.featureTypeId, type.registrationTypeValue);
		JSONArray attributes = t != null ? t.optJSONArray("attributes") : null;
		for (int i = 0; attributes != null && i < attributes.length(); i++) {
			JSONObject a = attributes.optJSONObject(i);
			AttributeTypeConfiguration c = new AttributeTypeConfiguration();
			c.attributeTypeId = a.optInt("attributeTypeId");
			c.listid = a.optInt("listid");
			c.legend = a.optString("legend");
			c.attributetype = RegistrationAttribute.attributetype_t.valueOf(a.optString("attributetype", "UNKNOWN_T"));
			result.add(c);
		}
		return result.toArray(new AttributeTypeConfiguration[result.size()]);
	}

	/** Depth of the list: 0 = no list, 1 = flat. */
	@Implementation
	protected int getLevelCount(int attributetypeid) {
		JSONArray values = values(attributetypeid);
		int depth = 0;
		for (int i = 0; i < values.length(); i++)
			depth = Math.max(depth, path(values, values.optJSONObject(i).optInt("id")).size());
		return depth;
	}

	@Implementation
	protected ListValue[] getChilds(int attributetypeid, int id) {
		return toArray(children(values(attributetypeid), id));
	}

	/**
	 * The path from the top down to the value, continued through first children down to a leaf;
	 * for 0 (or an unknown value) the first value of each level.
	 */
	@Implementation
	protected ListValue[] getBranch(int attributetypeid, int id) {
		JSONArray values = values(attributetypeid);
		List<JSONObject> branch = path(values, id);
		int last = branch.isEmpty() ? 0 : branch.get(branch.size() - 1).optInt("id");
		List<JSONObject> children = children(values, last);
		while (!children.isEmpty()) {
			branch.add(children.get(0));
			children = children(values, children.get(0).optInt("id"));
		}
		return toArray(branch);
	}

	/** Values with the same parent as the value; the top level for 0 or an unknown value. */
	@Implementation
	protected ListValue[] getSiblings(int attributetypeid, int id) {
		JSONArray values = values(attributetypeid);
		JSONObject value = find(values, id);
		return toArray(children(values, value != null ? value.optInt("parent") : 0));
	}

	/** The value's label, "" when unknown. */
	@Implementation
	protected String getListValue(int attributetypeid, int id) {
		JSONObject value = find(values(attributetypeid), id);
		return value != null ? value.optString("value") : "";
	}

	/**
	 * The labels from the top down to the value joined by the separator, "" when unknown. The
	 * seed's lists have no level labels, so includeLeafLabel changes nothing.
	 */
	@Implementation
	protected String getListValue(int attributetypeid, int id, char levelSeparator, boolean includeLeafLabel) {
		StringBuilder text = new StringBuilder();
		for (JSONObject value : path(values(attributetypeid), id)) {
			if (text.length() > 0)
				text.append(levelSeparator);
			text.append(value.optString("value"));
		}
		return text.toString();
	}

	// --- seed

	static Registrationtype registrationtype(JSONObject t) {
		int featureTypeId = t.optInt("featureTypeId");
		Registrationtype type = new Registrationtype(featureTypeId, featureTypeId == 2 ? 51 : 0, t.optInt("configuration"),
				t.optString("name"));
		type.filter = t.optString("filter");
		return type;
	}

	/** The seed's registration type of that feature type and value, or null. */
	static JSONObject type(int featureTypeId, int registrationTypeValue) {
		JSONArray types = Sima24Store.seedArray("registrationtypes");
		for (int i = 0; i < types.length(); i++) {
			JSONObject t = types.optJSONObject(i);
			if (t.optInt("featureTypeId") == featureTypeId && t.optInt("configuration") == registrationTypeValue)
				return t;
		}
		return null;
	}

	static JSONArray values(int listid) {
		JSONArray lists = Sima24Store.seedArray("valuelists");
		for (int i = 0; i < lists.length(); i++) {
			if (lists.optJSONObject(i).optInt("listid") == listid)
				return lists.optJSONObject(i).optJSONArray("values");
		}
		return new JSONArray();
	}

	private static JSONObject find(JSONArray values, int id) {
		for (int i = 0; i < values.length(); i++) {
			if (values.optJSONObject(i).optInt("id") == id)
				return values.optJSONObject(i);
		}
		return null;
	}

	private static List<JSONObject> children(JSONArray values, int parent) {
		List<JSONObject> result = new ArrayList<>();
		for (int i = 0; i < values.length(); i++) {
			if (values.optJSONObject(i).optInt("parent") == parent)
				result.add(values.optJSONObject(i));
		}
		return result;
	}

	/** From the top down to the value; empty when unknown. */
	private static List<JSONObject> path(JSONArray values, int id) {
		List<JSONObject> path = new ArrayList<>();
		JSONObject value = find(values, id);
		while (value != null) {
			path.add(0, value);
			value = value.optInt("parent") != 0 ? find(values, value.optInt("parent")) : null;
		}
		return path;
	}

	private static ListValue[] toArray(List<JSONObject> values) {
		ListValue[] result = new ListValue[values.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = new ListValue();
			result[i].id = values.get(i).optInt("id");
			result[i].value = values.get(i).optString("value");
		}
		return result;
	}
}
