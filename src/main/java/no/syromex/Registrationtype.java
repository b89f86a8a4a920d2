/*
 * Holds one registration type option. fromJSON builds it from a JSON object, and fromJSONArray
 * builds it from a string holding either one object or an array. The Parcelable methods carry it
 * between activities in intents and in saved state. toString returns the name, so adapters that
 * print their items show the name as the label.
 */
package no.syromex;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Registrationtype  implements Parcelable
{
    public int featureTypeId;
    public int registrationTypeId;
    public int registrationTypeValue;
    public String registrationTypeName;
    /**
     * Filled by fromJSON and by the parcel, but the four-argument constructor leaves it null.
     */
    public String filter;

    public Registrationtype()
    {
        ;
    }

    public Registrationtype(int featureTypeId, int registrationTypeId, int registrationTypeValue,
            String registrationTypeName)
    {
        this.featureTypeId = featureTypeId;
        this.registrationTypeId = registrationTypeId;
        this.registrationTypeValue = registrationTypeValue;
        this.registrationTypeName = registrationTypeName;
    }

    public String toString()
    {
        return registrationTypeName;
    }

    public int describeContents()
    {
        return 0;
    }

    /**
     * Fields are written in a fixed order that the private Parcel constructor reads back in the
     * same order; adding a field means changing both places.
     */
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeInt(featureTypeId);
        out.writeInt(registrationTypeId);
        out.writeInt(registrationTypeValue);
        out.writeString(registrationTypeName);
        out.writeString(filter);
    }

    private Registrationtype(Parcel in)
    {
        featureTypeId = in.readInt();
        registrationTypeId = in.readInt();
        registrationTypeValue = in.readInt();
        registrationTypeName = in.readString();
        filter = in.readString();
    }

    public static final Parcelable.Creator<Registrationtype> CREATOR = new Parcelable.Creator<Registrationtype>()
    {
        public Registrationtype createFromParcel(Parcel in)
        {
            return new Registrationtype(in);
        }

        public Registrationtype[] newArray(int size)
        {
            return new Registrationtype[size];
        }
    };

    /**
     * Returns null for an empty string and for JSON whose top level is neither an object nor an
     * array. A single object yields a one-element array, and an array element that is not an
     * object makes getJSONObject throw.
     */
    public static Registrationtype[] fromJSONArray(String data) throws JSONException
    {
        Registrationtype[] result = null;
        JSONArray jlist;
        JSONObject jobj;

        if (!data.isEmpty())
        {
            // nextValue is used only to find the top-level type; the chosen branch then parses the
            // whole text again.
            Object json = new JSONTokener(data).nextValue();
            if (json instanceof JSONObject)
            {
                result = new Registrationtype[1];
                jobj = new JSONObject(data);
                result[0] = fromJSON(jobj);
            }
            else
            {
                if (json instanceof JSONArray)
                {
                    jlist = new JSONArray(data);
                    result = new Registrationtype[jlist.length()];
                    for (int i = 0, size = jlist.length(); i < size; i++)
                    {
                        jobj = jlist.getJSONObject(i);
                        result[i] = Registrationtype.fromJSON(jobj);
                    }
                }
            }
        }

        return result;
    }

    public static Registrationtype fromJSON(String data) throws JSONException
    {
        JSONObject jobj = new JSONObject(data);
        return fromJSON(jobj);
    }

    public static Registrationtype fromJSON(JSONObject jobj) throws JSONException
    {
        Registrationtype obj = new Registrationtype();

        // The opt methods fill absent keys with 0 or an empty string instead of throwing, so a
        // sparse object still yields an instance.
        obj.featureTypeId = jobj.optInt("featureTypeId");
        obj.registrationTypeName = jobj.optString("name");
        obj.registrationTypeValue = jobj.optInt("configuration");
        // registrationTypeId never comes from JSON: featureTypeId 2 gives 51, and any other value
        // gives 0.
        obj.registrationTypeId = obj.featureTypeId == 2 ? 51 : 0;
        obj.filter = jobj.optString("filter");

        return obj;
    }
}
