/*
 * A Java side of the native registration API for registration types, attribute configuration and
 * hierarchical list values. It also fixes the attribute type ids: list values and list comments
 * each occupy two separate id ranges.
 */
package no.syromex;

public class RegistrationManager {
	static {
		System.loadLibrary("sima24api");
	}

	public static final int POSITION_ATTRIBUTETYPE = 1;
	public static final int DESCRIPTION_ATTRIBUTETYPE = 2;
	public static final int COMMENT_ATTRIBUTETYPE = 8;

	public static final int LISTVALUE1_ATTRIBUTETYPE = 25;
	/**
	 * Evaluates to LISTVALUE5 = 29, LISTVALUE6 = 228 and LISTVALUE25 = 247.
	 */
	public static final int LISTVALUE5_ATTRIBUTETYPE = LISTVALUE1_ATTRIBUTETYPE + 4;
	public static final int LISTVALUE6_ATTRIBUTETYPE = LISTVALUE5_ATTRIBUTETYPE + 199;
	public static final int LISTVALUE25_ATTRIBUTETYPE = LISTVALUE6_ATTRIBUTETYPE + 19;

	public static final int LISTCOMMENT1_ATTRIBUTETYPE = 45;
	/**
	 * Evaluates to LISTCOMMENT5 = 49, LISTCOMMENT6 = 248 and LISTCOMMENT25 = 267.
	 */
	public static final int LISTCOMMENT5_ATTRIBUTETYPE = LISTCOMMENT1_ATTRIBUTETYPE + 4;
	public static final int LISTCOMMENT6_ATTRIBUTETYPE = LISTCOMMENT5_ATTRIBUTETYPE + 199;
	public static final int LISTCOMMENT25_ATTRIBUTETYPE = LISTCOMMENT6_ATTRIBUTETYPE + 19;

	/**
	 * True for 25 to 29 or 228 to 247, inclusive. For example, 29 and 228 are true, while 30 and
	 * 227 are false.
	 */
	public boolean isListValueAttribute(int attributeType) {
		return (attributeType >= LISTVALUE1_ATTRIBUTETYPE && attributeType <= LISTVALUE5_ATTRIBUTETYPE)
				|| (attributeType >= LISTVALUE6_ATTRIBUTETYPE && attributeType <= LISTVALUE25_ATTRIBUTETYPE);
	}

	/**
	 * True for the list comment ranges, 45 to 49 or 248 to 267, inclusive. For example, 50 is
	 * false.
	 */
	public boolean isTextValueAttribute(int attributeType) {
		return (attributeType >= LISTCOMMENT1_ATTRIBUTETYPE && attributeType <= LISTCOMMENT5_ATTRIBUTETYPE)
				|| (attributeType >= LISTCOMMENT6_ATTRIBUTETYPE && attributeType <= LISTCOMMENT25_ATTRIBUTETYPE);
	}

	public native Registrationtype[] getRegistrationtypes();

	public native String getRegistrationTypeName(int registrationTypeId,
			int idOffset, int languageId);

	public native AttributeTypeConfiguration[] getFeatureTypeConfiguration(
			Registrationtype type);

	public native int getLevelCount(int attributetypeid);

	public native ListValue[] getChilds(int attributetypeid, int id);

	public native ListValue[] getBranch(int attributetypeid, int id);

	public native String getListValue(int attributetypeid, int id);

	public native String getListValue(int attributetypeid, int id,
			char levelSeparator, boolean includeLeafLabel);

	public native ListValue[] getSiblings(int attributetypeid, int id);
}
