package no.syromex;

import java.util.Locale;

/**
 * Turns a WGS-84 position into the two display texts of the coordinate system chosen in Settings:
 * degrees with N/S and E/W, or UTM northing and easting in a fixed zone.
 */
public class CoordinatesystemConverter {

	/**
	 * The order is the order of the Settings list, and the name is what the "coordinatesystem"
	 * preference stores.
	 */
	public enum coordinatesystems_t {
		WGS_84_SECONDS,
		WGS_84_MINUTES,
		WGS_84_DECIMAL,
		UTM_32,
		UTM_33,
		UTM_35
	}

	/**
	 * UTM zone 33, the zone Norwegian road data is kept in.
	 */
	public static final coordinatesystems_t DEFAULT_COORDINATESYSTEM = coordinatesystems_t.UTM_33;

	public static class CoordinateStrings {
		public String northSouth;
		public String eastWest;
	}

	// WGS-84 ellipsoid and the UTM constants
	private static final double A = 6378137.0;
	private static final double F = 1.0 / 298.257223563;
	private static final double K0 = 0.9996;
	private static final double FALSE_EASTING = 500000.0;

	public CoordinatesystemConverter() {
	}

	/**
	 * Returns null for 0,0, the position the app uses for "no position".
	 */
	public CoordinateStrings convertCoordinates(coordinatesystems_t coordinateSystem, double latitude, double longitude) {
		if (latitude == 0.0 && longitude == 0.0)
			return null;

		CoordinateStrings result = new CoordinateStrings();
		switch (coordinateSystem) {
			case WGS_84_SECONDS:
				result.northSouth = formatSeconds(latitude, "N", "S");
				result.eastWest = formatSeconds(longitude, "E", "W");
				break;
			case WGS_84_MINUTES:
				result.northSouth = formatMinutes(latitude, "N", "S");
				result.eastWest = formatMinutes(longitude, "E", "W");
				break;
			case WGS_84_DECIMAL:
				result.northSouth = String.format(Locale.US, "%s %.6f°", latitude < 0 ? "S" : "N", Math.abs(latitude));
				result.eastWest = String.format(Locale.US, "%s %.6f°", longitude < 0 ? "W" : "E", Math.abs(longitude));
				break;
			case UTM_32:
				setUtm(result, latitude, longitude, 9.0);
				break;
			case UTM_33:
				setUtm(result, latitude, longitude, 15.0);
				break;
			case UTM_35:
				setUtm(result, latitude, longitude, 27.0);
				break;
		}
		return result;
	}

	/**
	 * dd° mm' ss.ss". Rounded once in hundredths of a second, so 59.99999° gives 60° 00' 00.00".
	 */
	private static String formatSeconds(double degrees, String positive, String negative) {
		long total = Math.round(Math.abs(degrees) * 360000.0);
		return String.format(Locale.US, "%s %d° %02d' %02d.%02d\"", degrees < 0 ? negative : positive,
				total / 360000, (total / 6000) % 60, (total / 100) % 60, total % 100);
	}

	/**
	 * dd° mm.mmm', rounded once in thousandths of a minute.
	 */
	private static String formatMinutes(double degrees, String positive, String negative) {
		long total = Math.round(Math.abs(degrees) * 60000.0);
		return String.format(Locale.US, "%s %d° %02d.%03d'", degrees < 0 ? negative : positive,
				total / 60000, (total / 1000) % 60, total % 1000);
	}

	/**
	 * Transverse Mercator on WGS-84 with the UTM scale and false easting, in the given zone's
	 * central meridian whatever zone the position lies in (northern hemisphere: no false
	 * northing). Krüger's series in n, which stays within a millimetre far outside the zone.
	 */
	private static void setUtm(CoordinateStrings result, double latitude, double longitude, double centralMeridian) {
		double n = F / (2.0 - F);
		double n2 = n * n;
		double n3 = n2 * n;
		double n4 = n3 * n;
		double rectifyingRadius = A / (1.0 + n) * (1.0 + n2 / 4.0 + n4 / 64.0);
		double[] alpha = {
				n / 2.0 - 2.0 * n2 / 3.0 + 5.0 * n3 / 16.0 + 41.0 * n4 / 180.0,
				13.0 * n2 / 48.0 - 3.0 * n3 / 5.0 + 557.0 * n4 / 1440.0,
				61.0 * n3 / 240.0 - 103.0 * n4 / 140.0,
				49561.0 * n4 / 161280.0
		};
		double e = 2.0 * Math.sqrt(n) / (1.0 + n);

		double phi = Math.toRadians(latitude);
		double lambda = Math.toRadians(longitude - centralMeridian);
		double sinPhi = Math.sin(phi);
		double t = Math.sinh(atanh(sinPhi) - e * atanh(e * sinPhi));
		double xi = Math.atan2(t, Math.cos(lambda));
		double eta = atanh(Math.sin(lambda) / Math.sqrt(1.0 + t * t));

		double northing = xi;
		double easting = eta;
		for (int j = 1; j <= alpha.length; j++) {
			northing += alpha[j - 1] * Math.sin(2.0 * j * xi) * Math.cosh(2.0 * j * eta);
			easting += alpha[j - 1] * Math.cos(2.0 * j * xi) * Math.sinh(2.0 * j * eta);
		}
		northing = K0 * rectifyingRadius * northing;
		easting = FALSE_EASTING + K0 * rectifyingRadius * easting;

		result.northSouth = String.format(Locale.US, "N %d", Math.round(northing));
		result.eastWest = String.format(Locale.US, "E %d", Math.round(easting));
	}

	private static double atanh(double x) {
		return 0.5 * Math.log((1.0 + x) / (1.0 - x));
	}
}
