/*
 * Converts a timesheet and its time items between three forms: an Android Parcel, the server's
 * JSON, and back. In the JSON, most fields are attribute objects keyed by a numeric typeid.
 * fromJSONArray accepts either one object or an array and passes each object to fromJSON, which
 * walks the attributes and fills the public fields. toJson writes the same fields back as
 * typeid/value pairs. Parcel writing and reading share the static saveDate/makeDate pair, which
 * Item also uses, and both directions must keep the same field order.
 */
package no.syromex.timesheet;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import no.syromex.core.Feature;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Extends Feature, whose id, startdate, enddate and description fields are filled and written here
 * alongside the timesheet's own fields.
 */
public class Timesheet extends Feature implements Parcelable {

    public static final int TYPEID = 23;

    public String changedBy;
    public Date changedDate;
    public Date date;
    public String comment;
    public Date starttime;
    public Date endtime;
    /**
     * Comes from typeid 298 in JSON and travels through a parcel as the int 1 or 0.
     */
    public boolean isLocked;
    public int userId;
    /**
     * Null on a new object until fromJSON sees a typeid 294 attribute or readFromParcel runs;
     * toJson iterates it directly, so it must be set before serialising.
     */
    public ArrayList<Item> items;

    /**
     * One time entry, parsed from a typeid 295 wrapper nested inside the typeid 294 attribute.
     */
    public static class Item implements Parcelable {
        public int taskid;
        public String comment;
        public Date starttime;
        public Date endtime;
        public String externalId;
        /**
         * fromJSON reads this with getInt, so parsed values stay within the int range even though
         * the field is a long.
         */
        public long usedTime;

        public Item() {

        }

        private Item(Parcel in) {
            readFromParcel(in);
        }

        /**
         * Field order here must match readFromParcel exactly; dates travel as epoch milliseconds,
         * with 0 meaning null.
         */
        public void writeToParcel(Parcel out, int flags) {
            out.writeInt(taskid);
            out.writeLong(saveDate(starttime));
            out.writeLong(saveDate(endtime));
            out.writeString(comment);
            out.writeString(externalId);
            out.writeLong(usedTime);
        }

        public void readFromParcel(Parcel in) {
            taskid = in.readInt();
            starttime = makeDate(in.readLong());
            endtime = makeDate(in.readLong());
            comment = in.readString();
            externalId = in.readString();
            usedTime = in.readLong();
        }

        public int describeContents() {
                return 0;
        }

        /**
         * Lets Parcel.readList in Timesheet.readFromParcel rebuild each Item that writeList
         * stored.
         */
        public static final Creator<Item> CREATOR = new Creator<Item>() {
                public Item createFromParcel(Parcel in) {
                        return new Item(in);
                }
                public Item[] newArray(int size) {
                        return new Item[size];
                }
        };

