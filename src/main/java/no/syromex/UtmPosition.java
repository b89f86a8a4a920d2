/*
 * Plain holder for a UTM coordinate: northing, easting and zone.
 */
package no.syromex;

public class UtmPosition {

    public double utmNorthing;
    public double utmEasting;
    public String utmZone;

}
