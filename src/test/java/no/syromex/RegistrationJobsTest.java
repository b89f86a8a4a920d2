/*
 * Tests the registration screens on top of one shared Sima24Manager. They cover lists and paging,
 * GPS-distance filtering, context-menu delete and copy, read-only display, editing each attribute
 * kind, deviations and the work orders they close, field filters, the map, value pickers,
 * positions with road references, attachments, project and select modes, parent-child pages,
 * registering from a photo and quick-registration buttons. Helpers create data through the
 * manager, build activities or add fragments, then drive rows, menus and dialogs by their visible
 * text. Results are read back from the manager, and background loaders are awaited with waitFor.
 */
package no.syromex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Map;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcel;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.design.widget.NavigationView;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TimePicker;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.TimeZone;
import no.syromex.core.Feature;
import no.syromex.gps.GpsPosition;
import no.syromex.registration.ChooseChildrenDialog;
import no.syromex.registration.DeviationEditor;
import no.syromex.registration.MapMarker;
import no.syromex.registration.RegistrationMapFragment;
import no.syromex.roadref.RoadRef;
import no.syromex.widgets.DateTimePicker;
import no.syromex.workorder.Workorder;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import java.util.concurrent.Callable;
import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

import no.syromex.feature2.Feature2Dialog;
import no.syromex.workorder.WorkorderActivity;

