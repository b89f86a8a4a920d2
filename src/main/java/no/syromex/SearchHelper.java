/*
 * Declares Java bindings whose bodies live in the native sima24api library. search and
 * findCoordinate each come in a form with no arguments and a form taking road type, numbers and
 * municipality directly.
 */
package no.syromex;

import no.syromex.gps.GpsPosition;
import no.syromex.roadref.RoadRef;
import no.syromex.roadref.roadtype_t;

public class SearchHelper
{
    /**
     * The library must be loaded before any native call, or the call fails with
     * UnsatisfiedLinkError.
     */
    static
    {
        System.loadLibrary("sima24api");
    }

    public native boolean clear();
    public native int getMeter();
    public native long getMunicipalityNo();
    public native String getSearchString();
    public native RoadRef[] search();
    public native RoadRef[] search(roadtype_t roadtype, int roadno, int mainsection, int meter, long municipalityno);
    public native void setMainSection(int mainsection);
    public native void setMeter(int meter);
    public native void setMunicipalityNo(long municipalityno);
    public native void setRoadNo(int roadno);
    public native void setRoadType(roadtype_t roadtype);
    public native GpsPosition findCoordinate(roadtype_t roadtype, int roadno, int mainsection, int meter, long municipalityno);
    public native GpsPosition findCoordinate();
}
