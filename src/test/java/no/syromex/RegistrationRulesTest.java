/*
 * Tests the registration rules under Robolectric. It covers how the filter screen turns a JSON
 * list of attribute conditions into a where clause, and it runs that clause through
 * getRegistrations to confirm it selects the right row. It also covers the map filter on a
 * deviation id, how each attribute kind is rendered as text, grid clustering of map items, the
 * date picker's starting date, and opening a workorder row. Screens are started from intents, and
 * their outcome is read from the result intent that is set when back is pressed.
 */
package no.syromex;

import static no.syromex.RegistrationJobsTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;

import com.google.android.gms.maps.GoogleMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import no.syromex.core.FeatureQuery;
import no.syromex.core.FeatureRequest;
import no.syromex.feature2.Feature2Dialog;
import no.syromex.feature2.RegistrationAttribute;
import no.syromex.map.RegistrationClusterItemProvider;
import no.syromex.registration.RegistrationMapFragment;
import no.syromex.workorder.WorkorderActivity;

/**
 * The main looper is paused, so posted work runs only when the looper is idled. That is why map
 * and list checks poll with waitFor instead of asserting at once.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class RegistrationRulesTest {

	/**
	 * Before each test, the host is prepared and a user is logged in through ProjectManager, with
	 * an empty first argument.
	 */
	@Before
	public void setUp() throws Exception {
		Host.prepare();
		new ProjectManager(app()).login("", "ola", "veg2024");
	}

	/**
	 * Builds the intent for RegistrationFilter. It carries the registration type for the given
	 * configuration, the JSON conditions and showGpsFilter set to true. Each condition is an
	 * object with id, name and value; the name never shows up in the clauses asserted below.
	 */
	static Intent filter(int configuration, String json) {
		return new Intent(app(), RegistrationFilter.class).putExtra("registrationtype", type(configuration))
				.putExtra("jsonWhereClause", json).putExtra("showGpsFilter", true);
	}

	/**
	 * The tests read whereClause and deviationIdFilter from this intent, so the filter screen has
	 * to set its result when back is pressed.
	 */
	static Intent back(Activity activity) {
		activity.onBackPressed();
		return shadowOf(activity).getResultIntent();
	}

	@Test
	public void filterMakesAClauseForEveryAttributeKindThatSelectsTheRegistration() throws Exception {
		// The damage registration's id is used twice: as the link value of attribute 5 and as the
		// expected value of the id 102 clause.
		int skade = registration(1, "Hull ved kum", 0, 0);
		int id = kontroll("Kum ved skolen", 2);
		// This second check has the same description but is created with 1 instead of 2. The query
		// below must return only the first check, so the clauses have to tell the two apart.
		kontroll("Kum ved skolen", 1);
		Feature2Struct f = sima_.getFeature2(id);
		// The array is indexed by attribute position. Index 0 is skipped by the loop, and index 5
		// is set as an int below, so both are null here.
		String[] values = { null, "Sprukket lokk", "3", "1.5", "Vegdekke\\Sprekk", null, "20240315", "143500", "20250102081500", "", "0155;Storgata 1;;0155;Oslo" };
		for (int i = 1; i < values.length; i++)
			f.attributes.get(i).value_string = values[i];
		// The link attribute keeps its target in value_int, not in value_string.
		f.attributes.get(5).value_int = skade;
		sima_.saveFeature2(f);
		// The gps condition (id -5) yields no clause in the expected text. The condition with id
		// 228 gives the value 12, yet its clause compares against the stored path text.
		String json = "[{\"id\":-5,\"name\":\"gps\",\"value\":100},{\"id\":-3,\"name\":\"Beskrivelse\",\"value\":\"Kum ved skolen\"},"
				+ "{\"id\":27,\"name\":\"\",\"value\":2},{\"id\":47,\"name\":\"\",\"value\":\"lokk\"},{\"id\":100,\"name\":\"\",\"value\":\"3\"},"
				+ "{\"id\":101,\"name\":\"\",\"value\":\"1.5\"},{\"id\":228,\"name\":\"\",\"value\":12},{\"id\":102,\"name\":\"\",\"value\":" + skade + "},"
				+ "{\"id\":103,\"name\":\"\",\"value\":20240315},{\"id\":104,\"name\":\"\",\"value\":143500},"
				+ "{\"id\":105,\"name\":\"\",\"value\":20250102081500},{\"id\":107,\"name\":\"\",\"value\":\"Storgata\"}]";
		// Uses configuration 3, then trims the clause because it may carry leading or trailing
		// spaces.
		String where = back(start(RegistrationFilter.class, filter(3, json))).getStringExtra("whereClause").trim();
		// Clauses are joined with AND in input order. Text is matched with LIKE '%value%', and the
		// description uses plain equality in this configuration. A number given as the string "3"
		// comes out as 3.0, and date and time values are compared as plain integers.
		assertEquals("f.description='Kum ved skolen' AND f.at27=2 AND f.at47 LIKE '%lokk%' AND f.at100=3.0 AND f.at101=1.5"
				+ " AND f.at228='Vegdekke\\Sprekk' AND f.at102=" + skade + " AND f.at103=20240315 AND f.at104=143500"
				+ " AND f.at105=20250102081500 AND f.at107 LIKE '%Storgata%'", where);
		// Runs the clause as a type 2 request. This proves that getRegistrations accepts it and
		// that it picks only the first check.
		FeatureQuery q = new FeatureQuery();
		FeatureRequest r = new FeatureRequest();
		r.typeId = 2;
		r.whereClause = where;
		q.featurerequests = new ArrayList<>();
		q.featurerequests.add(r);
		assertEquals(1, sima_.getRegistrations(q).length);
		assertEquals(id, sima_.getRegistrations(q)[0].id);

		// In configuration 1, the description turns into LIKE. The id condition (-1) becomes
		// f.id=7 without quotes, even though its value is given as a string.
		String like = back(start(RegistrationFilter.class, filter(1, "[{\"id\":-3,\"name\":\"\",\"value\":\"kum\"},{\"id\":-1,\"name\":\"\",\"value\":\"7\"}]")))
				.getStringExtra("whereClause").trim();
		assertEquals("f.description LIKE '%kum%' AND f.id=7", like);
	}

	@Test
	public void filterRowsShowTheirDateAndTimeAndAnUnreadableNumberGivesNoClause() {
		// A yyyyMMdd integer is shown as dd.MM.yyyy, and an HHmmss integer as HH:mm, with the
		// seconds dropped.
		RegistrationFilter filter = start(RegistrationFilter.class, filter(3, "[{\"id\":103,\"name\":\"\",\"value\":20240315},"
				+ "{\"id\":104,\"name\":\"\",\"value\":143500},{\"id\":100,\"name\":\"\",\"value\":\"2,5\"}]"));
		assertEquals("15.03.2024", ((TextView) filterRow(filter, 0).findViewById(R.id.value)).getText().toString());
		assertEquals("14:35", ((TextView) filterRow(filter, 1).findViewById(R.id.value)).getText().toString());
		// With the comma-decimal value in the list, the returned clause is empty. This happens
		// even though date and time conditions gave clauses in the test above.
		assertEquals("", back(filter).getStringExtra("whereClause"));
	}

	@Test
	public void mapFilterOnADeviationIdShowsItsParent() throws Exception {
		// The two registrations lie about 0.002 degrees apart, so the map starts with two markers.
		int parent = registration(2, "Kum A", 59.9, 10.7);
		registration(2, "Kum B", 59.902, 10.7);
		int deviation = deviation(parent, "Lokk mangler");
		Sima24Activity main = main();
		RegistrationMapFragment fragment = registrationMap(main, "Kum");
		final GoogleMap map = map(fragment);
		// Markers are added asynchronously, so the test polls until both are present.
		waitFor(() -> map.getMarkers().size() == 2);
		fragment.getView().findViewById(R.id.filter).performClick();
		// next(main) returns the intent that the filter button started. It is reused below to
		// deliver the result back to the same request.
		Intent intent = next(main);
		RegistrationFilter filter = start(RegistrationFilter.class, intent);
		pick((Spinner) filterRow(filter, 0).findViewById(R.id.filter), "Avvik");
		((EditText) filterRow(filter, 0).findViewById(R.id.value)).setText(String.valueOf(deviation));
		Intent result = back(filter);
		// A deviation condition is returned as its own extra, not as part of the where clause.
		assertEquals(deviation, result.getIntExtra("deviationIdFilter", 0));
		// Handing the result back to the main activity narrows the map to the deviation's parent.
		// The one remaining marker sits at the parent's latitude.
		shadowOf(main).receiveResult(intent, Activity.RESULT_OK, result);
		waitFor(() -> map.getMarkers().size() == 1);
		assertEquals(59.9, map.getMarkers().get(0).getPosition().latitude, 1e-9);

		// The screen is reopened with a deviation id already set and an empty condition list. It
		// returns 0, not the -1 default for a missing extra, so the incoming deviation filter is
		// cleared.
		intent.putExtra("deviationIdFilter", deviation).putExtra("jsonWhereClause", "[]");
		assertEquals(0, back(start(RegistrationFilter.class, intent)).getIntExtra("deviationIdFilter", -1));
	}

	@Test
	public void attributeValuesAreShownByKind() {
		int skade = registration(1, "Hull ved kum", 0, 0);
		// The check created with 42 renders attribute 0 as "#42". Setting that value to 0 below
		// renders an empty string instead of "#0".
		Feature2Struct f = sima_.getFeature2(kontroll("", 42));
		f.attributes.get(5).value_int = skade;
		f.attributes.get(6).value_string = "20240315";
		f.attributes.get(7).value_string = "143500";
		f.attributes.get(8).value_string = "20250102081500";
		f.attributes.get(10).value_string = "Kontor;Storgata 1;;0155;Oslo";
		assertEquals("#42", f.getRegistrationValueAsString(0));
		// A link attribute is shown as the linked registration's description, not as its id.
		assertEquals("Hull ved kum", f.getRegistrationValueAsString(5));
		assertEquals(DateTimeHelper.formatDate(20240315), f.getRegistrationValueAsString(6));
		assertEquals(DateTimeHelper.formatTime(143500), f.getRegistrationValueAsString(7));
		assertEquals(DateTimeHelper.formatDateTime(20250102081500L), f.getRegistrationValueAsString(8));
		// The address is stored as semicolon-separated parts, so the test only checks that the
		// street part appears in the shown text.
		assertTrue(f.getRegistrationValueAsString(10).contains("Storgata 1"));
		f.attributes.get(0).value_int = 0;
		assertEquals("", f.getRegistrationValueAsString(0));
	}

	@Test
	public void itemsClusterInGridCellsUntilTheClusterZoom() {
		registration(2, "Kum A", 59.9, 10.7);
		// A and B are 0.00001 degrees apart, so they share a grid cell at zoom 15.5. C is 0.002
		// degrees away and lands in a separate cell.
		registration(2, "Kum B", 59.90001, 10.7);
		registration(2, "Kum C", 59.902, 10.7);
		RegistrationClusterItemProvider provider = new RegistrationClusterItemProvider();
		provider.setFilter(type(2), "", "");
		provider.setGridSize(50);
		provider.setClusterMaxZoom(17);
		Sima24Manager.MapItem[] items = provider.getClusters(59.8, 60.0, 10.6, 10.8, 15.5f);
		assertEquals(2, items.length);
		Sima24Manager.MapItem cluster = items[0].count > 1 ? items[0] : items[1];
		assertEquals(2, cluster.count);
		// A cluster has id 0 and sits at the mean of its members: (59.9 + 59.90001) / 2 =
		// 59.900005.
		assertEquals(0, cluster.id);
		assertEquals(59.900005, cluster.latitude, 1e-6);
		// At the cluster max zoom (17), nothing is merged, so each of the three items is returned
		// on its own.
		assertEquals(3, provider.getClusters(59.8, 60.0, 10.6, 10.8, 17f).length);
		// The latitude range 59.95 to 60.0 contains none of the items, so no clusters come back.
		assertEquals(0, provider.getClusters(59.95, 60.0, 10.6, 10.8, 15f).length);
	}

	@Test
	public void dateAttributeOpensAtItsValueOrToday() throws Exception {
		Feature2Struct f = sima_.getFeature2(kontroll("", 1));
		f.attributes.get(6).value_string = "20240315";
		sima_.saveFeature2(f);
		ListView rows = registrationRows(start(Feature2Dialog.class, editIntent(f.id)));
		clickRow(rows, "Kontrolldato");
		DatePicker picker = find(dialog().getWindow().getDecorView(), DatePicker.class);
		assertEquals(2024, picker.getYear());
		// DatePicker months count from zero, so the stored month 03 appears as 2.
		assertEquals(2, picker.getMonth());
		assertEquals(15, picker.getDayOfMonth());

		// A fresh check with no date opens at the current date. Only the year and month are
		// compared.
		ListView empty = registrationRows(start(Feature2Dialog.class, editIntent(kontroll("", 1))));
		clickRow(empty, "Kontrolldato");
		picker = find(dialog().getWindow().getDecorView(), DatePicker.class);
		Calendar today = Calendar.getInstance();
		assertEquals(today.get(Calendar.YEAR), picker.getYear());
		assertEquals(today.get(Calendar.MONTH), picker.getMonth());
	}

	@Test
	public void workorderRowWithoutRegistrationOpensTheWorkorder() throws Exception {
		int id = workorder(registration(2, "Kum", 59.9, 10.7));
		no.syromex.workorder.Workorder wo = sima_.getWorkorder(id);
		// Clearing the features and saving leaves a workorder that has no registration.
		wo.features.clear();
		sima_.saveWorkorder(wo);
		Sima24Activity main = main();
		ListView list = list(equipment(main, "Arbeidsordre"));
		// Clicking that row starts WorkorderActivity, with the workorder's own id as featureid.
		shadowOf(list).performItemClick(0);
		Intent intent = next(main);
		assertEquals(WorkorderActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(id, intent.getIntExtra("featureid", 0));
	}
}