        /**
         * Builds an array of flat item objects that use field names as keys, unlike the typeid
         * attributes written by Timesheet.toJson. A null date, comment or external id drops that
         * key, because JSONObject.put with a null value removes the mapping. A JSONException ends
         * the loop, and the items serialised so far are still returned.
         */
        public static String toJson(Item[] items) {
            JSONArray array = new JSONArray();
            try {
                for (Item i : items) {
                    JSONObject o = new JSONObject();
                    o.put("taskid", i.taskid);
                    // This pattern gives second precision and a numeric offset such as +0100 in
                    // the default time zone, so milliseconds are lost.
                    o.put("starttime", i.starttime == null ? null : new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").format(i.starttime));
                    o.put("endtime", i.endtime == null ? null : new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").format(i.endtime));
                    o.put("comment", i.comment);
                    o.put("externalId", i.externalId);
                    o.put("usedTime", i.usedTime);
                    array.put(o);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
            return array.toString();
        }
    }

    public int getTypeId() {
        return TYPEID;
    }

    /**
     * Treats 0 as null, mirroring saveDate; a Date at exactly epoch 0 therefore comes back from a
     * parcel as null.
     */
    protected static Date makeDate(long date) {
        return date != 0 ? new Date(date) : null;
    }

    /**
     * Writes 0 for a null Date so that makeDate can restore it as null.
     */
    protected static long saveDate(Date date) {
        return date != null ? date.getTime() : 0;
    }

    /** save object in parcel */
    @Override
    public void writeToParcel(Parcel out, int flags) {
            // The superclass's data goes first, and readFromParcel also reads it first, so the two
            // sides stay aligned.
            super.writeToParcel(out, flags);
            out.writeInt(userId);
            out.writeLong(saveDate(date));
            out.writeLong(saveDate(starttime));
            out.writeLong(saveDate(endtime));
            out.writeString(comment);
            out.writeInt(isLocked ? 1 : 0);
            out.writeLong(saveDate(changedDate));
            out.writeString(changedBy);
            out.writeList(items);
    }

    /** recreate object from parcel */
    @Override
    public void readFromParcel(Parcel in) {
        super.readFromParcel(in);

        userId = in.readInt();
        date = makeDate(in.readLong());
        starttime = makeDate(in.readLong());
        endtime = makeDate(in.readLong());
        comment = in.readString();
        isLocked = in.readInt() == 1;
        changedDate = makeDate(in.readLong());
        changedBy = in.readString();
        // A fresh list is created before readList fills it, so items is never null after a
        // timesheet is read from a parcel.
        items = new ArrayList<>();
        // Item's class loader lets readList find Item.CREATOR for each stored entry.
        in.readList(items, Item.class.getClassLoader());
    }

    /**
     * Used only by CREATOR; all state comes from the parcel.
     */
    private Timesheet(Parcel in) {
        readFromParcel(in);
    }

    public Timesheet() {

    }

    public static final Parcelable.Creator<Timesheet> CREATOR = new Parcelable.Creator<Timesheet>() {
        @Override
        public Timesheet createFromParcel(Parcel source) {
            return new Timesheet(source);
        }

        @Override
        public Timesheet[] newArray(int size) {
            return new Timesheet[size];
        }
    };

    /**
     * Returns null for an empty payload, or when the top-level JSON value is neither an object nor
     * an array. JSONTokener only reads the first value to decide the shape; the matching
     * constructor then parses the payload again. An array element that is not an object makes
     * getJSONObject throw.
     */
    public static Timesheet[] fromJSONArray(String payload) throws JSONException {
        if(payload.isEmpty())
            return null;

        Object json = new JSONTokener(payload).nextValue();
        if (json instanceof JSONObject)
            return new Timesheet[] { fromJSON(payload) };
        else if (json instanceof JSONArray) {
            JSONArray data = new JSONArray(payload);
            Timesheet[] result = new Timesheet[data.length()];
            for (int i = 0, size = data.length(); i < size; i++) {
                JSONObject object = data.getJSONObject(i);
                result[i] = fromJSON(object);
            }
            return result;
        } else return null;
    }

    public static Timesheet fromJSON(String payload) throws JSONException {
        return fromJSON(new JSONObject(payload));
    }

    /**
     * A missing id, startdate or enddate throws, while unknown attribute typeids are ignored.
     * Fields with no matching attribute keep their defaults; for example, items stays null when no
     * typeid 294 attribute is present.
     */
    public static Timesheet fromJSON(JSONObject json) throws JSONException {
        Timesheet wp = new Timesheet();
        wp.id = json.getInt("id");
        wp.startdate = json.getLong("startdate");
        wp.enddate = json.getLong("enddate");
        wp.description = json.optString("description");
        JSONArray attributes =  json.optJSONArray("attributes");
        if(attributes != null) {
            for (int i = 0; i < attributes.length(); ++i) {
                JSONObject attribute = attributes.getJSONObject(i);
                // Null-valued attributes are skipped before their typeid is read, so an attribute
                // with no value never changes a field.
                if(attribute.isNull("value"))
                    continue;
                // A missing typeid, name or type throws JSONException out of fromJSON, so one
                // malformed attribute rejects the whole timesheet.
                int typeId = attribute.getInt("typeid");
                // name and type are required fields of every attribute
                attribute.getString("name");
                attribute.getInt("type");
                switch (typeId) {
                    case 3:
                        wp.userId = attribute.getInt("value");
                        break;
                    case 8:
                        wp.comment = attribute.isNull("value") ? null : attribute.getString("value");
                        break;
                    case 11: //Date
                        try {
                            // Parses a date-only value with Locale.US in the default time zone. On
                            // a parse failure the trace is printed and date stays as it was, which
                            // is null on a fresh object.
                            wp.date = attribute.isNull("value") ? null : new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(attribute.getString("value"));
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        break;
                    case 152: //LastChangedDate
                        try {
                            // Parse failures are printed and leave changedDate unchanged, and
                            // parsing continues with the next attribute.
                            Date date = attribute.isNull("value") ? null : new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").parse(attribute.getString("value"));
                            wp.changedDate = date;
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        break;
                    case 223: //LastChangedBy
                        wp.changedBy = attribute.getString("value");
                        break;
                    case 294: //TimesheetItems
                        // The value must be an array; each element is a wrapper object whose own
                        // value is an array of item attributes.
                        JSONArray items = attribute.getJSONArray("value");
                        wp.items = new ArrayList<>(items.length());
                        for(int itemIndex = 0; itemIndex < items.length(); itemIndex++) {
                            JSONObject item = items.getJSONObject(itemIndex);
                            // Wrappers with a null value or a typeid other than 295 are skipped
                            // without adding an Item.
                            if(item.isNull("value"))
                                continue;
                            if(item.getInt("typeid") != 295) //tstk
                                continue;
                            Item jsonItem = new Item();
                            JSONArray itemAttributes = item.getJSONArray("value");
                            // Item attributes with unknown typeids are ignored, and absent ones
                            // leave the defaults: taskid 0, usedTime 0, and null for the times,
                            // comment and externalId.
                            for(int iaIndex = 0; iaIndex < itemAttributes.length(); iaIndex++) {
                                JSONObject itemAttribute = itemAttributes.getJSONObject(iaIndex);
                                if(itemAttribute.isNull("value"))
                                    continue;
                                int iaTypeId = itemAttribute.getInt("typeid");
                                switch(iaTypeId) {
                                    case 296: //Tidtreg.Tidspunkt
                                        try {
                                            jsonItem.starttime = itemAttribute.isNull("value") ? null : new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").parse(itemAttribute.getString("value"));
                                        } catch (ParseException e) {
                                            e.printStackTrace();
                                        }
                                        break;
                                    case 297: //Tidtreg.Tidspunkt til
                                        try {
                                            jsonItem.endtime = itemAttribute.isNull("value") ? null : new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").parse(itemAttribute.getString("value"));
                                        } catch (ParseException e) {
                                            e.printStackTrace();
                                        }
                                        break;
                                    case 8: //Kommentar
                                        jsonItem.comment = itemAttribute.isNull("value") ? null : itemAttribute.getString("value");
                                        break;
                                    case 283: //Brukt tid
                                        jsonItem.usedTime = itemAttribute.getInt("value");
                                        break;
                                    case 227: //Ekstern id
                                        jsonItem.externalId = itemAttribute.isNull("value")? null  : itemAttribute.getString("value");
                                        break;
                                    case 2: //Aktivitet
                                        jsonItem.taskid = itemAttribute.getInt("value");
                                        break;
                                    default:
                                        break;
                                }
                            }
                            // An item is added even when none of its attributes matched, giving an
                            // entry with all default fields.
                            wp.items.add(jsonItem);
                        }
                        break;
                    case 296: //Tidspunkt
                        try {
                            wp.starttime = attribute.isNull("value") ? null : new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").parse(attribute.getString("value"));
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        break;
                    case 297: //Tidspunkt til
                        try {
                            wp.endtime = attribute.isNull("value") ? null : new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").parse(attribute.getString("value"));
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        break;
                    case 298: //Er stoppet
                        // getBoolean accepts a JSON boolean or the strings "true"/"false"; any
                        // other value throws.
                        wp.isLocked = attribute.isNull("value") ? false : attribute.getBoolean("value");
                        break;
                    default:
                        break;
                }
            }
        }

        return wp;
    }

    /**
     * Writes the inverse of fromJSON: id, startdate, enddate and description become plain keys,
     * and the other fields become an attributes array of typeid/value objects. A null field loses
     * its value key because JSONObject.put with null removes the mapping.
     */
    public static String toJson(Timesheet timesheet) throws JSONException {
        JSONObject result = new JSONObject();
        result.put("id", timesheet.id);
        result.put("startdate", timesheet.startdate);
        result.put("enddate", timesheet.enddate);
        result.put("description", timesheet.description);
        JSONArray attributes = new JSONArray();

        JSONObject userId = new JSONObject();
        userId.put("typeid", 3);
        userId.put("value", timesheet.userId);
        attributes.put(userId);

        JSONObject comment = new JSONObject();
        comment.put("typeid", 8);
        comment.put("value", timesheet.comment);
        attributes.put(comment);

        JSONObject date = new JSONObject();
        date.put("typeid", 11);
        // Uses the same Locale.US date-only pattern that fromJSON parses for typeid 11.
        date.put("value", timesheet.date == null ? null : new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(timesheet.date));
        attributes.put(date);

        JSONObject starttime = new JSONObject();
        starttime.put("typeid", 296); //Tidspunkt
        starttime.put("value", timesheet.starttime == null ? null : new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").format(timesheet.starttime));
        attributes.put(starttime);

        JSONObject endtime = new JSONObject();
        endtime.put("typeid", 297); //Tidspunkt til
        endtime.put("value", timesheet.endtime == null ? null : new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").format(timesheet.endtime));
        attributes.put(endtime);

        JSONObject locked = new JSONObject();
        locked.put("typeid", 298); //Er stoppet
        // Written as a JSON boolean, which fromJSON reads back with getBoolean.
        locked.put("value", timesheet.isLocked);
        attributes.put(locked);

        JSONObject changedDate = new JSONObject();
        changedDate.put("typeid", 152); //LastChangedDate
        changedDate.put("value", timesheet.changedDate == null ? null : new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").format(timesheet.changedDate));
        attributes.put(changedDate);

        JSONObject changedBy = new JSONObject();
        changedBy.put("typeid", 223); //LastChangedBy
        changedBy.put("value", timesheet.changedBy);
        attributes.put(changedBy);

        JSONObject items = new JSONObject();
        items.put("typeid", 294); //TimesheetItems
        JSONArray itemsValue = new JSONArray();
        // Each Item becomes a typeid 295 wrapper whose value array always holds six attribute
        // objects.
        for(Item i : timesheet.items) {
            JSONObject item = new JSONObject();
            item.put("typeid", 295); //tstk

            JSONArray itemAttributes = new JSONArray();

            // The first object carries taskid under typeid 2; the variable is then reassigned for
            // the start time.
            JSONObject itemStartdate = new JSONObject();
            itemStartdate.put("typeid", 2); //Aktivitet
            itemStartdate.put("value", i.taskid);
            itemAttributes.put(itemStartdate);

            itemStartdate = new JSONObject();
            itemStartdate.put("typeid", 296); //Tidreg.Tidspunkt
            itemStartdate.put("value", i.starttime == null ? null : new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").format(i.starttime));
            itemAttributes.put(itemStartdate);

            JSONObject itemEnddate = new JSONObject();
            itemEnddate.put("typeid", 297); //Tidreg.Tidspunkt til
            itemEnddate.put("value", i.endtime == null ? null : new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").format(i.endtime));
            itemAttributes.put(itemEnddate);

            JSONObject itemUsedTime = new JSONObject();
            itemUsedTime.put("typeid", 283); //Brukt tid
            // Stored as a long, while fromJSON reads this typeid with getInt.
            itemUsedTime.put("value", i.usedTime);
            itemAttributes.put(itemUsedTime);

            JSONObject itemComment = new JSONObject();
            itemComment.put("typeid", 8); //Kommentar
            itemComment.put("value", i.comment);
            itemAttributes.put(itemComment);

            JSONObject itemExternalId = new JSONObject();
            itemExternalId.put("typeid", 227); //Ekstern id
            itemExternalId.put("value", i.externalId);
            itemAttributes.put(itemExternalId);

            item.put("value", itemAttributes);
            itemsValue.put(item);
        }
        items.put("value", itemsValue);
        attributes.put(items);

        // The attributes array has a fixed order, but fromJSON dispatches on typeid alone, so the
        // order does not matter when parsing.
        result.put("attributes", attributes);
        return result.toString();
    }

}
