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
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import no.syromex.feature2.Feature2Dialog;
import no.syromex.feature2.RegistrationAttribute;
import no.syromex.workorder.WorkorderActivity;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class RegistrationJobsTest {
	private final Sima24Manager sima_ = new Sima24Manager();

	@Before
	public void setUp() throws Exception {
		Host.prepare();
		new ProjectManager(RuntimeEnvironment.getApplication()).login("", "ola", "veg2024");
	}

	static <F extends Fragment> F add(FragmentActivity activity, F fragment) {
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
		return fragment;
	}

	/** Runs the main looper until the condition holds (loaders work on AsyncTask threads). */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return;
			Thread.sleep(10);
		}
		throw new AssertionError("timed out");
	}

	/** A GPS fix as the device's GPS provider delivers it. */
	static void fix(double latitude, double longitude) {
		fix(latitude, longitude, System.currentTimeMillis());
	}

	static void fix(double latitude, double longitude, long time) {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setAccuracy(5);
		location.setTime(time);
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(lm).simulateLocation(location);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static Registrationtype type(int configuration) {
		for (Registrationtype t : new RegistrationManager().getRegistrationtypes())
			if (t.featureTypeId == 2 && t.registrationTypeValue == configuration)
				return t;
		throw new AssertionError();
	}

	int registration(int configuration, String description, double latitude, double longitude) {
		int id = sima_.createRegistration(type(configuration));
		Feature2Struct f = sima_.getFeature2(id);
		f.description = description;
		if (latitude != 0) {
			f.startPosition = new no.syromex.gps.GpsPosition();
			f.startPosition.latitude = latitude;
			f.startPosition.longitude = longitude;
		}
		sima_.saveFeature2(f);
		return id;
	}

	/** The registration as the server has it after a send: a positive id, nothing unsent. */
	int fromServer(int id) {
		Feature2Struct f = sima_.getFeature2(id);
		sima_.deleteRegistration(f);
		f.id = 5000 - id;
		sima_.saveFeature2(f);
		new ProjectManager(RuntimeEnvironment.getApplication()).sendToServer(null);
		return f.id;
	}

	static void chooseType(Activity activity, View button, String name) {
		button.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView list = dialog.getListView();
		for (int i = 0; i < list.getCount(); i++)
			if (name.equals(list.getItemAtPosition(i).toString()))
				shadowOf(list).performItemClick(i);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static Equipment equipment(Sima24Activity activity, String typeName) throws Exception {
		final Equipment equipment = add(activity, new Equipment());
		chooseType(activity, equipment.getView().findViewById(R.id.registrationtype), typeName);
		final ListView list = (ListView) equipment.getView().findViewById(android.R.id.list);
		waitFor(() -> list.getCount() == 0 || list.getItemAtPosition(0) != null);
		return equipment;
	}

	static Sima24Activity main() {
		return Robolectric.buildActivity(Sima24Activity.class).setup().get();
	}

	@Test
	public void job23ListsUnsentRegistrationsOfTheType() throws Exception {
		fromServer(registration(1, "Hull", 0, 0));
		int unsent = registration(1, "Sprekk", 0, 0);
		Sima24Activity activity = main();
		RegistrationListDialog list = add(activity, new RegistrationListDialog());
		final ListView lv = (ListView) list.getView().findViewById(android.R.id.list);
		waitFor(() -> lv.getCount() == 1 && lv.getItemAtPosition(0) != null);
		assertEquals(unsent, ((Feature2Struct) lv.getItemAtPosition(0)).id);
		assertTrue(list.getView().findViewById(R.id.send_to_server).isEnabled());
	}

	static android.widget.AbsListView.OnScrollListener scrollListener(ListView list) throws Exception {
		java.lang.reflect.Field f = android.widget.AbsListView.class.getDeclaredField("mOnScrollListener");
		f.setAccessible(true);
		return (android.widget.AbsListView.OnScrollListener) f.get(list);
	}

	static String texts(View view) {
		if (view instanceof TextView)
			return ((TextView) view).getText().toString();
		StringBuilder s = new StringBuilder();
		if (view instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++)
				s.append(texts(((android.view.ViewGroup) view).getChildAt(i))).append('|');
		return s.toString();
	}

	@Test
	public void job24BrowsesInPagesAndByGpsDistance() throws Exception {
		for (int i = 0; i < 28; i++)
			registration(2, "Kum " + i, 60.0, 10.0);
		registration(2, "Nær", 59.9001, 10.7);
		registration(2, "Nærmest", 59.9, 10.7001);
		Sima24Activity activity = main();
		Equipment equipment = equipment(activity, "Kum");
		final ListView list = (ListView) equipment.getView().findViewById(android.R.id.list);
		TextView numobjects = (TextView) equipment.getView().findViewById(R.id.numobjects);
		assertEquals("1-25 av 30", numobjects.getText().toString());
		assertEquals(26, list.getCount());
		assertNull(list.getItemAtPosition(25));

		android.widget.AbsListView.OnScrollListener scroll = scrollListener(list);
		scroll.onScrollStateChanged(list, android.widget.AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
		scroll.onScroll(list, 16, 10, 26);
		waitFor(() -> list.getCount() == 30);
		assertEquals("1-30 av 30", numobjects.getText().toString());

		equipment.getView().findViewById(R.id.filter).performClick();
		Intent filter = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(RegistrationFilter.class.getName(), filter.getComponent().getClassName());
		assertEquals(2, ((Registrationtype) filter.getParcelableExtra("registrationtype")).registrationTypeValue);
		Intent result = new Intent().putExtra("whereClause", "").putExtra("jsonWhereClause", "[{\"id\":-5,\"name\":\"gps\",\"value\":100}]");
		shadowOf(activity).receiveResult(filter, Activity.RESULT_OK, result);
		waitFor(() -> list.getCount() == 0);
		fix(59.9, 10.7);
		waitFor(() -> list.getCount() == 2 && list.getItemAtPosition(0) != null);
		assertEquals("Nærmest", ((Feature2Struct) list.getItemAtPosition(0)).description);
		assertTrue(texts(list.getAdapter().getView(1, null, list)).contains("|11|"));
	}

	/** Long-presses a row and picks an entry of its context menu. */
	static void contextItem(ListView list, int position, String title) {
		shadowOf(Looper.getMainLooper()).idle();
		View child = list.getChildAt(position - list.getFirstVisiblePosition());
		assertTrue(list.showContextMenuForChild(child));
		shadowOf(Looper.getMainLooper()).idle();
		ListView menu = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < menu.getCount(); i++) {
			if (title.equals(menu.getItemAtPosition(i).toString())) {
				shadowOf(menu).performItemClick(i);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("no " + title);
	}

	static boolean hasContextItem(ListView list, int position, String title) {
		View child = list.getChildAt(position - list.getFirstVisiblePosition());
		list.showContextMenuForChild(child);
		shadowOf(Looper.getMainLooper()).idle();
		android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
		ListView menu = dialog.getListView();
		boolean found = false;
		for (int i = 0; i < menu.getCount(); i++)
			found |= title.equals(menu.getItemAtPosition(i).toString());
		dialog.dismiss();
		return found;
	}

	static int row(ListView list, int id) {
		for (int i = 0; i < list.getCount(); i++)
			if (list.getItemAtPosition(i) != null && ((no.syromex.core.Feature) list.getItemAtPosition(i)).id == id)
				return i;
		throw new AssertionError("no row " + id);
	}

	@Test
	public void job42DeletesAnUnsentRegistration() throws Exception {
		int sent = fromServer(registration(2, "Sendt", 0, 0));
		int unsent = registration(2, "Ny", 0, 0);
		Equipment equipment = equipment(main(), "Kum");
		final ListView list = (ListView) equipment.getView().findViewById(android.R.id.list);
		assertFalse(hasContextItem(list, row(list, sent), "Slett"));
		contextItem(list, row(list, unsent), "Slett");
		waitFor(() -> list.getCount() == 1 && list.getItemAtPosition(0) != null);
		assertEquals(sent, ((Feature2Struct) list.getItemAtPosition(0)).id);
		assertNull(sima_.getFeature2(unsent));
	}

	/** The intent as the started activity gets it on a device: through a Parcel. */
	static Intent parcelled(Intent intent) {
		android.os.Parcel parcel = android.os.Parcel.obtain();
		intent.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		Intent copy = Intent.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		return copy;
	}

	static Intent started(Activity activity, Class<?> cls) {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return intent;
	}

	@Test
	public void job25NewRegistrationTakesThePosition() throws Exception {
		Sima24Activity activity = main();
		Equipment equipment = equipment(activity, "Skade");
		fix(59.9, 10.7);
		equipment.getView().findViewById(R.id.new_registration_fab).performClick();
		Intent edit = started(activity, Feature2Dialog.class);
		assertEquals(1, edit.getIntExtra("registrationTypeValue", 0));
		Feature2Struct f = sima_.getFeature2(edit.getIntExtra("featureId", 0));
		assertEquals(59.9, f.startPosition.latitude, 1e-9);
		assertEquals(5, f.attributes.size() + 3);

		Equipment projects = equipment(main(), "Prosjekt");
		projects.getView().findViewById(R.id.new_registration_fab).performClick();
		assertNull(sima_.getFeature2(started(activity, Feature2Dialog.class).getIntExtra("featureId", 0)).startPosition);
	}

	@Test
	public void job26CopyTakesValuesAndTheNewPosition() throws Exception {
		int id = registration(1, "Hull i dekket", 59.0, 10.0);
		Feature2Struct source = sima_.getFeature2(id);
		source.attributes.get(0).value_int = 11;
		source.comment = "Dypt";
		sima_.saveFeature2(source);
		Sima24Activity activity = main();
		Equipment equipment = equipment(activity, "Skade");
		fix(59.9, 10.7);
		ListView list = (ListView) equipment.getView().findViewById(android.R.id.list);
		contextItem(list, row(list, id), "Ny kopi");
		Intent edit = started(activity, Feature2Dialog.class);
		Feature2Struct copy = sima_.getFeature2(edit.getIntExtra("featureId", 0));
		assertTrue(copy.id != id);
		assertEquals("Hull i dekket", copy.description);
		assertEquals("Dypt", copy.comment);
		assertEquals(11, copy.attributes.get(0).value_int);
		assertEquals(59.9, copy.startPosition.latitude, 1e-9);
	}

	@Test
	public void job41ShowsARegistrationReadOnly() throws Exception {
		int id = registration(1, "Hull i dekket", 59.9, 10.7);
		Feature2Struct f = sima_.getFeature2(id);
		f.attributes.get(0).value_int = 11;
		sima_.saveFeature2(f);
		Sima24Activity activity = main();
		Equipment equipment = equipment(activity, "Skade");
		ListView list = (ListView) equipment.getView().findViewById(android.R.id.list);
		shadowOf(list).performItemClick(row(list, id));
		Intent show = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(AttributesDialog.class.getName(), show.getComponent().getClassName());
		AttributesDialog dialog = Robolectric.buildActivity(AttributesDialog.class, show).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		ListView rows = (ListView) dialog.findViewById(android.R.id.list);
		String text = "";
		for (int i = 0; i < rows.getCount(); i++)
			text += ((Map<?, ?>) rows.getItemAtPosition(i)).get("value") + ";";
		assertTrue(text, text.startsWith("Skade;Hull i dekket;") && text.contains("Vegdekke\\Hull;"));
		dialog.findViewById(R.id.map).performClick();
		assertEquals(59.9, shadowOf(dialog).getNextStartedActivity().getDoubleExtra("latitude", 0), 1e-9);
		dialog.findViewById(R.id.edit).performClick();
		Intent edit = shadowOf(dialog).getNextStartedActivityForResult().intent;
		assertEquals(Feature2Dialog.class.getName(), edit.getComponent().getClassName());
		assertEquals(id, edit.getIntExtra("featureId", 0));
	}

	static <V extends View> V find(View root, Class<V> cls) {
		if (cls.isInstance(root))
			return cls.cast(root);
		if (root instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
				V v = find(((android.view.ViewGroup) root).getChildAt(i), cls);
				if (v != null)
					return v;
			}
		return null;
	}

	static Dialog dialog() {
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowDialog.getLatestDialog();
	}

	static void ok(Dialog dialog) {
		((AlertDialog) dialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void clickRow(ListView rows, String name) {
		shadowOf(rows).performItemClick(rowIndex(rows, name));
		shadowOf(Looper.getMainLooper()).idle();
	}

	static int rowIndex(ListView rows, String name) {
		for (int i = 0; i < rows.getCount(); i++)
			if (name.equals(((Map<?, ?>) rows.getItemAtPosition(i)).get("name")))
				return i;
		throw new AssertionError("no row " + name);
	}

	static String value(ListView rows, String name) {
		return (String) ((Map<?, ?>) rows.getItemAtPosition(rowIndex(rows, name))).get("value");
	}

	static void typeIn(ListView rows, String name, String text) {
		clickRow(rows, name);
		Dialog dialog = dialog();
		android.widget.EditText input = find(dialog.getWindow().getDecorView(), android.widget.EditText.class);
		input.setText(text);
		ok(dialog);
	}

	static ListView registrationRows(FragmentActivity activity) {
		shadowOf(Looper.getMainLooper()).idle();
		for (Fragment f : activity.getSupportFragmentManager().getFragments())
			if (f instanceof RegistrationDialog)
				return (ListView) f.getView().findViewById(android.R.id.list);
		throw new AssertionError();
	}

	static Intent editIntent(int id) {
		Feature2Struct f = new Sima24Manager().getFeature2(id);
		return new Intent(RuntimeEnvironment.getApplication(), Feature2Dialog.class).putExtra("featureId", id)
				.putExtra("featureTypeId", 2).putExtra("registrationTypeId", 51)
				.putExtra("registrationTypeValue", f.registrationTypeValue)
				.putExtra("registrationTypeName", new RegistrationManager().getRegistrationTypeName(2, 51, f.registrationTypeValue));
	}

	@Test
	public void job27EditsEveryAttributeKindAndSaves() throws Exception {
		int other = registration(3, "Kum ved skolen", 0, 0);
		Feature2Struct o = sima_.getFeature2(other);
		o.attributes.get(0).value_int = 1;
		o.attributes.get(1).value_string = "Sprukket lokk";
		sima_.saveFeature2(o);
		int damage = registration(1, "Hull ved kum", 0, 0);
		int id = registration(3, "", 0, 0);
		org.robolectric.android.controller.ActivityController<Feature2Dialog> controller = Robolectric.buildActivity(Feature2Dialog.class, editIntent(id)).setup();
		Feature2Dialog activity = controller.get();
		ListView rows = registrationRows(activity);
		fix(59.9, 10.7);

		typeIn(rows, "Beskrivelse", "Kum ved skolen");
		clickRow(rows, "Posisjon");
		clickRow(rows, "Materiale");
		shadowOf(((AlertDialog) dialog()).getListView()).performItemClick(0);
		typeIn(rows, "Kommentar", "Løst lokk");
		clickRow(rows, "Merknad");
		Dialog suggestions = dialog();
		android.widget.Spinner spinner = find(suggestions.getWindow().getDecorView(), android.widget.Spinner.class);
		assertEquals("Sprukket lokk", spinner.getItemAtPosition(1));
		spinner.setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		ok(suggestions);
		typeIn(rows, "Antall", "3");
		typeIn(rows, "Bredde", "1.5");
		clickRow(rows, "Skadetype");
		Intent levels = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(RegistrationValueDialog.class.getName(), levels.getComponent().getClassName());
		shadowOf(activity).receiveResult(levels, Activity.RESULT_OK, new Intent().putExtra("attributetypeid", 228).putExtra("valueid", 12));
		clickRow(rows, "Skade");
		final ListView features = find(dialog().getWindow().getDecorView(), ListView.class);
		waitFor(() -> features.getCount() == 1 && features.getItemAtPosition(0) != null);
		shadowOf(features).performItemClick(0);
		clickRow(rows, "Kontrolldato");
		Dialog date = dialog();
		find(date.getWindow().getDecorView(), android.widget.DatePicker.class).updateDate(2024, 2, 15);
		ok(date);
		clickRow(rows, "Klokkeslett");
		Dialog time = dialog();
		android.widget.TimePicker picker = find(time.getWindow().getDecorView(), android.widget.TimePicker.class);
		picker.setHour(14);
		picker.setMinute(35);
		ok(time);
		clickRow(rows, "Neste kontroll");
		Dialog datetime = dialog();
		no.syromex.widgets.DateTimePicker dtp = find(datetime.getWindow().getDecorView(), no.syromex.widgets.DateTimePicker.class);
		dtp.updateDate(2025, 0, 2);
		dtp.updateTime(8, 15);
		datetime.findViewById(R.id.SetDateTime).performClick();
		clickRow(rows, "Kontrollert");
		clickRow(rows, "Adresse");
		Dialog address = dialog();
		((TextView) address.findViewById(R.id.streetname1)).setText("Storgata 1");
		((TextView) address.findViewById(R.id.postalcode)).setText("0155");
		((TextView) address.findViewById(R.id.town)).setText("Oslo");
		ok(address);

		activity.onBackPressed();
		waitFor(() -> activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		Feature2Struct f = sima_.getFeature2(id);
		assertEquals("Kum ved skolen", f.description);
		assertEquals("Løst lokk", f.comment);
		assertEquals(59.9, f.startPosition.latitude, 1e-9);

		ListView shown = registrationRows(Robolectric.buildActivity(Feature2Dialog.class, editIntent(id)).setup().get());
		assertEquals("Betong", value(shown, "Materiale"));
		assertEquals("Sprukket lokk", value(shown, "Merknad"));
		assertEquals("3", value(shown, "Antall"));
		assertEquals("1.5", value(shown, "Bredde"));
		assertEquals("Vegdekke\\Sprekk", value(shown, "Skadetype"));
		assertEquals("Hull ved kum", value(shown, "Skade"));
		assertEquals(DateTimeHelper.formatDate(20240315), value(shown, "Kontrolldato"));
		assertEquals(DateTimeHelper.formatTime(143500), value(shown, "Klokkeslett"));
		assertTrue(value(shown, "Neste kontroll").length() > 0);
		assertTrue(value(shown, "Kontrollert").length() > 0);
		assertTrue(value(shown, "Adresse").contains("Storgata 1"));
	}

	/** A deviation (Avvik) of a registration, open (status 1). */
	int deviation(int parent, String description) {
		int id = registration(4, description, 59.9, 10.7);
		Feature2Struct f = sima_.getFeature2(id);
		f.attributes.get(0).value_int = 1;
		f.attributes.get(1).value_int = 1;
		f.attributes.get(2).value_int = parent;
		sima_.saveFeature2(f);
		return id;
	}

	/** An accepted work order of the user on a registration. */
	int workorder(int featureId) {
		no.syromex.workorder.Workorder wo = new no.syromex.workorder.Workorder();
		wo.description = "Utbedre";
		wo.workdescription = "Sett på lokk";
		for (EnumValue e : sima_.getEnumValues(19, 194))
			if (e.id == 938)
				wo.status = e;
		wo.assignedTo = 12;
		wo.startPosition = sima_.getFeature2(featureId).startPosition;
		wo.features = new java.util.ArrayList<>();
		wo.features.add(sima_.getFeature2(featureId));
		wo.pictures = new java.util.ArrayList<>();
		wo.items = new java.util.ArrayList<>();
		wo.timelog = new java.util.ArrayList<>();
		return sima_.createWorkorder(wo, 0);
	}

	@Test
	public void job27ClosingTheDeviationClosesItsWorkorder() throws Exception {
		int deviation = deviation(registration(2, "Kum 7", 59.9, 10.7), "Lokk mangler");
		int workorder = workorder(deviation);
		Sima24Activity main = main();
		ListView list = (ListView) equipment(main, "Arbeidsordre").getView().findViewById(android.R.id.list);
		shadowOf(list).performItemClick(0);
		AttributesDialog show = Robolectric.buildActivity(AttributesDialog.class, shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		show.findViewById(R.id.edit).performClick();
		Intent edit = shadowOf(show).getNextStartedActivityForResult().intent;
		assertEquals(deviation, edit.getIntExtra("featureId", 0));
		Feature2Dialog activity = Robolectric.buildActivity(Feature2Dialog.class, edit).setup().get();
		ListView rows = registrationRows(activity);
		clickRow(rows, "Status");
		shadowOf(((AlertDialog) dialog()).getListView()).performItemClick(1);
		activity.onBackPressed();
		waitFor(() -> activity.isFinishing());
		assertEquals(2, sima_.getFeature2(deviation).attributes.get(0).value_int);
		assertEquals(937, sima_.getWorkorder(workorder).status.id);
	}

	int kontroll(String description, int material) {
		int id = registration(3, description, 59.9, 10.7);
		Feature2Struct f = sima_.getFeature2(id);
		f.attributes.get(0).value_int = material;
		sima_.saveFeature2(f);
		return id;
	}

	/** Picks the entry with that text in a spinner, as a tap in its drop-down does. */
	static void pick(android.widget.Spinner spinner, String text) {
		for (int i = 0; i < spinner.getCount(); i++)
			if (text.equals(spinner.getItemAtPosition(i).toString())) {
				spinner.setSelection(i);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		throw new AssertionError("no " + text);
	}

	static View filterRow(RegistrationFilter filter, int position) {
		android.support.v7.widget.RecyclerView rows = (android.support.v7.widget.RecyclerView) filter.findViewById(R.id.filterlist);
		rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		rows.layout(0, 0, 480, 800);
		shadowOf(Looper.getMainLooper()).idle();
		return rows.findViewHolderForAdapterPosition(position).itemView;
	}

	@Test
	public void job34FiltersByDescriptionAndList() throws Exception {
		kontroll("Kum ved skolen", 1);
		int wanted = kontroll("Kum ved skolen", 2);
		kontroll("Kum ved kirken", 2);
		Sima24Activity main = main();
		Equipment equipment = equipment(main, "Kontroll");
		final ListView list = (ListView) equipment.getView().findViewById(android.R.id.list);
		assertEquals(3, list.getCount());
		equipment.getView().findViewById(R.id.filter).performClick();
		Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
		org.robolectric.android.controller.ActivityController<RegistrationFilter> controller = Robolectric.buildActivity(RegistrationFilter.class, intent).setup();
		RegistrationFilter filter = controller.get();
		pick((android.widget.Spinner) filterRow(filter, 0).findViewById(R.id.filter), "Beskrivelse");
		pick((android.widget.Spinner) filterRow(filter, 0).findViewById(R.id.value), "Kum ved skolen");
		pick((android.widget.Spinner) filterRow(filter, 1).findViewById(R.id.filter), "Materiale");
		pick((android.widget.Spinner) filterRow(filter, 1).findViewById(R.id.value), "Plast");
		filter.onBackPressed();
		Intent result = shadowOf(filter).getResultIntent();
		assertEquals("f.description='Kum ved skolen' AND f.at27=2", result.getStringExtra("whereClause").trim());
		shadowOf(main).receiveResult(intent, shadowOf(filter).getResultCode(), result);
		waitFor(() -> list.getCount() == 1 && list.getItemAtPosition(0) != null);
		assertEquals(wanted, ((Feature2Struct) list.getItemAtPosition(0)).id);
	}

	static com.google.android.gms.maps.GoogleMap map(Fragment fragment) {
		final com.google.android.gms.maps.GoogleMap[] map = new com.google.android.gms.maps.GoogleMap[1];
		((com.google.android.gms.maps.MapView) fragment.getView().findViewById(R.id.map)).getMapAsync(m -> map[0] = m);
		shadowOf(Looper.getMainLooper()).idle();
		return map[0];
	}

	/** The hue a marker's icon was made with (the stand-in keeps what the factory was given). */
	static float hue(com.google.android.gms.maps.model.Marker marker) throws Exception {
		java.lang.reflect.Field icon = marker.getClass().getDeclaredField("icon_");
		icon.setAccessible(true);
		java.lang.reflect.Field hue = com.google.android.gms.maps.model.BitmapDescriptor.class.getDeclaredField("hue_");
		hue.setAccessible(true);
		return hue.getFloat(icon.get(marker));
	}

	static com.google.android.gms.maps.model.Marker markerAt(com.google.android.gms.maps.GoogleMap map, double latitude) {
		for (com.google.android.gms.maps.model.Marker m : map.getMarkers())
			if (Math.abs(m.getPosition().latitude - latitude) < 1e-4)
				return m;
		throw new AssertionError("no marker at " + latitude);
	}

	static no.syromex.registration.RegistrationMapFragment registrationMap(Sima24Activity main, String typeName) {
		android.preference.PreferenceManager.getDefaultSharedPreferences(main).edit().putString("cluster_grid_size", "50").commit();
		fix(59.9, 10.7);
		no.syromex.registration.RegistrationMapFragment fragment = add(main, new no.syromex.registration.RegistrationMapFragment());
		chooseType(main, fragment.getView().findViewById(R.id.registrationtype), typeName);
		return fragment;
	}

	@Test
	public void job35MapShowsClustersAndSingleMarkersAndTheTappedOne() throws Exception {
		registration(2, "Kum A", 59.9, 10.7);
		registration(2, "Kum B", 59.90001, 10.7);
		int single = registration(2, "Kum C", 59.902, 10.7);
		deviation(single, "Lokk mangler");
		Sima24Activity main = main();
		no.syromex.registration.RegistrationMapFragment fragment = registrationMap(main, "Kum");
		final com.google.android.gms.maps.GoogleMap map = map(fragment);
		waitFor(() -> map.getMarkers().size() == 2);
		com.google.android.gms.maps.model.Marker cluster = markerAt(map, 59.900005);
		com.google.android.gms.maps.model.Marker one = markerAt(map, 59.902);
		assertFalse(cluster.isDraggable());
		assertTrue(one.isDraggable());
		assertEquals(com.google.android.gms.maps.model.BitmapDescriptorFactory.HUE_RED, hue(one), 0);

		map.performMarkerClick(one);
		final TextView name = (TextView) fragment.getView().findViewById(R.id.name);
		waitFor(() -> !"Laster...".equals(name.getText().toString()));
		assertEquals("Kum " + single, name.getText().toString());
		assertEquals("Kum C", ((TextView) fragment.getView().findViewById(R.id.description)).getText().toString());
		TextView newDeviation = (TextView) fragment.getView().findViewById(R.id.new_deviation);
		assertEquals(View.VISIBLE, newDeviation.getVisibility());
		assertEquals("Nytt avvik", newDeviation.getText().toString());
		android.support.v7.widget.RecyclerView deviations = (android.support.v7.widget.RecyclerView) fragment.getView().findViewById(R.id.deviations);
		assertEquals(1, deviations.getAdapter().getItemCount());
	}

	@Test
	public void job36ReportsADeviationOnTheTappedRegistration() throws Exception {
		int kum = registration(2, "Kum C", 59.902, 10.7);
		Sima24Activity main = main();
		no.syromex.registration.RegistrationMapFragment fragment = registrationMap(main, "Kum");
		final com.google.android.gms.maps.GoogleMap map = map(fragment);
		waitFor(() -> map.getMarkers().size() == 1);
		map.performMarkerClick(map.getMarkers().get(0));
		final TextView name = (TextView) fragment.getView().findViewById(R.id.name);
		waitFor(() -> !"Laster...".equals(name.getText().toString()));
		fragment.getView().findViewById(R.id.new_deviation).performClick();
		Intent edit = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(Feature2Dialog.class.getName(), edit.getComponent().getClassName());
		assertEquals(4, edit.getIntExtra("registrationTypeValue", 0));
		Feature2Struct deviation = sima_.getFeature2(edit.getIntExtra("featureId", 0));
		assertEquals(1, deviation.attributes.get(0).value_int);
		assertEquals(kum, deviation.attributes.get(2).value_int);
		assertEquals(59.902, deviation.startPosition.latitude, 1e-9);
		Feature2Dialog dialog = Robolectric.buildActivity(Feature2Dialog.class, edit).setup().get();
		ListView rows = registrationRows(dialog);
		assertEquals("Åpen", value(rows, "Status"));
		assertEquals("Kum C", value(rows, "Gjelder"));
	}

	@Test
	public void job37ClosesTheDeviationsOfAWorkorder() throws Exception {
		int deviation = deviation(registration(2, "Kum 7", 59.9, 10.7), "Lokk mangler");
		int workorder = workorder(deviation);
		Sima24Activity main = main();
		no.syromex.registration.RegistrationMapFragment fragment = registrationMap(main, "Arbeidsordre");
		final com.google.android.gms.maps.GoogleMap map = map(fragment);
		waitFor(() -> map.getMarkers().size() == 1);
		map.performMarkerClick(map.getMarkers().get(0));
		final TextView close = (TextView) fragment.getView().findViewById(R.id.new_deviation);
		waitFor(() -> close.getVisibility() == View.VISIBLE);
		assertEquals("Lukk avvik", close.getText().toString());
		close.performClick();
		Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
		no.syromex.registration.DeviationEditor editor = Robolectric.buildActivity(no.syromex.registration.DeviationEditor.class, parcelled(intent)).setup().get();
		android.widget.Spinner status = (android.widget.Spinner) editor.findViewById(R.id.status);
		assertEquals(2, status.getCount());
		assertEquals("Lukket", status.getSelectedItem().toString());
		pick(status, "Utbedret");
		((TextView) editor.findViewById(R.id.comment)).setText("Nytt lokk");
		editor.findViewById(R.id.save).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
		Feature2Struct f = sima_.getFeature2(deviation);
		assertEquals(3, f.attributes.get(0).value_int);
		assertEquals("Lokk mangler\nNytt lokk", f.description);
		assertEquals(937, sima_.getWorkorder(workorder).status.id);
		shadowOf(main).receiveResult(intent, Activity.RESULT_OK, null);
		waitFor(() -> map.getMarkers().isEmpty());
	}

	@Test
	public void job38AttachesChildrenOnTheirMap() throws Exception {
		int parent = kontroll("Kontroll 1", 1);
		int child = registration(5, "Sluk 1", 59.9005, 10.7);
		Sima24Activity main = main();
		no.syromex.registration.RegistrationMapFragment fragment = registrationMap(main, "Kontroll");
		final com.google.android.gms.maps.GoogleMap map = map(fragment);
		waitFor(() -> map.getMarkers().size() == 1);
		map.performMarkerClick(map.getMarkers().get(0));
		final TextView children = (TextView) fragment.getView().findViewById(R.id.new_deviation);
		waitFor(() -> children.getVisibility() == View.VISIBLE);
		assertEquals("Koble sluk", children.getText().toString());
		children.performClick();
		Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(parent, intent.getIntExtra("parentid", 0));
		no.syromex.registration.ChooseChildrenDialog dialog = Robolectric.buildActivity(no.syromex.registration.ChooseChildrenDialog.class, parcelled(intent)).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		final com.google.android.gms.maps.GoogleMap childMap = map(dialog.getSupportFragmentManager().getFragments().get(0));
		waitFor(() -> childMap.getMarkers().size() == 2);
		com.google.android.gms.maps.model.Marker sluk = markerAt(childMap, 59.9005);
		assertEquals(com.google.android.gms.maps.model.BitmapDescriptorFactory.HUE_RED, hue(sluk), 0);
		childMap.performMarkerClick(sluk);
		assertEquals(com.google.android.gms.maps.model.BitmapDescriptorFactory.HUE_GREEN, hue(sluk), 0);
		dialog.onBackPressed();
		waitFor(() -> dialog.isFinishing());
		assertEquals(parent, sima_.getFeature2(child).attributes.get(1).value_int);
	}

	@Test
	public void job29PicksAValueLevelByLevel() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), RegistrationValueDialog.class).putExtra("attributetypeid", 228)
				.putExtra("listid", 1).putExtra("valueid", 0).putExtra("legend", "Skadetype");
		RegistrationValueDialog dialog = Robolectric.buildActivity(RegistrationValueDialog.class, intent).setup().get();
		ListView levels = dialog.getListView();
		assertEquals("Vegdekke", levels.getItemAtPosition(0).toString());
		assertEquals("Hull", levels.getItemAtPosition(1).toString());
		shadowOf(levels).performItemClick(0);
		shadowOf(((AlertDialog) dialog()).getListView()).performItemClick(1);
		assertEquals("Rekkverk", levels.getItemAtPosition(0).toString());
		assertEquals("Påkjørt", levels.getItemAtPosition(1).toString());
		shadowOf(levels).performItemClick(1);
		shadowOf(((AlertDialog) dialog()).getListView()).performItemClick(1);
		dialog.onBackPressed();
		assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
		assertEquals(22, shadowOf(dialog).getResultIntent().getIntExtra("valueid", 0));
		assertEquals(228, shadowOf(dialog).getResultIntent().getIntExtra("attributetypeid", 0));
	}

	@Test
	public void job30SetsStartAndEndPositionWithRoadReference() throws Exception {
		int id = registration(1, "Hull", 0, 0);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PositionDialog.class).putExtra("featureid", id)
				.putExtra("numpositions", 2);
		PositionDialog dialog = Robolectric.buildActivity(PositionDialog.class, intent).setup().get();
		fix(59.9, 10.7);
		dialog.findViewById(R.id.get_startposition).performClick();
		assertEquals("Storgata", ((TextView) dialog.findViewById(R.id.startroadname)).getText().toString());
		fix(59.9045, 10.7);
		find(dialog.findViewById(R.id.endpositionholder), android.widget.Button.class).performClick();
		((TextView) dialog.findViewById(R.id.endroadname)).setText("Storgata nord");
		dialog.findViewById(R.id.show_startposition).performClick();
		assertEquals(59.9, shadowOf(dialog).getNextStartedActivity().getDoubleExtra("latitude", 0), 1e-9);
		dialog.onBackPressed();
		assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
		Intent result = shadowOf(dialog).getResultIntent();
		no.syromex.roadref.RoadRef start = result.getParcelableExtra("startRoadref");
		assertEquals(1234, start.roadno);
		assertEquals(111, start.frommeter);
		no.syromex.roadref.RoadRef end = result.getParcelableExtra("endRoadref");
		assertEquals(611, end.frommeter);
		assertEquals("Storgata nord", end.streetname);
		assertEquals(59.9045, ((no.syromex.gps.GpsPosition) result.getParcelableExtra("endGpsPosition")).latitude, 1e-9);
	}

	@Test
	public void job31PicksAFeatureBySearchAndByGps() throws Exception {
		registration(1, "Hull ved kum", 59.9, 10.7);
		registration(1, "Hull ved skolen", 60.5, 10.7);
		int wanted = registration(1, "Sprekk ved kum", 59.9003, 10.7);
		int id = registration(3, "", 0, 0);
		Feature2Dialog activity = Robolectric.buildActivity(Feature2Dialog.class, editIntent(id)).setup().get();
		ListView rows = registrationRows(activity);
		fix(59.9, 10.7);
		clickRow(rows, "Skade");
		Dialog dialog = dialog();
		final ListView features = find(dialog.getWindow().getDecorView(), ListView.class);
		waitFor(() -> features.getCount() == 3 && features.getItemAtPosition(0) != null);
		dialog.findViewById(R.id.search_button).performClick();
		((TextView) dialog.findViewById(R.id.search)).setText("kum");
		waitFor(() -> features.getCount() == 2 && features.getItemAtPosition(0) != null);
		dialog.findViewById(R.id.cancel_search_button).performClick();
		dialog.findViewById(R.id.location_button).performClick();
		waitFor(() -> features.getCount() == 2 && features.getItemAtPosition(0) != null);
		assertEquals("33m - Sprekk ved kum", texts(features.getAdapter().getView(1, null, features)).replace("|", "").trim());
		shadowOf(features).performItemClick(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Sprekk ved kum", value(rows, "Skade"));
		activity.onBackPressed();
		waitFor(() -> activity.isFinishing());
		assertEquals(wanted, sima_.getFeature2(id).attributes.get(5).value_int);
	}

	/** A small JPEG, as a camera or a gallery writes it. */
	static void writeJpeg(java.io.OutputStream out) throws Exception {
		android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(64, 48, android.graphics.Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(android.graphics.Color.GREEN);
		bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
	}

	static AttachmentsFragment attachments(FragmentActivity activity) {
		shadowOf(Looper.getMainLooper()).idle();
		for (Fragment f : activity.getSupportFragmentManager().getFragments())
			if (f instanceof AttachmentsFragment)
				return (AttachmentsFragment) f;
		throw new AssertionError();
	}

	@Test
	public void job28AttachesFromCameraAndFileFetchesAndOpens() throws Exception {
		Picture stored = sima_.savePicture(picture("lagret.jpg"));
		int id = registration(1, "Hull", 0, 0);
		Feature2Struct f = sima_.getFeature2(id);
		Picture onServer = new Picture();
		onServer.id = stored.id;
		onServer.filename = "";
		onServer.description = "";
		f.pictures.add(onServer);
		sima_.saveFeature2(f);
		Feature2Dialog activity = Robolectric.buildActivity(Feature2Dialog.class, editIntent(id)).setup().get();
		AttachmentsFragment attachments = attachments(activity);

		attachments.getView().findViewById(R.id.camera).performClick();
		Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		writeJpeg(new java.io.FileOutputStream(file(activity, (android.net.Uri) camera.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT))));
		shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
		assertEquals(2, attachments.getAttachments().size());
		assertTrue(attachments.getAttachments().get(1).id > 0);

		attachments.getView().findViewById(R.id.add_attachment).performClick();
		Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		java.io.File picked = new java.io.File(activity.getExternalCacheDir(), "kum.jpg");
		writeJpeg(new java.io.FileOutputStream(picked));
		android.net.Uri uri = android.support.v4.content.FileProvider.getUriForFile(activity, "no.syromex.fdv.provider", picked);
		shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(uri));
		assertEquals(3, attachments.getAttachments().size());
		assertTrue(sima_.getPicturePath(activity.getExternalCacheDir().getAbsolutePath(), attachments.getAttachments().get(2)).endsWith("kum.jpg"));

		attachments.getView().findViewById(R.id.get_attachments).performClick();
		waitFor(() -> attachments.getAttachments().get(0).filename.length() > 0);

		ListView list = (ListView) attachments.getView().findViewById(android.R.id.list);
		shadowOf(list).performItemClick(2);
		Intent view = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("image/jpeg", view.getType());
		assertTrue(file(activity, view.getData()).length() > 0);

		activity.onBackPressed();
		waitFor(() -> activity.isFinishing());
		assertEquals(3, sima_.getFeature2(id).pictures.size());
	}

	/** The file behind a uri of the app's FileProvider (res/xml/file_paths). */
	static java.io.File file(Activity activity, android.net.Uri uri) {
		String root = uri.getPathSegments().get(0);
		java.io.File dir = root.equals("pictures") ? activity.getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES)
				: activity.getExternalCacheDir();
		return new java.io.File(dir, uri.getLastPathSegment());
	}

	Picture picture(String name) throws Exception {
		java.io.File file = new java.io.File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		writeJpeg(new java.io.FileOutputStream(file));
		Picture p = new Picture();
		p.filename = file.getAbsolutePath();
		p.description = "";
		return p;
	}

	@Test
	public void job33ProjectWindowAndSelectMode() throws Exception {
		int project = registration(6, "Prosjekt Nord", 0, 0);
		int kum = registration(2, "Kum 7", 0, 0);
		Sima24Activity main = main();
		android.support.design.widget.NavigationView drawer = (android.support.design.widget.NavigationView) main.findViewById(R.id.nav_view);
		assertTrue(drawer.getMenu().findItem(R.id.nav_project).isVisible());
		drawer.getMenu().performIdentifierAction(R.id.nav_project, 0);
		RegistrationActivity window = Robolectric.buildActivity(RegistrationActivity.class, started(main, RegistrationActivity.class)).setup().get();
		assertEquals("Prosjekt", window.getTitle().toString());
		ListView projects = (ListView) window.findViewById(android.R.id.list);
		waitFor(() -> projects.getCount() == 1 && projects.getItemAtPosition(0) != null);
		assertEquals(project, ((Feature2Struct) projects.getItemAtPosition(0)).id);

		Intent select = new Intent(main, RegistrationActivity.class).putExtra("featureTypeFilter", 2).putExtra("selectmode", true)
				.putExtra("hideWorkorderButton", true);
		RegistrationActivity picker = Robolectric.buildActivity(RegistrationActivity.class, select).setup().get();
		ListView all = (ListView) picker.findViewById(android.R.id.list);
		waitFor(() -> all.getCount() == 2 && all.getItemAtPosition(0) != null);
		shadowOf(all).performItemClick(row(all, kum));
		assertTrue(picker.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		assertEquals(kum, shadowOf(picker).getResultIntent().getIntExtra("featureid", 0));
		assertEquals(2, shadowOf(picker).getResultIntent().getIntExtra("featuertypeid", 0));
	}

	int sluk(String description, int kontroll) {
		int id = registration(5, description, 59.9, 10.7);
		Feature2Struct f = sima_.getFeature2(id);
		f.attributes.get(1).value_int = kontroll;
		sima_.saveFeature2(f);
		return id;
	}

	@Test
	public void job32HierarchicalPageChoosesTheParentAndAddsChildren() throws Exception {
		int kontroll = kontroll("Kontroll 1", 1);
		int child = sluk("Sluk 1", kontroll);
		sluk("Sluk 2", 0);
		Sima24Activity main = main();
		RegistrationFragment page = new RegistrationFragment();
		android.os.Bundle args = new android.os.Bundle();
		args.putInt("id", 1);
		page.setArguments(args);
		add(main, page);
		ListView ancestors = (ListView) page.getView().findViewById(android.R.id.list);
		assertEquals(1, ancestors.getCount());
		final ListView objects = (ListView) page.getView().findViewById(R.id.object_list);
		waitFor(() -> objects.getCount() == 1 && objects.getItemAtPosition(0) != null);
		assertEquals("Sluk 2", ((Feature2Struct) objects.getItemAtPosition(0)).description);
		shadowOf(ancestors).performItemClick(0);
		Intent choose = shadowOf(main).getNextStartedActivityForResult().intent;
		assertTrue(choose.getBooleanExtra("selectmode", false));
		assertEquals(3, ((Registrationtype) choose.getParcelableExtra("registrationTypeFilter")).registrationTypeValue);
		shadowOf(main).receiveResult(choose, Activity.RESULT_OK, new Intent().putExtra("featuertypeid", 2).putExtra("featureid", kontroll));
		assertTrue(texts(ancestors.getAdapter().getView(0, null, ancestors)).contains("Kontroll 1"));
		waitFor(() -> objects.getCount() == 1 && objects.getItemAtPosition(0) != null
				&& ((Feature2Struct) objects.getItemAtPosition(0)).id == child);
		fix(59.9, 10.7);
		page.getView().findViewById(R.id.new_registration_fab).performClick();
		Feature2Struct created = sima_.getFeature2(started(main, Feature2Dialog.class).getIntExtra("featureId", 0));
		assertEquals(5, created.registrationTypeValue);
		assertEquals(kontroll, created.attributes.get(1).value_int);
	}

	@Test
	public void job39RegistersFromAPhoto() throws Exception {
		java.io.File photo = new java.io.File(RuntimeEnvironment.getApplication().getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES), "20240315_101500.jpg");
		writeJpeg(new java.io.FileOutputStream(photo));
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(59.9);
		location.setLongitude(10.7);
		location.setTime(System.currentTimeMillis());
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), RegistrationtypesActivity.class).putExtra("mediafile", photo.getAbsolutePath())
				.putParcelableArrayListExtra("registrationtypes", new java.util.ArrayList<>(java.util.Arrays.asList(new RegistrationManager().getRegistrationtypes())))
				.putExtra("location", location).putExtra("numsatellitesinfix", 7);
		RegistrationtypesActivity activity = Robolectric.buildActivity(RegistrationtypesActivity.class, intent).setup().get();
		ListView types = activity.getListView();
		waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("progressdialog") == null && !activity.isProcessing_);
		shadowOf(types).performItemClick(1);
		Intent edit = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Feature2Dialog.class.getName(), edit.getComponent().getClassName());
		Feature2Struct f = sima_.getFeature2(edit.getIntExtra("featureId", 0));
		assertEquals(2, f.registrationTypeValue);
		assertEquals(59.9, f.startPosition.latitude, 1e-9);
		assertEquals(1, f.pictures.size());
		assertTrue(f.pictures.get(0).id > 0);
		assertFalse(photo.exists());
		shadowOf(activity).receiveResult(edit, Activity.RESULT_OK, null);
		assertEquals(f.id, shadowOf(activity).getResultIntent().getIntExtra("featureid", 0));
	}

	@Test
	public void job40QuickRegistrationButtons() throws Exception {
		int project = registration(6, "Prosjekt Nord", 0, 0);
		java.util.TimeZone zone = java.util.TimeZone.getDefault();
		java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("Europe/Oslo"));
		try {
			Sima24Activity main = main();
			// the device's notification sound, which the beep plays
			org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(main,
					android.media.RingtoneManager.getDefaultUri(android.media.RingtoneManager.TYPE_NOTIFICATION)),
					new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(300, 0));
			QuickRegistration quick = add(main, new QuickRegistration());
			android.widget.Button projectButton = (android.widget.Button) quick.getView().findViewById(R.id.project_button);
			assertEquals(View.VISIBLE, projectButton.getVisibility());
			projectButton.performClick();
			final ListView projects = find(dialog().getWindow().getDecorView(), ListView.class);
			waitFor(() -> projects.getCount() == 1 && projects.getItemAtPosition(0) != null);
			shadowOf(projects).performItemClick(0);
			assertEquals("Prosjekt Nord", projectButton.getText().toString());

			fix(59.9, 10.7, java.time.Instant.parse("2024-03-15T23:30:00Z").toEpochMilli());
			ListView buttons = (ListView) quick.getView().findViewById(R.id.list);
			assertEquals("Hull", buttons.getItemAtPosition(0));
			shadowOf(buttons).performItemClick(0);
			Feature2Struct hull = sima_.getFeature2(-2);
			assertEquals(1, hull.registrationTypeValue);
			assertEquals(11, hull.attributes.get(0).value_int);
			assertEquals(20240315, hull.startPosition.date);
			assertEquals(233000, hull.startPosition.time);
			assertEquals("Storgata", hull.startRoadRef.streetname);
			assertEquals(300, shadowOf((android.os.Vibrator) main.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

			shadowOf(buttons).performItemClick(1);
			Intent camera = shadowOf(main).getNextStartedActivityForResult().intent;
			assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
			writeJpeg(new java.io.FileOutputStream(file(main, (android.net.Uri) camera.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT))));
			shadowOf(main).receiveResult(camera, Activity.RESULT_OK, null);
			Feature2Struct kum = sima_.getFeature2(-3);
			assertEquals(2, kum.registrationTypeValue);
			assertNull(kum.startRoadRef);
			assertEquals(1, kum.pictures.size());
			assertTrue(kum.pictures.get(0).id > 0);
			assertEquals(project, new QuickRegistrationManager().getActiveProject(main));
		} finally {
			java.util.TimeZone.setDefault(zone);
		}
	}

	@Test
	public void job43WorkorderFromARegistrationStaysBehindTheLicence() throws Exception {
		int id = registration(1, "Hull ved kum", 59.9, 10.7);
		Sima24Activity main = main();
		ListView list = (ListView) equipment(main, "Skade").getView().findViewById(android.R.id.list);
		assertFalse(hasContextItem(list, row(list, id), "Opprett arbeidsordre"));
		Feature2Dialog edit = Robolectric.buildActivity(Feature2Dialog.class, editIntent(id)).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, edit.findViewById(R.id.create_workorder).getVisibility());

		// past the licence: the work-order screen as the callers start it
		Intent intent = new Intent(main, WorkorderActivity.class).putExtra("associated_featureid", id);
		org.robolectric.android.controller.ActivityController<WorkorderActivity> controller = Robolectric.buildActivity(WorkorderActivity.class, intent).setup();
		android.os.Bundle state = new android.os.Bundle();
		controller.saveInstanceState(state);
		no.syromex.workorder.Workorder wo = state.getParcelable("workorder");
		assertEquals(id, wo.features.get(0).id);
		assertEquals("Hull ved kum", wo.description);
		assertEquals(59.9, wo.startPosition.latitude, 1e-9);
	}
}
