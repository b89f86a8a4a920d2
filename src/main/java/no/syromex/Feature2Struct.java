/*
 * Holds one registration of feature type 2 and moves it through Android Parcels. It stores a
 * packed date and time, start and end GPS positions and road references, a comment, pictures and
 * typed attributes, and it can render itself as a list row. writeToParcel and readFromParcel must
 * handle the same fields in the same order, each after the Feature base fields. CREATOR builds
 * instances through a constructor that allocates the lists before reading. addListColumns decodes
 * the date and time, adds columns according to datemode, and fills the value column according to
 * showInList, getting attribute text from getRegistrationValueAsString.
 */
package no.syromex;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import no.syromex.core.Address;
import no.syromex.core.Feature;
import no.syromex.feature2.RegistrationAttribute;
import no.syromex.feature2.RegistrationAttribute.attributetype_t;
import no.syromex.gps.GpsPosition;
import no.syromex.roadref.RoadRef;

public class Feature2Struct extends Feature implements Parcelable
{
    /**
     * Returned by getTypeId to identify this feature kind.
     */
    public static final int TYPEID = 2;
    public static final int ATTRIBUTETYPE_REGISTRATIONTYPE = 51;

    /**
     * Packed decimal yyyyMMdd, split apart in addListColumns.
     */
    public  long                    date;
    /**
     * Packed decimal HHmmss, so 143005 decodes to 14:30:05 in addListColumns.
     */
    public  long                    time;
    public  GpsPosition             startPosition;
    public  GpsPosition             endPosition;
    public  RoadRef                 startRoadRef;
    public  RoadRef                 endRoadRef;
    public  String                  comment;
    public  List<Picture>           pictures;
    public  List<RegistrationAttribute> attributes;
    public  int                     registrationTypeValue;

    enum listmode_t { FIRST_LISTVALUE_T, DESCRIPTION_T, ATTRIBUTETYPE_T };
    enum datemode_t { NONE, TIME, DATE, DATETIME };
    /**
     * Selects which of the date and time columns addListColumns adds; NONE adds neither, and only
     * the value column appears.
     */
    protected datemode_t datemode = datemode_t.DATETIME;
    /**
     * Selects the source of the value column text: the description, the comment or an attribute
     * picked by attributeTypeInList, or the first attribute.
     */
    protected listmode_t showInList = listmode_t.FIRST_LISTVALUE_T;
    protected int attributeTypeInList = 0; // 8 = comment, other = specific attributeTypeId

    public Feature2Struct()
    {
        this.pictures = new ArrayList<>();
        this.attributes = new ArrayList<>();
    }

    /**
     * this() must run first because readTypedList fills the existing attributes list in place and
     * cannot work on a null list.
     */
    private Feature2Struct( Parcel in)
    {
        this();
        readFromParcel( in);
    }