/**
 * The looper is paused, so anything posted to the main thread runs only when a helper idles it;
 * this includes dialogs shown after a click and loader results. That is why most helpers idle
 * after each action.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class RegistrationJobsTest {
	/**
	 * Static so the static helpers share one manager with the tests; the registrations, pictures
	 * and work orders here are created and read back through it.
	 */
	static final Sima24Manager sima_ = new Sima24Manager();

	@Before
	public void setUp() throws Exception {
		Host.prepare();
		// Each test runs logged in.
		new ProjectManager(app()).login("", "ola", "veg2024");
	}

	/**
	 * commitNow adds the fragment synchronously, so its view can be searched as soon as this
	 * returns.
	 */
	static <F extends Fragment> F add(FragmentActivity activity, F fragment) {
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
		return fragment;
	}

	static Intent next(Activity activity) {
		// Consumes the intent; if nothing was started for a result the call yields null and
		// reading intent throws.
		return shadowOf(activity).getNextStartedActivityForResult().intent;
	}

	static <A extends Activity> A start(Class<A> cls, Intent intent) {
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	static android.app.Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static ListView list(Fragment fragment) {
		return (ListView) fragment.getView().findViewById(android.R.id.list);
	}

	/**
	 * Runs every task now due on the main looper without moving its clock.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds (loaders work on AsyncTask threads). */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		Host.waitFor(condition);
	}

	/** A GPS fix as the device's GPS provider delivers it. */
	static void fix(double latitude, double longitude) {
		// Stamped with the current wall-clock time.
		fix(latitude, longitude, System.currentTimeMillis());
	}

	static void fix(double latitude, double longitude, long time) {
		LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		// Moves the paused looper's clock two seconds ahead first and runs whatever falls due, so
		// successive locations are at least two seconds apart in elapsed time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setAccuracy(5);
		location.setTime(time);
		// The elapsed time is read from the same clock advanced above, so it agrees with
		// SystemClock at delivery.
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(lm).simulateLocation(location);
		// Listeners get the location through the main looper, so idling delivers it before the
		// caller goes on.
		idle();
	}

	/**
	 * A configuration is the registrationTypeValue among the types with featureTypeId 2, for
	 * example 1 for Skade and 2 for Kum in these tests; an unknown value fails with
	 * AssertionError.
	 */
	static Registrationtype type(int configuration) {
		for (Registrationtype t : new RegistrationManager().getRegistrationtypes())
			if (t.featureTypeId == 2 && t.registrationTypeValue == configuration)
				return t;
		throw new AssertionError();
	}

	static int registration(int configuration, String description, double latitude, double longitude) {
		// createRegistration returns an id, so the record is read back, changed and saved to carry
		// the description and position into the store.
		int id = sima_.createRegistration(type(configuration));
		Feature2Struct f = sima_.getFeature2(id);
		f.description = description;
		// A latitude of 0 means no position: the record keeps whatever startPosition
		// createRegistration gave it, as in registration(1, "Hull", 0, 0).
		if (latitude != 0) {
			f.startPosition = new GpsPosition();
			f.startPosition.latitude = latitude;
			f.startPosition.longitude = longitude;
		}
		sima_.saveFeature2(f);
		return id;
	}

	/** The registration as the server has it after a send: a positive id, nothing unsent. */
	static int fromServer(int id) {
		Feature2Struct f = sima_.getFeature2(id);
		// The local record is removed and saved again under a new id.
		sima_.deleteRegistration(f);
		// For example, id -2 becomes 5002 and id 3 becomes 4997; the result is positive for every
		// id below 5000.
		f.id = 5000 - id;
		sima_.saveFeature2(f);
		new ProjectManager(app()).sendToServer(null);
		return f.id;
	}

	static void chooseType(Activity activity, View button, String name) {
		// The type chooser opens as an AlertDialog only after the looper idles.
		button.performClick();
		idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView list = dialog.getListView();
		// Every row whose text equals the name is clicked; with no match nothing is chosen, and
		// the caller's later waits or lookups fail instead.
		for (int i = 0; i < list.getCount(); i++)
			if (name.equals(list.getItemAtPosition(i).toString()))
				shadowOf(list).performItemClick(i);
		idle();
	}

	/**
	 * Adds an Equipment fragment, chooses the type by name and waits for its list's first load.
	 */
	static Equipment equipment(Sima24Activity activity, String typeName) throws Exception {
		final Equipment equipment = add(activity, new Equipment());
		chooseType(activity, equipment.getView().findViewById(R.id.registrationtype), typeName);
		final ListView list = list(equipment);
		// A loaded list is either empty or has a real first item; rows not yet loaded are null.
		waitFor(() -> list.getCount() == 0 || list.getItemAtPosition(0) != null);
		return equipment;
	}

	static Sima24Activity main() {
		return Robolectric.buildActivity(Sima24Activity.class).setup().get();
	}

	@Test
	public void listsUnsentRegistrationsOfTheType() throws Exception {
		// A registration that went to the server no longer counts as unsent, so only the second
		// one should be listed.
		fromServer(registration(1, "Hull", 0, 0));
		int unsent = registration(1, "Sprekk", 0, 0);
		Sima24Activity activity = main();
		RegistrationListDialog list = add(activity, new RegistrationListDialog());
		final ListView lv = list(list);
		waitFor(() -> lv.getCount() == 1 && lv.getItemAtPosition(0) != null);
		assertEquals(unsent, ((Feature2Struct) lv.getItemAtPosition(0)).id);
		// The send button is enabled because something is unsent.
		assertTrue(list.getView().findViewById(R.id.send_to_server).isEnabled());
	}

	@Test
	public void registrationListLoadsTheRowAfterAFullPage() throws Exception {
		// 26 rows is one more than the page of 25 seen in browsesInPagesAndByGpsDistance, so the
		// last row starts as a null placeholder.
		for (int i = 0; i < 26; i++)
			registration(1, "Sprekk " + i, 0, 0);
		RegistrationListDialog list = add(main(), new RegistrationListDialog());
		final ListView lv = list(list);
		waitFor(() -> lv.getCount() == 26 && lv.getItemAtPosition(0) != null);
		assertNull(lv.getItemAtPosition(25));
		// The listener is called directly because nothing scrolls here. First row 16 with 10
		// visible out of 26 puts the last visible row at index 25, the placeholder, which asks for
		// the next page.
		scrollListener(lv).onScroll(lv, 16, 10, 26);
		waitFor(() -> lv.getCount() == 26 && lv.getItemAtPosition(25) != null);
	}

	/**
	 * AbsListView has no public getter for its scroll listener, so the private field is read.
	 */
	static AbsListView.OnScrollListener scrollListener(ListView list) throws Exception {
		Field f = AbsListView.class.getDeclaredField("mOnScrollListener");
		f.setAccessible(true);
		return (AbsListView.OnScrollListener) f.get(list);
	}

	/**
	 * Joins the text of each TextView below view, depth-first, with a '|' after each child. A
	 * group holding TextViews "11" and "m" gives "11|m|", and a lone TextView gives its text with
	 * no separator.
	 */
	static String texts(View view) {
		if (view instanceof TextView)
			return ((TextView) view).getText().toString();
		StringBuilder s = new StringBuilder();
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				s.append(texts(((ViewGroup) view).getChildAt(i))).append('|');
		return s.toString();
	}

	@Test
	public void browsesInPagesAndByGpsDistance() throws Exception {
		// 28 distant registrations plus the two below make 30 of type Kum.
		for (int i = 0; i < 28; i++)
			registration(2, "Kum " + i, 60.0, 10.0);
		registration(2, "Nær", 59.9001, 10.7);
		registration(2, "Nærmest", 59.9, 10.7001);
		Sima24Activity activity = main();
		Equipment equipment = equipment(activity, "Kum");
		final ListView list = list(equipment);
		TextView numobjects = (TextView) equipment.getView().findViewById(R.id.numobjects);
		// The header counts loaded rows against the total: rows 1 to 25 of 30.
		assertEquals("1-25 av 30", numobjects.getText().toString());
		// 25 loaded rows plus one null placeholder for the next page.
		assertEquals(26, list.getCount());
		assertNull(list.getItemAtPosition(25));

		AbsListView.OnScrollListener scroll = scrollListener(list);
		// A touch-scroll state comes before the scroll, as a finger drag gives it.
		scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
		scroll.onScroll(list, 16, 10, 26);
		// The second page brings rows 26 to 30, so the count reaches 30 and no placeholder is
		// left.
		waitFor(() -> list.getCount() == 30);
		assertEquals("1-30 av 30", numobjects.getText().toString());

		equipment.getView().findViewById(R.id.filter).performClick();
		Intent filter = next(activity);
		assertEquals(RegistrationFilter.class.getName(), filter.getComponent().getClassName());
		// The filter screen receives the chosen registration type, here Kum with value 2.
		assertEquals(2, ((Registrationtype) filter.getParcelableExtra("registrationtype")).registrationTypeValue);
		// The result has an empty SQL where clause and a JSON list with the single entry named gps
		// and value 100.
		Intent result = new Intent().putExtra("whereClause", "").putExtra("jsonWhereClause", "[{\"id\":-5,\"name\":\"gps\",\"value\":100}]");
		shadowOf(activity).receiveResult(filter, Activity.RESULT_OK, result);
		// Before any location is known, the distance filter matches nothing.
		waitFor(() -> list.getCount() == 0);
		// Nærmest lies 0.0001° east (about 5.6 m at this latitude) and Nær 0.0001° north (about 11
		// m). The 28 at 60.0, 10.0 are about 40 km away, so two rows remain.
		fix(59.9, 10.7);
		waitFor(() -> list.getCount() == 2 && list.getItemAtPosition(0) != null);
		assertEquals("Nærmest", ((Feature2Struct) list.getItemAtPosition(0)).description);
		// Row 1 is Nær: 0.0001° of latitude is about 11.1 m, shown as 11 among the row's texts.
		assertTrue(texts(list.getAdapter().getView(1, null, list)).contains("|11|"));
	}

	/** Long-presses a row: its context menu. */
	static ListView menu(ListView list, int position) {
		// Idle first so the list has laid out its child views.
		idle();
		// getChildAt counts only the children on screen, so the position is made relative to the
		// first visible row.
		assertTrue(list.showContextMenuForChild(list.getChildAt(position - list.getFirstVisiblePosition())));
		idle();
		// The context menu is shown as a platform AlertDialog whose list holds the item titles.
		return ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
	}

	static void contextItem(ListView list, int position, String title) {
		// The first item with the title is clicked and the looper idled so its action runs;
		// otherwise an AssertionError names the title.
		ListView menu = menu(list, position);
		for (int i = 0; i < menu.getCount(); i++)
			if (title.equals(menu.getItemAtPosition(i).toString())) {
				shadowOf(menu).performItemClick(i);
				idle();
				return;
			}
		throw new AssertionError("no " + title);
	}

	static boolean hasContextItem(ListView list, int position, String title) {
		ListView menu = menu(list, position);
		boolean found = false;
		for (int i = 0; i < menu.getCount(); i++)
			found |= title.equals(menu.getItemAtPosition(i).toString());
		// Every item is checked before the menu is dismissed, so it does not stay open over the
		// list.
		ShadowDialog.getLatestDialog().dismiss();
		return found;
	}

	/**
	 * Skips null placeholders; an id that is absent or not yet loaded fails with AssertionError.
	 */
	static int row(ListView list, int id) {
		for (int i = 0; i < list.getCount(); i++)
			if (list.getItemAtPosition(i) != null && ((Feature) list.getItemAtPosition(i)).id == id)
				return i;
		throw new AssertionError("no row " + id);
	}

	@Test
	public void deletesAnUnsentRegistration() throws Exception {
		int sent = fromServer(registration(2, "Sendt", 0, 0));
		int unsent = registration(2, "Ny", 0, 0);
		Equipment equipment = equipment(main(), "Kum");
		final ListView list = list(equipment);
		// A registration that came from the server has no Slett item; the unsent one does.
		assertFalse(hasContextItem(list, row(list, sent), "Slett"));
		contextItem(list, row(list, unsent), "Slett");
		waitFor(() -> list.getCount() == 1 && list.getItemAtPosition(0) != null);
		assertEquals(sent, ((Feature2Struct) list.getItemAtPosition(0)).id);
		// Deleting removes the record from the store, not only its row.
		assertNull(sima_.getFeature2(unsent));
	}

	/** The intent as the started activity gets it on a device: through a Parcel. */
	static Intent parcelled(Intent intent) {
		Parcel parcel = Parcel.obtain();
		// Writing and reading back through a Parcel recreates parcelable extras through their
		// creators, as the receiving activity would get them. setDataPosition(0) rewinds before
		// reading.
		intent.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		Intent copy = Intent.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		return copy;
	}

	static Intent started(Activity activity, Class<?> cls) {
		// Takes the next plain startActivity intent and fails unless it targets cls.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return intent;
	}

	@Test
	public void newRegistrationTakesThePosition() throws Exception {
		Sima24Activity activity = main();
		Equipment equipment = equipment(activity, "Skade");
		// The location has to be known before the button is tapped, because the new registration
		// takes it at creation.
		fix(59.9, 10.7);
		equipment.getView().findViewById(R.id.new_registration_fab).performClick();
		Intent edit = started(activity, Feature2Dialog.class);
		// The Skade type has registrationTypeValue 1.
		assertEquals(1, edit.getIntExtra("registrationTypeValue", 0));
		Feature2Struct f = sima_.getFeature2(edit.getIntExtra("featureId", 0));
		assertEquals(59.9, f.startPosition.latitude, 1e-9);
		assertEquals(5, f.attributes.size() + 3);

		Equipment projects = equipment(main(), "Prosjekt");
		projects.getView().findViewById(R.id.new_registration_fab).performClick();
		// A Prosjekt registration gets no start position even though a location is known.
		assertNull(sima_.getFeature2(started(activity, Feature2Dialog.class).getIntExtra("featureId", 0)).startPosition);
	}

	@Test
	public void copyTakesValuesAndTheNewPosition() throws Exception {
		int id = registration(1, "Hull i dekket", 59.0, 10.0);
		Feature2Struct source = sima_.getFeature2(id);
		// Values the copy must carry over: attribute 0 set to 11 and the comment.
		source.attributes.get(0).value_int = 11;
		source.comment = "Dypt";
		sima_.saveFeature2(source);
		Sima24Activity activity = main();
		Equipment equipment = equipment(activity, "Skade");
		// The copy takes this current location, not the source's 59.0.
		fix(59.9, 10.7);
		ListView list = list(equipment);
		contextItem(list, row(list, id), "Ny kopi");
		Intent edit = started(activity, Feature2Dialog.class);
		Feature2Struct copy = sima_.getFeature2(edit.getIntExtra("featureId", 0));
		// A copy is a new registration with its own id.
		assertTrue(copy.id != id);
		assertEquals("Hull i dekket", copy.description);
		assertEquals("Dypt", copy.comment);
		assertEquals(11, copy.attributes.get(0).value_int);
		assertEquals(59.9, copy.startPosition.latitude, 1e-9);
	}

	@Test
	public void showsARegistrationReadOnly() throws Exception {
		int id = registration(1, "Hull i dekket", 59.9, 10.7);
		Feature2Struct f = sima_.getFeature2(id);
		f.attributes.get(0).value_int = 11;
		sima_.saveFeature2(f);
		Sima24Activity activity = main();
		Equipment equipment = equipment(activity, "Skade");
		ListView list = list(equipment);
		// Tapping a row opens it read-only in AttributesDialog rather than in the editor.
		shadowOf(list).performItemClick(row(list, id));
		Intent show = next(activity);
		assertEquals(AttributesDialog.class.getName(), show.getComponent().getClassName());
		AttributesDialog dialog = start(AttributesDialog.class, show);
		idle();
		ListView rows = (ListView) dialog.findViewById(android.R.id.list);
		String text = "";
		for (int i = 0; i < rows.getCount(); i++)
			text += ((Map<?, ?>) rows.getItemAtPosition(i)).get("value") + ";";
		// The message argument prints the joined values if the check fails.
		assertTrue(text, text.startsWith("Skade;Hull i dekket;") && text.contains("Vegdekke\\Hull;"));
		dialog.findViewById(R.id.map).performClick();
		// The map button passes the registration's latitude to the activity it starts.
		assertEquals(59.9, shadowOf(dialog).getNextStartedActivity().getDoubleExtra("latitude", 0), 1e-9);
		dialog.findViewById(R.id.edit).performClick();
		// The edit button starts the editor for the same registration id.
		Intent edit = next(dialog);
		assertEquals(Feature2Dialog.class.getName(), edit.getComponent().getClassName());
		assertEquals(id, edit.getIntExtra("featureId", 0));
	}

	/**
	 * Depth-first search that may return root itself; it returns null when nothing below is of
	 * that class.
	 */
	static <V extends View> V find(View root, Class<V> cls) {
		if (cls.isInstance(root))
			return cls.cast(root);
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				V v = find(((ViewGroup) root).getChildAt(i), cls);
				if (v != null)
					return v;
			}
		return null;
	}

	static Dialog dialog() {
		// Idle so the dialog that the last click posted is showing before it is looked up.
		idle();
		return ShadowDialog.getLatestDialog();
	}

	static void ok(Dialog dialog) {
		((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idle so the positive button's handler has run before the caller reads the outcome.
		idle();
	}

	static void clickRow(ListView rows, String name) {
		shadowOf(rows).performItemClick(rowIndex(rows, name));
		idle();
	}

	/**
	 * Rows are matched on their name key; an unknown name fails with AssertionError.
	 */
	static int rowIndex(ListView rows, String name) {
		for (int i = 0; i < rows.getCount(); i++)
			if (name.equals(((Map<?, ?>) rows.getItemAtPosition(i)).get("name")))
				return i;
		throw new AssertionError("no row " + name);
	}

	static String value(ListView rows, String name) {
		// The value key holds the text the row displays.
		return (String) ((Map<?, ?>) rows.getItemAtPosition(rowIndex(rows, name))).get("value");
	}

	/**
	 * Opens the row's text dialog, types into its first EditText and confirms it.
	 */
	static void typeIn(ListView rows, String name, String text) {
		clickRow(rows, name);
		Dialog dialog = dialog();
		EditText input = find(dialog.getWindow().getDecorView(), EditText.class);
		input.setText(text);
		ok(dialog);
	}

	static ListView registrationRows(FragmentActivity activity) {
		// Idle first so the fragment transaction that the activity posted during setup has
		// finished.
		idle();
		for (Fragment f : activity.getSupportFragmentManager().getFragments())
			if (f instanceof RegistrationDialog)
				return list(f);
		throw new AssertionError();
	}

	static Intent editIntent(int id) {
		// Builds the extras Feature2Dialog is started with: feature type 2, registration type id
		// 51, the record's own type value and the name RegistrationManager gives that combination.
		Feature2Struct f = new Sima24Manager().getFeature2(id);
		return new Intent(app(), Feature2Dialog.class).putExtra("featureId", id)
				.putExtra("featureTypeId", 2).putExtra("registrationTypeId", 51)
				.putExtra("registrationTypeValue", f.registrationTypeValue)
				.putExtra("registrationTypeName", new RegistrationManager().getRegistrationTypeName(2, 51, f.registrationTypeValue));
	}

	@Test
	public void editsEveryAttributeKindAndSaves() throws Exception {
		// Its second attribute, Sprukket lokk, is offered later as a suggestion in the Merknad
		// dialog.
		int other = registration(3, "Kum ved skolen", 0, 0);
		Feature2Struct o = sima_.getFeature2(other);
		o.attributes.get(0).value_int = 1;
		o.attributes.get(1).value_string = "Sprukket lokk";
		sima_.saveFeature2(o);
		// The only Skade registration, so the Skade picker lists one row.
		int damage = registration(1, "Hull ved kum", 0, 0);
		// Empty description: every value below comes from the dialogs.
		int id = registration(3, "", 0, 0);
		ActivityController<Feature2Dialog> controller = Robolectric.buildActivity(Feature2Dialog.class, editIntent(id)).setup();
		Feature2Dialog activity = controller.get();
		ListView rows = registrationRows(activity);
		// The location is set after the screen is up, so tapping Posisjon takes it.
		fix(59.9, 10.7);

		typeIn(rows, "Beskrivelse", "Kum ved skolen");
		clickRow(rows, "Posisjon");
		clickRow(rows, "Materiale");
		// The first material choice, shown as Betong when the record is reopened.
		shadowOf(((AlertDialog) dialog()).getListView()).performItemClick(0);
		typeIn(rows, "Kommentar", "Løst lokk");
		clickRow(rows, "Merknad");
		Dialog suggestions = dialog();
		Spinner spinner = find(suggestions.getWindow().getDecorView(), Spinner.class);
		// Position 1 of the suggestion spinner holds the other registration's note.
		assertEquals("Sprukket lokk", spinner.getItemAtPosition(1));
		spinner.setSelection(1);
		idle();
		ok(suggestions);
		typeIn(rows, "Antall", "3");
		typeIn(rows, "Bredde", "1.5");
		clickRow(rows, "Skadetype");
		Intent levels = next(activity);
		assertEquals(RegistrationValueDialog.class.getName(), levels.getComponent().getClassName());
		// The result as the value picker returns it; the reopened record shows this value as
		// Vegdekke\Sprekk.
		shadowOf(activity).receiveResult(levels, Activity.RESULT_OK, new Intent().putExtra("attributetypeid", 228).putExtra("valueid", 12));
		clickRow(rows, "Skade");
		final ListView features = find(dialog().getWindow().getDecorView(), ListView.class);
		// The picker loads its candidates in the background.
		waitFor(() -> features.getCount() == 1 && features.getItemAtPosition(0) != null);
		shadowOf(features).performItemClick(0);
		clickRow(rows, "Kontrolldato");
		Dialog date = dialog();
		// DatePicker months start at 0, so 2 is March and the stored date is 20240315.
		find(date.getWindow().getDecorView(), DatePicker.class).updateDate(2024, 2, 15);
		ok(date);
		clickRow(rows, "Klokkeslett");
		Dialog time = dialog();
		TimePicker picker = find(time.getWindow().getDecorView(), TimePicker.class);
		// Stored as 143500: hours, minutes and seconds in one number.
		picker.setHour(14);
		picker.setMinute(35);
		ok(time);
		clickRow(rows, "Neste kontroll");
		Dialog datetime = dialog();
		DateTimePicker dtp = find(datetime.getWindow().getDecorView(), DateTimePicker.class);
		// Month 0 is January.
		dtp.updateDate(2025, 0, 2);
		dtp.updateTime(8, 15);
		// This dialog is confirmed with its own SetDateTime button, not a positive button.
		datetime.findViewById(R.id.SetDateTime).performClick();
		// A tap alone gives this row a value; no dialog is answered.
		clickRow(rows, "Kontrollert");
		clickRow(rows, "Adresse");
		Dialog address = dialog();
		((TextView) address.findViewById(R.id.streetname1)).setText("Storgata 1");
		((TextView) address.findViewById(R.id.postalcode)).setText("0155");
		((TextView) address.findViewById(R.id.town)).setText("Oslo");
		ok(address);

		// Back saves the record and finishes with RESULT_OK.
		activity.onBackPressed();
		waitFor(() -> activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		Feature2Struct f = sima_.getFeature2(id);
		assertEquals("Kum ved skolen", f.description);
		assertEquals("Løst lokk", f.comment);
		assertEquals(59.9, f.startPosition.latitude, 1e-9);

		// A new editor reads the values back from the store, so these rows show what was saved
		// rather than what was typed.
		ListView shown = registrationRows(start(Feature2Dialog.class, editIntent(id)));
		assertEquals("Betong", value(shown, "Materiale"));
		assertEquals("Sprukket lokk", value(shown, "Merknad"));
		assertEquals("3", value(shown, "Antall"));
		assertEquals("1.5", value(shown, "Bredde"));
		assertEquals("Vegdekke\\Sprekk", value(shown, "Skadetype"));
		assertEquals("Hull ved kum", value(shown, "Skade"));
		// DateTimeHelper formats the stored yyyymmdd date and hhmmss time for display.
		assertEquals(DateTimeHelper.formatDate(20240315), value(shown, "Kontrolldato"));
		assertEquals(DateTimeHelper.formatTime(143500), value(shown, "Klokkeslett"));
		assertTrue(value(shown, "Neste kontroll").length() > 0);
		assertTrue(value(shown, "Kontrollert").length() > 0);
		assertTrue(value(shown, "Adresse").contains("Storgata 1"));
	}

	/** A deviation (Avvik) of a registration, open (status 1). */
	static int deviation(int parent, String description) {
		// Type 4 at a set position; its attributes are filled below.
		int id = registration(4, description, 59.9, 10.7);
		Feature2Struct f = sima_.getFeature2(id);
		// Attribute 0 is the status and attribute 2 the parent registration's id.
		f.attributes.get(0).value_int = 1;
		f.attributes.get(1).value_int = 1;
		f.attributes.get(2).value_int = parent;
		sima_.saveFeature2(f);
		return id;
	}

	/** An accepted work order of the user on a registration. */
	static int workorder(int featureId) {
		Workorder wo = new Workorder();
		wo.description = "Utbedre";
		wo.workdescription = "Sett på lokk";
		// Picks the status with id 938 from the enumeration the manager returns for 19, 194; the
		// tests that close a deviation expect it to become 937.
		for (EnumValue e : sima_.getEnumValues(19, 194))
			if (e.id == 938)
				wo.status = e;
		wo.assignedTo = 12;
		// The work order starts at its registration's position and holds that registration as its
		// only feature.
		wo.startPosition = sima_.getFeature2(featureId).startPosition;
		wo.features = new ArrayList<>();
		wo.features.add(sima_.getFeature2(featureId));
		wo.pictures = new ArrayList<>();
		wo.items = new ArrayList<>();
		wo.timelog = new ArrayList<>();
		// createWorkorder returns the id that getWorkorder reads back.
		return sima_.createWorkorder(wo, 0);
	}

	@Test
	public void closingTheDeviationClosesItsWorkorder() throws Exception {
		int deviation = deviation(registration(2, "Kum 7", 59.9, 10.7), "Lokk mangler");
		int workorder = workorder(deviation);
		Sima24Activity main = main();
		// The only work order is the first row; its read-only screen edits the deviation, not the
		// work order.
		ListView list = (ListView) equipment(main, "Arbeidsordre").getView().findViewById(android.R.id.list);
		shadowOf(list).performItemClick(0);
		AttributesDialog show = start(AttributesDialog.class, next(main));
		idle();
		show.findViewById(R.id.edit).performClick();
		Intent edit = next(show);
		assertEquals(deviation, edit.getIntExtra("featureId", 0));
		Feature2Dialog activity = start(Feature2Dialog.class, edit);
		ListView rows = registrationRows(activity);
		clickRow(rows, "Status");
		// Item 1 of the status list sets the deviation's status to 2, as checked below.
		shadowOf(((AlertDialog) dialog()).getListView()).performItemClick(1);
		activity.onBackPressed();
		waitFor(() -> activity.isFinishing());
		assertEquals(2, sima_.getFeature2(deviation).attributes.get(0).value_int);
		// Closing the deviation moved its work order from 938 to 937.
		assertEquals(937, sima_.getWorkorder(workorder).status.id);
	}

	@Test
	public void closingTheDeviationBeforeLeavingTheScreenBrieflyStillClosesItsWorkorder() throws Exception {
		int deviation = deviation(registration(2, "Kum 7", 59.9, 10.7), "Lokk mangler");
		int workorder = workorder(deviation);
		ActivityController<Feature2Dialog> controller = Robolectric.buildActivity(Feature2Dialog.class,
				editIntent(deviation).putExtra("workorder", sima_.getWorkorder(workorder))).setup();
		Feature2Dialog activity = controller.get();
		clickRow(registrationRows(activity), "Status");
		shadowOf(((AlertDialog) dialog()).getListView()).performItemClick(1);
		// A pause and resume between the change and the back press must not lose the work order's
		// update.
		controller.pause().resume();
		activity.onBackPressed();
		waitFor(() -> activity.isFinishing());
		assertEquals(937, sima_.getWorkorder(workorder).status.id);
	}

	static int kontroll(String description, int material) {
		// Type 3 with its material in attribute 0.
		int id = registration(3, description, 59.9, 10.7);
		Feature2Struct f = sima_.getFeature2(id);
		f.attributes.get(0).value_int = material;
		sima_.saveFeature2(f);
		return id;
	}

	/** Picks the entry with that text in a spinner, as a tap in its drop-down does. */
	static void pick(Spinner spinner, String text) {
		for (int i = 0; i < spinner.getCount(); i++)
			if (text.equals(spinner.getItemAtPosition(i).toString())) {
				// Idle so the selection listener that the spinner posts can run.
				spinner.setSelection(i);
				idle();
				return;
			}
		// Fails when no entry has that text.
		throw new AssertionError("no " + text);
	}

	static View filterRow(RegistrationFilter filter, int position) {
		RecyclerView rows = (RecyclerView) filter.findViewById(R.id.filterlist);
		// The RecyclerView is measured and laid out at 480 by 800 so its rows get view holders;
		// without a layout, findViewHolderForAdapterPosition returns null.
		rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		rows.layout(0, 0, 480, 800);
		idle();
		return rows.findViewHolderForAdapterPosition(position).itemView;
	}

	@Test
	public void filtersByDescriptionAndList() throws Exception {
		kontroll("Kum ved skolen", 1);
		int wanted = kontroll("Kum ved skolen", 2);
		kontroll("Kum ved kirken", 2);
		Sima24Activity main = main();
		Equipment equipment = equipment(main, "Kontroll");
		final ListView list = list(equipment);
		// All three Kontroll registrations are listed before filtering.
		assertEquals(3, list.getCount());
		equipment.getView().findViewById(R.id.filter).performClick();
		Intent intent = next(main);
		ActivityController<RegistrationFilter> controller = Robolectric.buildActivity(RegistrationFilter.class, intent).setup();
		RegistrationFilter filter = controller.get();
		pick((Spinner) filterRow(filter, 0).findViewById(R.id.filter), "Beskrivelse");
		pick((Spinner) filterRow(filter, 0).findViewById(R.id.value), "Kum ved skolen");
		pick((Spinner) filterRow(filter, 1).findViewById(R.id.filter), "Materiale");
		// The value list of the second row is the material enumeration; Plast becomes at27=2 in
		// the where clause below.
		pick((Spinner) filterRow(filter, 1).findViewById(R.id.value), "Plast");
		// Back sets the filter's result from the chosen rows.
		filter.onBackPressed();
		Intent result = shadowOf(filter).getResultIntent();
		// Conditions are joined with AND; trim drops surrounding spaces.
		assertEquals("f.description='Kum ved skolen' AND f.at27=2", result.getStringExtra("whereClause").trim());
		// The result is handed back with the filter's own result code, and the list reloads with
		// the where clause.
		shadowOf(main).receiveResult(intent, shadowOf(filter).getResultCode(), result);
		waitFor(() -> list.getCount() == 1 && list.getItemAtPosition(0) != null);
		assertEquals(wanted, ((Feature2Struct) list.getItemAtPosition(0)).id);
	}

	static GoogleMap map(Fragment fragment) {
		// A one-element array lets the callback store the map; it stays null if the callback has
		// not run after the idle.
		final GoogleMap[] map = new GoogleMap[1];
		((MapView) fragment.getView().findViewById(R.id.map)).getMapAsync(m -> map[0] = m);
		idle();
		return map[0];
	}

	/** The hue a marker's icon was made with (the stand-in keeps what the factory was given). */
	static float hue(Marker marker) throws Exception {
		// The marker's icon and the icon's hue are private fields, so they are read by reflection.
		Field icon = marker.getClass().getDeclaredField("icon_");
		icon.setAccessible(true);
		Field hue = BitmapDescriptor.class.getDeclaredField("hue_");
		hue.setAccessible(true);
		return hue.getFloat(icon.get(marker));
	}

	static Marker markerAt(GoogleMap map, double latitude) {
		// Matches on latitude alone, within 1e-4 degrees (about 11 m).
		for (Marker m : map.getMarkers())
			if (Math.abs(m.getPosition().latitude - latitude) < 1e-4)
				return m;
		throw new AssertionError("no marker at " + latitude);
	}

	static RegistrationMapFragment registrationMap(Sima24Activity main, String typeName) {
		// Grid size 50 is stored before the fragment is added, so its clustering reads it.
		PreferenceManager.getDefaultSharedPreferences(main).edit().putString("cluster_grid_size", "50").commit();
		// The map fragment starts with a known location.
		fix(59.9, 10.7);
		RegistrationMapFragment fragment = add(main, new RegistrationMapFragment());
		chooseType(main, fragment.getView().findViewById(R.id.registrationtype), typeName);
		return fragment;
	}

	@Test
	public void mapShowsClustersAndSingleMarkersAndTheTappedOne() throws Exception {
		registration(2, "Kum A", 59.9, 10.7);
		// B is 0.00001° (about 1 m) north of A, so the two form one cluster at their mean latitude
		// 59.900005. C is 0.002° (about 220 m) away and stays a single marker.
		registration(2, "Kum B", 59.90001, 10.7);
		int single = registration(2, "Kum C", 59.902, 10.7);
		// C gets an open deviation.
		deviation(single, "Lokk mangler");
		Sima24Activity main = main();
		RegistrationMapFragment fragment = registrationMap(main, "Kum");
		final GoogleMap map = map(fragment);
		waitFor(() -> map.getMarkers().size() == 2);
		Marker cluster = markerAt(map, 59.900005);
		Marker one = markerAt(map, 59.902);
		// Clusters cannot be dragged; single markers can.
		assertFalse(cluster.isDraggable());
		assertTrue(one.isDraggable());
		assertEquals(BitmapDescriptorFactory.HUE_RED, hue(one), 0);

		map.performMarkerClick(one);
		final TextView name = (TextView) fragment.getView().findViewById(R.id.name);
		// The detail panel shows Laster... until its load finishes.
		waitFor(() -> !"Laster...".equals(name.getText().toString()));
		// The name is built from the type name and the registration's id.
		assertEquals("Kum " + single, name.getText().toString());
		assertEquals("Kum C", ((TextView) fragment.getView().findViewById(R.id.description)).getText().toString());
		TextView newDeviation = (TextView) fragment.getView().findViewById(R.id.new_deviation);
		// The panel offers a new deviation on the tapped registration.
		assertEquals(View.VISIBLE, newDeviation.getVisibility());
		assertEquals("Nytt avvik", newDeviation.getText().toString());
		RecyclerView deviations = (RecyclerView) fragment.getView().findViewById(R.id.deviations);
		// The deviation created for C is listed in the panel.
		assertEquals(1, deviations.getAdapter().getItemCount());
	}

	@Test
	public void reportsADeviationOnTheTappedRegistration() throws Exception {
		int kum = registration(2, "Kum C", 59.902, 10.7);
		Sima24Activity main = main();
		RegistrationMapFragment fragment = registrationMap(main, "Kum");
		final GoogleMap map = map(fragment);
		waitFor(() -> map.getMarkers().size() == 1);
		map.performMarkerClick(map.getMarkers().get(0));
		final TextView name = (TextView) fragment.getView().findViewById(R.id.name);
		waitFor(() -> !"Laster...".equals(name.getText().toString()));
		fragment.getView().findViewById(R.id.new_deviation).performClick();
		Intent edit = next(main);
		assertEquals(Feature2Dialog.class.getName(), edit.getComponent().getClassName());
		// A new deviation is type 4 and open, points to the tapped registration in attribute 2,
		// and starts at its position.
		assertEquals(4, edit.getIntExtra("registrationTypeValue", 0));
		Feature2Struct deviation = sima_.getFeature2(edit.getIntExtra("featureId", 0));
		assertEquals(1, deviation.attributes.get(0).value_int);
		assertEquals(kum, deviation.attributes.get(2).value_int);
		assertEquals(59.902, deviation.startPosition.latitude, 1e-9);
		Feature2Dialog dialog = start(Feature2Dialog.class, edit);
		ListView rows = registrationRows(dialog);
		// The editor shows status 1 as Åpen and the parent under Gjelder by its description.
		assertEquals("Åpen", value(rows, "Status"));
		assertEquals("Kum C", value(rows, "Gjelder"));
	}

	@Test
	public void reportsADeviationOnTheTappedTrafficSign() throws Exception {
		Sima24Activity main = main();
		RegistrationMapFragment fragment = registrationMap(main, "Skilt");
		final GoogleMap map = map(fragment);
		// The camera is moved to this point at zoom 17 before waiting for the one sign marker.
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(59.9125, 10.77), 17));
		waitFor(() -> map.getMarkers().size() == 1);
		map.performMarkerClick(map.getMarkers().get(0));
		final TextView newDeviation = (TextView) fragment.getView().findViewById(R.id.new_deviation);
		waitFor(() -> newDeviation.getVisibility() == View.VISIBLE);
		newDeviation.performClick();
		Intent edit = next(main);
		Feature2Struct deviation = sima_.getFeature2(edit.getIntExtra("featureId", 0));
		assertEquals(1, deviation.attributes.get(0).value_int);
		// Attribute 2 holds the sign's id 501, and the road reference comes with the sign.
		assertEquals(501, deviation.attributes.get(2).value_int);
		assertEquals(59.9125, deviation.startPosition.latitude, 1e-9);
		assertEquals(6, deviation.startRoadRef.roadno);
	}

	/** The server's answer to the registration types, not a list of types. */
	@Implements(value = Sima24Manager.class, isInAndroidSdk = false)
	public static class ShadowUnreadableTypes extends ShadowSima24Manager {
		@Implementation
		protected String execute(String url, int type, String objects) {
			// For the registration-type URL the manager gets a JSON array holding a number instead
			// of type objects; every other request goes on as before.
			return url.contains("/registrationtypes") ? "[1]" : super.execute(url, type, objects);
		}
	}

	@Test
	@Config(shadows = ShadowUnreadableTypes.class)
	public void mapWithUnreadableTypesOpensWithNothingToCreateOrFilter() throws Exception {
		Sima24Activity main = main();
		RegistrationMapFragment fragment = add(main, new RegistrationMapFragment());
		// With no types read, creating is disabled and the filter button starts nothing.
		assertFalse(fragment.getView().findViewById(R.id.camera).isEnabled());
		// Activities started earlier are cleared so that the null check refers only to the filter
		// click.
		shadowOf(main).clearNextStartedActivities();
		fragment.getView().findViewById(R.id.filter).performClick();
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void tappingAMarkerOfATypeWithoutAGetterShowsNothing() throws Exception {
		// A type of feature type 14 is seeded before the activity reads the types.
		Sima24Store.seedArray("registrationtypes").put(new JSONObject().put("featureTypeId", 14).put("name", "Kunde"));
		Sima24Activity main = main();
		RegistrationMapFragment fragment = registrationMap(main, "Kunde");
		map(fragment);
		// The click handler is called directly with a marker built here.
		fragment.onClusterItemClick(new MapMarker(7, 1, new MarkerOptions(), null));
		// Nothing visible changes to wait for, so settle waits until the background pools are idle
		// and their results delivered.
		Host.settle();
		assertEquals(View.GONE, fragment.getView().findViewById(R.id.new_deviation).getVisibility());
	}

	@Test
	public void closesTheDeviationsOfAWorkorder() throws Exception {
		int deviation = deviation(registration(2, "Kum 7", 59.9, 10.7), "Lokk mangler");
		int workorder = workorder(deviation);
		Sima24Activity main = main();
		RegistrationMapFragment fragment = registrationMap(main, "Arbeidsordre");
		final GoogleMap map = map(fragment);
		waitFor(() -> map.getMarkers().size() == 1);
		map.performMarkerClick(map.getMarkers().get(0));
		final TextView close = (TextView) fragment.getView().findViewById(R.id.new_deviation);
		waitFor(() -> close.getVisibility() == View.VISIBLE);
		// On a work order's marker the panel button closes deviations instead of creating one.
		assertEquals("Lukk avvik", close.getText().toString());
		close.performClick();
		Intent intent = next(main);
		// DeviationEditor gets the intent through a Parcel, as on a device.
		DeviationEditor editor = start(DeviationEditor.class, parcelled(intent));
		Spinner status = (Spinner) editor.findViewById(R.id.status);
		// Two statuses are offered with Lukket preselected; Utbedret is stored as 3, as checked
		// below.
		assertEquals(2, status.getCount());
		assertEquals("Lukket", status.getSelectedItem().toString());
		pick(status, "Utbedret");
		((TextView) editor.findViewById(R.id.comment)).setText("Nytt lokk");
		editor.findViewById(R.id.save).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
		Feature2Struct f = sima_.getFeature2(deviation);
		assertEquals(3, f.attributes.get(0).value_int);
		// The comment is added to the description on a new line.
		assertEquals("Lokk mangler\nNytt lokk", f.description);
		// Saving the deviation also moves the work order's status to 937.
		assertEquals(937, sima_.getWorkorder(workorder).status.id);
		shadowOf(main).receiveResult(intent, Activity.RESULT_OK, null);
		// After the result, the closed work order's marker leaves the map.
		waitFor(() -> map.getMarkers().isEmpty());
	}

	@Test
	public void attachesChildrenOnTheirMap() throws Exception {
		int parent = kontroll("Kontroll 1", 1);
		int child = registration(5, "Sluk 1", 59.9005, 10.7);
		Sima24Activity main = main();
		RegistrationMapFragment fragment = registrationMap(main, "Kontroll");
		final GoogleMap map = map(fragment);
		waitFor(() -> map.getMarkers().size() == 1);
		map.performMarkerClick(map.getMarkers().get(0));
		final TextView children = (TextView) fragment.getView().findViewById(R.id.new_deviation);
		waitFor(() -> children.getVisibility() == View.VISIBLE);
		assertEquals("Koble sluk", children.getText().toString());
		children.performClick();
		Intent intent = next(main);
		// The child chooser receives the parent's id.
		assertEquals(parent, intent.getIntExtra("parentid", 0));
		ChooseChildrenDialog dialog = start(ChooseChildrenDialog.class, parcelled(intent));
		idle();
		// The chooser's first fragment holds its map.
		final GoogleMap childMap = map(dialog.getSupportFragmentManager().getFragments().get(0));
		// The map shows the parent and the candidate child.
		waitFor(() -> childMap.getMarkers().size() == 2);
		Marker sluk = markerAt(childMap, 59.9005);
		assertEquals(BitmapDescriptorFactory.HUE_RED, hue(sluk), 0);
		childMap.performMarkerClick(sluk);
		// Tapping turns the child's marker from red to green, marking it chosen.
		assertEquals(BitmapDescriptorFactory.HUE_GREEN, hue(sluk), 0);
		dialog.onBackPressed();
		waitFor(() -> dialog.isFinishing());
		// On back, the chosen child gets the parent's id in attribute 1.
		assertEquals(parent, sima_.getFeature2(child).attributes.get(1).value_int);
	}

	@Test
	public void picksAValueLevelByLevel() throws Exception {
		// Starts the picker for attribute type 228 with list 1, no current value and the legend
		// Skadetype.
		Intent intent = new Intent(app(), RegistrationValueDialog.class).putExtra("attributetypeid", 228)
				.putExtra("listid", 1).putExtra("valueid", 0).putExtra("legend", "Skadetype");
		RegistrationValueDialog dialog = start(RegistrationValueDialog.class, intent);
		ListView levels = dialog.getListView();
		assertEquals("Vegdekke", levels.getItemAtPosition(0).toString());
		assertEquals("Hull", levels.getItemAtPosition(1).toString());
		// Tapping a level opens a dialog of its entries; item 1 there moves the list to the level
		// holding Rekkverk.
		shadowOf(levels).performItemClick(0);
		shadowOf(((AlertDialog) dialog()).getListView()).performItemClick(1);
		assertEquals("Rekkverk", levels.getItemAtPosition(0).toString());
		assertEquals("Påkjørt", levels.getItemAtPosition(1).toString());
		// Picking item 1 on the second level gives value id 22 in the result.
		shadowOf(levels).performItemClick(1);
		shadowOf(((AlertDialog) dialog()).getListView()).performItemClick(1);
		dialog.onBackPressed();
		assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
		assertEquals(22, shadowOf(dialog).getResultIntent().getIntExtra("valueid", 0));
		assertEquals(228, shadowOf(dialog).getResultIntent().getIntExtra("attributetypeid", 0));
	}

	@Test
	public void setsStartAndEndPositionWithRoadReference() throws Exception {
		int id = registration(1, "Hull", 0, 0);
		// Two positions: start and end.
		Intent intent = new Intent(app(), PositionDialog.class).putExtra("featureid", id)
				.putExtra("numpositions", 2);
		PositionDialog dialog = start(PositionDialog.class, intent);
		fix(59.9, 10.7);
		dialog.findViewById(R.id.get_startposition).performClick();
		// Taking the start position also fills in the road name of its road reference.
		assertEquals("Storgata", ((TextView) dialog.findViewById(R.id.startroadname)).getText().toString());
		fix(59.9045, 10.7);
		// The first Button in the end holder takes the end position.
		find(dialog.findViewById(R.id.endpositionholder), Button.class).performClick();
		((TextView) dialog.findViewById(R.id.endroadname)).setText("Storgata nord");
		// The show button passes the start latitude to the map activity.
		dialog.findViewById(R.id.show_startposition).performClick();
		assertEquals(59.9, shadowOf(dialog).getNextStartedActivity().getDoubleExtra("latitude", 0), 1e-9);
		dialog.onBackPressed();
		assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
		Intent result = shadowOf(dialog).getResultIntent();
		RoadRef start = result.getParcelableExtra("startRoadref");
		assertEquals(1234, start.roadno);
		// The end lies 0.0045° north, about 500 m, so its metre value is 111 + 500 = 611.
		assertEquals(111, start.frommeter);
		RoadRef end = result.getParcelableExtra("endRoadref");
		assertEquals(611, end.frommeter);
		// The typed street name replaces the looked-up one in the result.
		assertEquals("Storgata nord", end.streetname);
		assertEquals(59.9045, ((GpsPosition) result.getParcelableExtra("endGpsPosition")).latitude, 1e-9);
	}

	@Test
	public void picksAFeatureBySearchAndByGps() throws Exception {
		registration(1, "Hull ved kum", 59.9, 10.7);
		// About 67 km north of the location set below.
		registration(1, "Hull ved skolen", 60.5, 10.7);
		int wanted = registration(1, "Sprekk ved kum", 59.9003, 10.7);
		int id = registration(3, "", 0, 0);
		Feature2Dialog activity = start(Feature2Dialog.class, editIntent(id));
		ListView rows = registrationRows(activity);
		fix(59.9, 10.7);
		clickRow(rows, "Skade");
		Dialog dialog = dialog();
		final ListView features = find(dialog.getWindow().getDecorView(), ListView.class);
		// All three Skade registrations are offered before searching.
		waitFor(() -> features.getCount() == 3 && features.getItemAtPosition(0) != null);
		// The search for kum matches the two descriptions that contain it.
		dialog.findViewById(R.id.search_button).performClick();
		((TextView) dialog.findViewById(R.id.search)).setText("kum");
		waitFor(() -> features.getCount() == 2 && features.getItemAtPosition(0) != null);
		dialog.findViewById(R.id.cancel_search_button).performClick();
		// Ordered by distance; two rows remain.
		dialog.findViewById(R.id.location_button).performClick();
		waitFor(() -> features.getCount() == 2 && features.getItemAtPosition(0) != null);
		// 0.0003° of latitude is about 33 m, shown as 33m before the description.
		assertEquals("33m - Sprekk ved kum", texts(features.getAdapter().getView(1, null, features)).replace("|", "").trim());
		shadowOf(features).performItemClick(1);
		idle();
		assertEquals("Sprekk ved kum", value(rows, "Skade"));
		activity.onBackPressed();
		waitFor(() -> activity.isFinishing());
		// Attribute 5 holds the chosen registration's id.
		assertEquals(wanted, sima_.getFeature2(id).attributes.get(5).value_int);
	}

	/** A small JPEG, as a camera or a gallery writes it. */
	static void writeJpeg(OutputStream out) throws Exception {
		// A 64 by 48 green bitmap compressed at quality 90; the stream is closed here, so callers
		// pass a new one.
		Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.GREEN);
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
	}

	static AttachmentsFragment attachments(FragmentActivity activity) {
		idle();
		for (Fragment f : activity.getSupportFragmentManager().getFragments())
			if (f instanceof AttachmentsFragment)
				return (AttachmentsFragment) f;
		throw new AssertionError();
	}

	@Test
	public void attachesFromCameraAndFileFetchesAndOpens() throws Exception {
		// savePicture gives the stored picture an id; the registration refers to it with an empty
		// filename, which the fetch below fills in.
		Picture stored = sima_.savePicture(picture("lagret.jpg"));
		int id = registration(1, "Hull", 0, 0);
		Feature2Struct f = sima_.getFeature2(id);
		Picture onServer = new Picture();
		onServer.id = stored.id;
		onServer.filename = "";
		onServer.description = "";
		f.pictures.add(onServer);
		sima_.saveFeature2(f);
		Feature2Dialog activity = start(Feature2Dialog.class, editIntent(id));
		AttachmentsFragment attachments = attachments(activity);

		attachments.getView().findViewById(R.id.camera).performClick();
		Intent camera = next(activity);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The photo is written where the camera intent asked before the result is returned.
		writeJpeg(new FileOutputStream(file(activity, (Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))));
		shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
		assertEquals(2, attachments.getAttachments().size());
		// The camera photo is saved and gets a positive id.
		assertTrue(attachments.getAttachments().get(1).id > 0);

		attachments.getView().findViewById(R.id.add_attachment).performClick();
		Intent chooser = next(activity);
		// The add button starts a chooser that wraps an ACTION_GET_CONTENT intent.
		assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		File picked = new File(activity.getExternalCacheDir(), "kum.jpg");
		writeJpeg(new FileOutputStream(picked));
		// A content uri of the app's provider for the picked file, returned as a chooser would
		// return it.
		Uri uri = FileProvider.getUriForFile(activity, "no.syromex.fdv.provider", picked);
		shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(uri));
		assertEquals(3, attachments.getAttachments().size());
		// The attached file keeps its name kum.jpg in the path the manager gives.
		assertTrue(sima_.getPicturePath(activity.getExternalCacheDir().getAbsolutePath(), attachments.getAttachments().get(2)).endsWith("kum.jpg"));

		attachments.getView().findViewById(R.id.get_attachments).performClick();
		// Fetching fills in the filename of the attachment that had none.
		waitFor(() -> attachments.getAttachments().get(0).filename.length() > 0);

		ListView list = list(attachments);
		// Item 2 is the picked file; opening it starts an ACTION_VIEW intent on a non-empty JPEG.
		shadowOf(list).performItemClick(2);
		Intent view = next(activity);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("image/jpeg", view.getType());
		assertTrue(file(activity, view.getData()).length() > 0);

		activity.onBackPressed();
		waitFor(() -> activity.isFinishing());
		// Back saves all three pictures with the registration.
		assertEquals(3, sima_.getFeature2(id).pictures.size());
	}

	/** The file behind a uri of the app's FileProvider (res/xml/file_paths). */
	static File file(Activity activity, Uri uri) {
		// The first path segment names the provider root: pictures maps to the external pictures
		// directory, anything else to the external cache.
		String root = uri.getPathSegments().get(0);
		File dir = root.equals("pictures") ? activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
				: activity.getExternalCacheDir();
		return new File(dir, uri.getLastPathSegment());
	}

	static Picture picture(String name) throws Exception {
		// Written into the internal cache; the Picture carries only the path and an empty
		// description.
		File file = new File(app().getCacheDir(), name);
		writeJpeg(new FileOutputStream(file));
		Picture p = new Picture();
		p.filename = file.getAbsolutePath();
		p.description = "";
		return p;
	}

	@Test
	public void projectWindowAndSelectMode() throws Exception {
		int project = registration(6, "Prosjekt Nord", 0, 0);
		int kum = registration(2, "Kum 7", 0, 0);
		Sima24Activity main = main();
		NavigationView drawer = (NavigationView) main.findViewById(R.id.nav_view);
		assertTrue(drawer.getMenu().findItem(R.id.nav_project).isVisible());
		drawer.getMenu().performIdentifierAction(R.id.nav_project, 0);
		RegistrationActivity window = start(RegistrationActivity.class, started(main, RegistrationActivity.class));
		assertEquals("Prosjekt", window.getTitle().toString());
		ListView projects = (ListView) window.findViewById(android.R.id.list);
		// The project window lists the one Prosjekt registration.
		waitFor(() -> projects.getCount() == 1 && projects.getItemAtPosition(0) != null);
		assertEquals(project, ((Feature2Struct) projects.getItemAtPosition(0)).id);

		// Select mode, limited to feature type 2, with the work-order button hidden.
		Intent select = new Intent(main, RegistrationActivity.class).putExtra("featureTypeFilter", 2).putExtra("selectmode", true)
				.putExtra("hideWorkorderButton", true);
		RegistrationActivity picker = start(RegistrationActivity.class, select);
		ListView all = (ListView) picker.findViewById(android.R.id.list);
		waitFor(() -> all.getCount() == 2 && all.getItemAtPosition(0) != null);
		shadowOf(all).performItemClick(row(all, kum));
		// In select mode a tap finishes at once with the chosen id and its feature type.
		assertTrue(picker.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		assertEquals(kum, shadowOf(picker).getResultIntent().getIntExtra("featureid", 0));
		assertEquals(2, shadowOf(picker).getResultIntent().getIntExtra("featuertypeid", 0));
	}

	static int sluk(String description, int kontroll) {
		// Type 5 with its parent kontroll's id in attribute 1; passing 0 leaves it without one.
		int id = registration(5, description, 59.9, 10.7);
		Feature2Struct f = sima_.getFeature2(id);
		f.attributes.get(1).value_int = kontroll;
		sima_.saveFeature2(f);
		return id;
	}

	@Test
	public void hierarchicalPageChoosesTheParentAndAddsChildren() throws Exception {
		int kontroll = kontroll("Kontroll 1", 1);
		int child = sluk("Sluk 1", kontroll);
		sluk("Sluk 2", 0);
		Sima24Activity main = main();
		RegistrationFragment page = new RegistrationFragment();
		Bundle args = new Bundle();
		args.putInt("id", 1);
		page.setArguments(args);
		add(main, page);
		ListView ancestors = list(page);
		// One ancestor row, not yet chosen.
		assertEquals(1, ancestors.getCount());
		final ListView objects = (ListView) page.getView().findViewById(R.id.object_list);
		waitFor(() -> objects.getCount() == 1 && objects.getItemAtPosition(0) != null);
		// Only Sluk 2, whose parent is 0, is listed while no parent is chosen.
		assertEquals("Sluk 2", ((Feature2Struct) objects.getItemAtPosition(0)).description);
		// New registrations stay disabled until a parent is chosen.
		assertFalse(page.getView().findViewById(R.id.new_registration_fab).isEnabled());
		shadowOf(ancestors).performItemClick(0);
		Intent choose = next(main);
		assertTrue(choose.getBooleanExtra("selectmode", false));
		// The parent chooser is limited to the Kontroll type, value 3.
		assertEquals(3, ((Registrationtype) choose.getParcelableExtra("registrationTypeFilter")).registrationTypeValue);
		shadowOf(main).receiveResult(choose, Activity.RESULT_OK, new Intent().putExtra("featuertypeid", 2).putExtra("featureid", kontroll));
		// The ancestor row now shows the chosen parent.
		assertTrue(texts(ancestors.getAdapter().getView(0, null, ancestors)).contains("Kontroll 1"));
		// The objects list reloads with the chosen parent's child.
		waitFor(() -> objects.getCount() == 1 && objects.getItemAtPosition(0) != null
				&& ((Feature2Struct) objects.getItemAtPosition(0)).id == child);
		fix(59.9, 10.7);
		page.getView().findViewById(R.id.new_registration_fab).performClick();
		// The new registration is a Sluk under the chosen parent.
		Feature2Struct created = sima_.getFeature2(started(main, Feature2Dialog.class).getIntExtra("featureId", 0));
		assertEquals(5, created.registrationTypeValue);
		assertEquals(kontroll, created.attributes.get(1).value_int);
	}

	@Test
	public void registersFromAPhoto() throws Exception {
		// A photo in the external pictures directory, which registering removes.
		File photo = new File(app().getExternalFilesDir(Environment.DIRECTORY_PICTURES), "20240315_101500.jpg");
		writeJpeg(new FileOutputStream(photo));
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(59.9);
		location.setLongitude(10.7);
		location.setTime(System.currentTimeMillis());
		// The extras a caller passes: photo path, offered types, location and satellite count.
		Intent intent = new Intent(app(), RegistrationtypesActivity.class).putExtra("mediafile", photo.getAbsolutePath())
				.putParcelableArrayListExtra("registrationtypes", new ArrayList<>(Arrays.asList(new RegistrationManager().getRegistrationtypes())))
				.putExtra("location", location).putExtra("numsatellitesinfix", 7);
		RegistrationtypesActivity activity = start(RegistrationtypesActivity.class, intent);
		ListView types = activity.getListView();
		// Waits until the photo has been processed and its progress dialog is gone.
		waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("progressdialog") == null && !activity.isProcessing_);
		// Row 1 is the type with value 2.
		shadowOf(types).performItemClick(1);
		Intent edit = next(activity);
		assertEquals(Feature2Dialog.class.getName(), edit.getComponent().getClassName());
		Feature2Struct f = sima_.getFeature2(edit.getIntExtra("featureId", 0));
		assertEquals(2, f.registrationTypeValue);
		assertEquals(59.9, f.startPosition.latitude, 1e-9);
		assertEquals(1, f.pictures.size());
		assertTrue(f.pictures.get(0).id > 0);
		// The photo file is gone once it is attached.
		assertFalse(photo.exists());
		shadowOf(activity).receiveResult(edit, Activity.RESULT_OK, null);
		// The registration id is passed on in the result.
		assertEquals(f.id, shadowOf(activity).getResultIntent().getIntExtra("featureid", 0));

		// with one type, the photo is processed before the registration takes it
		writeJpeg(new FileOutputStream(photo));
		// With a single offered type there is no list choice, so the editor is started directly.
		RegistrationtypesActivity single = start(RegistrationtypesActivity.class, new Intent(intent)
				.putParcelableArrayListExtra("registrationtypes", new ArrayList<>(Arrays.asList(new RegistrationManager().getRegistrationtypes()[1]))));
		waitFor(() -> !single.isProcessing_);
		idle();
		// No message dialog is left after processing.
		assertNull(single.getSupportFragmentManager().findFragmentByTag("messagedialog"));
		Feature2Struct g = sima_.getFeature2(next(single).getIntExtra("featureId", 0));
		assertEquals(1, g.pictures.size());
		assertFalse(photo.exists());
	}

	@Test
	public void quickRegistrationButtons() throws Exception {
		int project = registration(6, "Prosjekt Nord", 0, 0);
		TimeZone zone = TimeZone.getDefault();
		// With Oslo as the default zone, 23:30 UTC on 2024-03-15 is 00:30 on the 16th locally; the
		// stored date 20240315 and time 233000 show that the position keeps UTC.
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Oslo"));
		try {
			Sima24Activity main = main();
			// the device's notification sound, which the beep plays
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(main,
					RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)),
					new ShadowMediaPlayer.MediaInfo(300, 0));
			QuickRegistration quick = add(main, new QuickRegistration());
			Button projectButton = (Button) quick.getView().findViewById(R.id.project_button);
			assertEquals(View.VISIBLE, projectButton.getVisibility());
			projectButton.performClick();
			final ListView projects = find(dialog().getWindow().getDecorView(), ListView.class);
			waitFor(() -> projects.getCount() == 1 && projects.getItemAtPosition(0) != null);
			shadowOf(projects).performItemClick(0);
			assertEquals("Prosjekt Nord", projectButton.getText().toString());

			fix(59.9, 10.7, Instant.parse("2024-03-15T23:30:00Z").toEpochMilli());
			ListView buttons = (ListView) quick.getView().findViewById(R.id.list);
			// The buttons come from the configured types; the first is Hull.
			assertEquals("Hull", buttons.getItemAtPosition(0));
			shadowOf(buttons).performItemClick(0);
			// The first quick registration is read back under id -2.
			Feature2Struct hull = sima_.getFeature2(-2);
			assertEquals(1, hull.registrationTypeValue);
			// The button presets attribute 0 to 11.
			assertEquals(11, hull.attributes.get(0).value_int);
			assertEquals(20240315, hull.startPosition.date);
			assertEquals(233000, hull.startPosition.time);
			assertEquals("Storgata", hull.startRoadRef.streetname);
			// The vibrator ran for 300 ms.
			assertEquals(300, shadowOf((Vibrator) main.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

			shadowOf(buttons).performItemClick(1);
			// The second button first asks the camera for a photo.
			Intent camera = next(main);
			assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
			writeJpeg(new FileOutputStream(file(main, (Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))));
			shadowOf(main).receiveResult(camera, Activity.RESULT_OK, null);
			Feature2Struct kum = sima_.getFeature2(-3);
			assertEquals(2, kum.registrationTypeValue);
			// This registration has no road reference, unlike Hull.
			assertNull(kum.startRoadRef);
			assertEquals(1, kum.pictures.size());
			assertTrue(kum.pictures.get(0).id > 0);
			// The project chosen at the start stays the active one.
			assertEquals(project, new QuickRegistrationManager().getActiveProject(main));
		} finally {
			// The default zone is restored even if an assertion failed.
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void workorderFromARegistrationStaysBehindTheLicence() throws Exception {
		int id = registration(1, "Hull ved kum", 59.9, 10.7);
		Sima24Activity main = main();
		ListView list = (ListView) equipment(main, "Skade").getView().findViewById(android.R.id.list);
		// Without the licence the context menu has no create-work-order item, and the editor hides
		// its button.
		assertFalse(hasContextItem(list, row(list, id), "Opprett arbeidsordre"));
		Feature2Dialog edit = start(Feature2Dialog.class, editIntent(id));
		idle();
		assertEquals(View.GONE, edit.findViewById(R.id.create_workorder).getVisibility());

		// past the licence: the work-order screen as the callers start it
		Intent intent = new Intent(main, WorkorderActivity.class).putExtra("associated_featureid", id);
		// The work-order screen is started the way its callers start it, with the registration's
		// id.
		ActivityController<WorkorderActivity> controller = Robolectric.buildActivity(WorkorderActivity.class, intent).setup();
		Bundle state = new Bundle();
		// Saving the state exposes the work order that the screen built from the registration.
		controller.saveInstanceState(state);
		Workorder wo = state.getParcelable("workorder");
		assertEquals(id, wo.features.get(0).id);
		assertEquals("Hull ved kum", wo.description);
		assertEquals(59.9, wo.startPosition.latitude, 1e-9);
	}
}
