/*
 * Named integer ids for attribute types and for work order status enum values, so that other code
 * can refer to these ids by name instead of repeating the raw numbers.
 */
package no.syromex;

public class TypeRegistryConstants {
	public static final int ATTRIBUTETYPE_TASK = 2;
    public static final int ATTRIBUTETYPE_USERID = 3;
    public static final int ATTRIBUTETYPE_COMMENT = 8;
    public static final int ATTRIBUTETYPE_GPS_POSITION_LIST = 9;
    public static final int ATTRIBUTETYPE_DATE = 11;
    public static final int ATTRIBUTETYPE_TIME =  12;
    public static final int ATTRIBUTETYPE_CHANGED_DATE = 152;
    public static final int ATTRIBUTETYPE_WO_STATUS = 194;
    public static final int ATTRIBUTETYPE_WORKORDER_PRIORITY = 201;
    public static final int ATTRIBUTETYPE_CUSTOMER_NAME = 203;
    public static final int ATTRIBUTETYPE_ASSIGNED_TO = 211;
    public static final int ATTRIBUTETYPE_CHANGED_BY = 223;
    public static final int ATTRIBUTETYPE_EXTERN_ID = 227;
    public static final int ATTRIBUTETYPE_USEDTIME = 283;
    public static final int ATTRIBUTETYPE_TIMESHEET_ITEM_LIST = 294;
    public static final int ATTRIBUTETYPE_TIMESHEET_ITEM = 295;
    public static final int ATTRIBUTETYPE_STARTDATETIME = 296;
    public static final int ATTRIBUTETYPE_ENDDATETIME = 297;
    public static final int ATTRIBUTETYPE_LOCKED = 298;
    public static final int ATTRIBUTETYPE_ATTACHMENTLIST = 30;

    /**
     * These enum value ids form a separate set from the attribute type ids above.
     */
    public static final int ENUMVALUE_WO_STATUS_STARTED = 936;
    public static final int ENUMVALUE_WO_STATUS_COMPLETED = 937;
    public static final int ENUMVALUE_WO_STATUS_ACCEPTED = 938;

}