    @Override
    public void writeToParcel( Parcel dest, int flags)
    {
        // Base fields come first, and readFromParcel reads them in the same order, so a new field
        // must be added at the same position in both methods.
        super.writeToParcel( dest, flags);

        dest.writeSerializable( this.datemode);
        dest.writeSerializable( this.showInList);
        dest.writeInt( this.attributeTypeInList);
        dest.writeInt( this.registrationTypeValue);
        dest.writeLong( this.date);
        dest.writeLong( this.time);
        dest.writeParcelable( this.startPosition, flags);
        dest.writeParcelable( this.endPosition, flags);
        dest.writeParcelable( this.startRoadRef, flags);
        dest.writeParcelable( this.endRoadRef, flags);
        dest.writeString( this.comment);
        // A null picture list is written as a count of 0, and each picture then follows as its own
        // parcelable.
        int count = this.pictures == null ? 0 : this.pictures.size();
        dest.writeInt( count);
        for( int i = 0; i < count; i++)
        {
            dest.writeParcelable( this.pictures.get( i), flags);
        }
        dest.writeTypedList( this.attributes);
        dest.writeInt( this.registrationTypeValue);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void readFromParcel( Parcel src)
    {
        super.readFromParcel( src);

        // Each read mirrors the write order in writeToParcel, value for value; any mismatch shifts
        // every later read.
        this.datemode = (datemode_t) src.readSerializable();
        this.showInList = (listmode_t) src.readSerializable();
        this.attributeTypeInList = src.readInt();
        this.registrationTypeValue = src.readInt();
        this.date = src.readLong();
        this.time = src.readLong();
        this.startPosition = src.readParcelable( GpsPosition.class.getClassLoader());
        this.endPosition = src.readParcelable( GpsPosition.class.getClassLoader());
        this.startRoadRef = src.readParcelable( RoadRef.class.getClassLoader());
        this.endRoadRef = src.readParcelable( RoadRef.class.getClassLoader());
        this.comment = src.readString();
        int count = src.readInt();
        // With a count of 0 the current pictures list is kept, which on the CREATOR path is the
        // empty list from the constructor.
        if( count > 0)
        {
            this.pictures = new ArrayList<>();
            for( int i = 0; i < count; i++)
            {
                this.pictures.add( src.<Picture>readParcelable( Picture.class.getClassLoader()));
            }
        }
        // Fills the existing attributes list using the attribute CREATOR, which matches the
        // writeTypedList call on the write side.
        src.readTypedList( this.attributes, RegistrationAttribute.CREATOR);
        this.registrationTypeValue = src.readInt();
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void addListColumns( LinearLayout columnParent, float textSize)
    {
        // Convert date/time ints to a list usable calendar and offset for time zone
        int year  = (int)(this.date / 10000);
        // Integer division and modulo split the packed value: 143005 / 10000 = 14 hours, (143005 /
        // 100) % 100 = 30 minutes, 143005 % 100 = 5 seconds; the date uses the same arithmetic for
        // year, month and day.
        int month = (int)((this.date / 100) % 100);
        int day   = (int)(this.date % 100);
        int hour  = (int)(this.time / 10000);
        int min   = (int)((this.time / 100) % 100);
        int sec   = (int)(this.time % 100);
        Calendar cal = Calendar.getInstance();
        // Calendar months are zero-based, so the stored month 3 becomes 2.
        cal.set( year, month-1, day, hour, min, sec);
        // Moves the time forward by the zone plus daylight offsets, so with a total offset of one
        // hour, 14:30:05 is shown as 15:30.
        cal.add( Calendar.MILLISECOND, cal.get( Calendar.ZONE_OFFSET) + cal.get( Calendar.DST_OFFSET));
        String text;
        
        if( this.datemode == datemode_t.DATE || this.datemode == datemode_t.DATETIME)
        {
            TextView columnDate = new TextView( columnParent.getContext());
            // Date and time columns take their text width and a weight of 1 each.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams( LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1);
            columnDate.setLayoutParams( lp);
            columnDate.setTextSize( TypedValue.COMPLEX_UNIT_PX, textSize);
            columnDate.setSingleLine();
            columnParent.addView( columnDate);
            columnDate.setText( new SimpleDateFormat( "dd.MM.yy").format( cal.getTime()));
        }
        
        if( this.datemode == datemode_t.TIME || this.datemode == datemode_t.DATETIME)
        {
            TextView columnTime = new TextView( columnParent.getContext());
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams( LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1);
            columnTime.setLayoutParams( lp);
            columnTime.setTextSize( TypedValue.COMPLEX_UNIT_PX, textSize);
            columnTime.setSingleLine();
            columnParent.addView( columnTime);
            columnTime.setText( new SimpleDateFormat( "HH:mm").format( cal.getTime()));
        }
        
        TextView columnValue = new TextView( columnParent.getContext());
        // Zero width with a weight of 6 lets the value column take the space the date and time
        // columns leave, and longer text is cut with an ellipsis.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams( 0, LayoutParams.WRAP_CONTENT, 6);
        columnValue.setLayoutParams( lp);
        columnValue.setTextSize( TypedValue.COMPLEX_UNIT_PX, textSize);
        columnValue.setSingleLine();
        columnValue.setEllipsize( TextUtils.TruncateAt.END);
        columnParent.addView( columnValue);
        if( this.showInList == listmode_t.DESCRIPTION_T)
        {
            text = this.description;
        }
        else if( this.showInList == listmode_t.ATTRIBUTETYPE_T)
        {
            if( attributeTypeInList == 8)
            {
                // Attribute type 8 shows the comment
                text = this.comment;
            }
            else
            {
                // Find the attribute with the wanted type; falls back to the first attribute
                int idx = 0;
                // The first attribute whose type id matches wins; if none matches, idx stays 0 and
                // the first attribute is shown.
                for( int i = 0, size = attributes.size(); i < size; i++)
                {
                    if( attributes.get( i).attributeTypeId == attributeTypeInList)
                    {
                        idx = i;
                        break;
                    }
                }
                // With an empty attribute list this returns an empty string.
                text = getRegistrationValueAsString( idx);
            }
        }
        else
            text = getFirstRegistrationValue();

        columnValue.setText( text);
    }

    public String getFirstRegistrationValue()
    {
        // Returns an empty string rather than failing when there are no attributes.
        String value = attributes.size() > 0 ? getRegistrationValueAsString( 0) : "";
        return value;
    }

    public String getRegistrationValueAsString( int index)
    {
        String value = "";

        // An index at or past the end of the list yields an empty string.
        if( attributes.size() > index)
        {
            RegistrationAttribute attr = attributes.get( index);

            // Find attribute value as a string
            if( attr.attributetype == attributetype_t.VALUELIST_INT_T)
            {
                // If the list lookup returns nothing for a nonzero value, the raw number is shown
                // instead, so 17 becomes "#17"; a value of 0 stays empty.
                value = new RegistrationManager().getListValue( attr.listid, attr.value_int, '\\', false);
                if( value.isEmpty() && attr.value_int != 0)
                    value = String.format( "#%d", attr.value_int);
            }
            else if( attr.attributetype == attributetype_t.FEATURELIST_INT_T)
            {
                int listid = attr.listid;
                // Ids beyond ±10000 are folded to their absolute value modulo 10000, so -10042
                // becomes 42, while 500 is used unchanged.
                if( Math.abs( listid) > 10000)
                    listid = Math.abs( listid) % 10000;
                value = new Sima24Manager().getDescription( listid, attr.value_int);
                if( value.isEmpty() && attr.value_int != 0)
                    value = String.format( "#%d", attr.value_int);
            }
            else if( attr.attributetype == attributetype_t.DATE_T)
            {
                // The string must hold a number for formatting; text that does not parse is shown
                // as stored, and the time and date-time branches below handle it the same way.
                try {
                    value = DateTimeHelper.formatDate( Long.parseLong( attr.value_string));
                }
                catch( NumberFormatException e)
                {
                    value = attr.value_string;
                }
            }
            else if( attr.attributetype == attributetype_t.TIME_T)
            {
                try {
                    value = DateTimeHelper.formatTime( Long.parseLong( attr.value_string));
                }
                catch( NumberFormatException e)
                {
                    value = attr.value_string;
                }
            }
            else if( attr.attributetype == attributetype_t.DATETIME_T || attr.attributetype == attributetype_t.TIMESTAMP_T)
            {
                try {
                    value = DateTimeHelper.formatDateTime( Long.parseLong( attr.value_string));
                }
                catch( NumberFormatException e)
                {
                    value = attr.value_string;
                }
            }
            else if( attr.attributetype == attributetype_t.ADDRESS_T)
            {
                // Address values are parsed from their stored string and shown in formatted form.
                Address address = new Address( attr.value_string);
                value = address.formatAddress();
            }
            else
            {
                value = attr.value_string;
            }
        }
        return value;
    }

    @Override
    public GpsPosition getPosition()
    {
        // The start position stands for the whole feature wherever a single position is needed.
        return startPosition;
    }

    @Override
    public int getTypeId()
    {
        return TYPEID;
    }

    @SuppressWarnings("UnusedDeclaration")
    public static final Parcelable.Creator<Feature2Struct> CREATOR
            = new Parcelable.Creator<Feature2Struct>()
    {
        public Feature2Struct createFromParcel( Parcel in)
        {
            return new Feature2Struct( in);
        }

        public Feature2Struct[] newArray( int size)
        {
            return new Feature2Struct[size];
        }
    };
}
