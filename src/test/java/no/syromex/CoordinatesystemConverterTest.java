package no.syromex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import no.syromex.CoordinatesystemConverter.CoordinateStrings;
import no.syromex.CoordinatesystemConverter.coordinatesystems_t;

/**
 * Expected UTM values were computed separately with the USGS series for Transverse Mercator
 * (Snyder 1987, eq. 8-9 and 8-10) on WGS-84, k0 0.9996, false easting 500000; the converter uses
 * Krüger's series. Points lie within 5° of the zone's central meridian, where both agree to the
 * millimetre, and none is near half a metre.
 */
public class CoordinatesystemConverterTest {

	private final CoordinatesystemConverter converter_ = new CoordinatesystemConverter();

	private void assertPosition(String northSouth, String eastWest, coordinatesystems_t system, double latitude, double longitude) {
		CoordinateStrings strings = converter_.convertCoordinates(system, latitude, longitude);
		assertEquals(northSouth, strings.northSouth);
		assertEquals(eastWest, strings.eastWest);
	}

	@Test
	public void utmInTheChosenZone() {
		// Oslo
		assertPosition("N 6643119", "E 597980", coordinatesystems_t.UTM_32, 59.9139, 10.7522);
		assertPosition("N 6649444", "E 262560", coordinatesystems_t.UTM_33, 59.9139, 10.7522);
		// Bergen, west of the central meridian of zone 32
		assertPosition("N 6700830", "E 297477", coordinatesystems_t.UTM_32, 60.39299, 5.32415);
		// Trondheim
		assertPosition("N 7041816", "E 270340", coordinatesystems_t.UTM_33, 63.4305, 10.3951);
		// Kirkenes
		assertPosition("N 7738377", "E 617739", coordinatesystems_t.UTM_35, 69.7271, 30.0458);
		// On the equator at the central meridian: the false easting alone
		assertPosition("N 0", "E 500000", coordinatesystems_t.UTM_32, 0.0, 9.0);
	}

	@Test
	public void degreesWithHemispheres() {
		assertPosition("N 59° 54' 50.04\"", "E 10° 45' 07.92\"", coordinatesystems_t.WGS_84_SECONDS, 59.9139, 10.7522);
		assertPosition("S 22° 57' 06.84\"", "W 43° 12' 37.80\"", coordinatesystems_t.WGS_84_SECONDS, -22.9519, -43.2105);
		assertPosition("N 59° 54.834'", "E 10° 45.132'", coordinatesystems_t.WGS_84_MINUTES, 59.9139, 10.7522);
		assertPosition("S 33° 51.408'", "E 151° 12.918'", coordinatesystems_t.WGS_84_MINUTES, -33.8568, 151.2153);
		assertPosition("N 63.430500°", "W 43.210500°", coordinatesystems_t.WGS_84_DECIMAL, 63.4305, -43.2105);
		// Seconds that round up to a whole minute carry over
		assertPosition("N 60° 00' 00.00\"", "E 11° 00' 00.00\"", coordinatesystems_t.WGS_84_SECONDS, 59.9999999, 10.9999999);
	}

	@Test
	public void noPositionGivesNothing() {
		assertNull(converter_.convertCoordinates(coordinatesystems_t.UTM_33, 0.0, 0.0));
		assertNull(converter_.convertCoordinates(coordinatesystems_t.WGS_84_SECONDS, 0.0, 0.0));
	}
}
