/*
 * Shows one registration page: a column of parent registration types the user fills in top down, a
 * choice of leaf registration type to register, and, in list mode, a paged list of registrations
 * of that type under the chosen parent. onCreate builds the leaf types and their parent chains
 * from project configuration, or restores them from saved state. onCreateView wires the views and
 * restores the chosen type and picked parent features from shared preferences, and onPause writes
 * them back. Picking a parent row starts a chooser for result, and onActivityResult stores the
 * picked feature and clears the rows below it. The feature list loads through a loader whose
 * worker calls getFeatures, with offset_ shared between loadData, getFeatures and onLoadFinished.
 */
package no.syromex;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import no.syromex.Utils.Utils;
import no.syromex.core.Feature;
import no.syromex.core.FeatureQuery;
import no.syromex.core.FeatureRequest;
import no.syromex.dialog.MessageDialog;
import no.syromex.feature2.RegistrationAttribute;
import no.syromex.gps.GpsFragment;
import no.syromex.roadref.RoadrefFragment;
import no.syromex.widgets.FeatureListView;
import no.syromex.workorder.WorkorderActivity;

/**
 * Uses currentLocation_, numSatellitesInFix_ and fragmentid_, which are not declared here and come
 * from the GpsFragment base. The hierarchy rows in adapter_ drive everything else: the last row is
 * the parent passed to every dialog and query, and its featureid gates the buttons.
 */
public class RegistrationFragment
  extends GpsFragment
  implements
    LoaderManager.LoaderCallbacks<AsyncResult<Feature[]>>,
    AdapterView.OnItemClickListener,
    GpsFragment.RefreshListener,
    FeatureListView.OnScrollListener
{
  /**
   * Request codes are compared one by one in onActivityResult, so the result of any request whose
   * code matched an earlier branch would be handled by that branch instead.
   */
  private static final int CHOOSE_FEATURE_RESULT = Utils.getNextInt();
  private static final int ADD_FEATURE_RESULT    = Utils.getNextInt();
  private static final int SHOW_FEATURE_RESULT   = Utils.getNextInt();
  /**
   * Null until onCreate reads the "fontsize" preference; both adapters multiply text sizes by its
   * scale, so they must not draw before onCreate.
   */
  private RoadrefFragment.fontsize_t fontsize_   = null;
  private View view_;
  private ListView listview_;
  private FeatureListView listviewObjects_;
  private TextView synctime_;
  private Button changeRegistrationType_;
  private Button showRegistrations_;
  private Button newRegistration_;
  private FloatingActionButton newRegistrationFab_;
  private Activity activity_;
  /**
   * Set in onAttach from the host activity; onActivityResult calls onRefreshData on it after a new
   * registration.
   */
  private Equipment.Callbacks listener_;
  private ProjectManager projectManager_;
  private Sima24Manager sima24Manager_;
  private RegistrationManager registrationManager_;
  private RoadrefManager roadrefManager_;
  private LicenceManager licenceManager_;
  /**
   * Registration type value whose row is picked with FeatureAlertDialogFragment instead of
   * RegistrationActivity; stays 0 when "main/projectconfig" is not configured.
   */
  private int projectConfig_;
  /**
   * One row per non-leaf level of the active leaf type's chain, top level first, so the last row
   * is always the direct parent of new registrations.
   */
  private RegistrationsAdapter adapter_;

  // Get features
  protected int offset_;
  /**
   * Page size for the feature list; loadData advances offset_ by this amount, and onLoadFinished
   * treats a page of exactly 25 rows as a sign that more may follow.
   */
  protected final int limit_ = 25;
  private FeatureAdapter objectsAdapter_;
  /**
   * The same id is used by initLoader, onCreateLoader and onLoadFinished, so all three must agree
   * on it.
   */
  private final int LOADER_GET_FEATURES = 1;

  private ArrayList<Registrationtype> leafRegistrationtypes_;      // available registration types for save
  /**
   * Keyed by the registrationTypeValue of the last type found in each configured chain; the value
   * is the whole chain from top level down to that leaf. For example, a configured chain
   * "10;20;30" whose types all exist is stored under key 30 as [10, 20, 30].
   */
  private HashMap<Integer, ArrayList<Registrationtype>> registrationHierarchy_;
  private int activeRegistrationtype_;                              // index to leafRegistrationTypes_
  /**
   * Row clicked last in the hierarchy list; onActivityResult writes the picked feature into this
   * row, so the rows must not be rebuilt between the click and the result.
   */
  private int activeItemIndex_;
  /**
   * Position in objectsAdapter_ of the feature opened for viewing; the SHOW_FEATURE_RESULT branch
   * replaces or removes the row at this position.
   */
  private int viewedFeature_;
  /**
   * Shows a single-choice dialog of leaf type names with the active one checked; picking a name
   * makes it the active leaf type and rebuilds the page for it.
   */
  private Button.OnClickListener changeRegistrationTypeListener_= new View.OnClickListener()
  {
    public void onClick(View v)
    {
      // The names array has the same order as leafRegistrationtypes_, so the dialog's "which"
      // index can be stored directly as activeRegistrationtype_.
      int n = leafRegistrationtypes_.size();
      String[] names = new String[n];
      for (int i = 0; i < n; ++i)
      {
        names[i] = leafRegistrationtypes_.get(i).registrationTypeName;
      }
      AlertDialog.Builder builder = new AlertDialog.Builder(activity_);
      builder.setTitle("Velg registreringstype");
      builder.setSingleChoiceItems(names, activeRegistrationtype_, new DialogInterface.OnClickListener()
      {
        public void onClick(DialogInterface dialog, int which)
        {
          activeRegistrationtype_ = which;
          // Order matters: the hierarchy rows are rebuilt for the new type before its list
          // configuration is read, and loadData then queries with both the new type and the
          // rebuilt parent rows.
          setRegistrationType();
          readRegistrationConfig();
          if (showRegistrationList_)
          {
            loadData(false);
          }
          // Closes the dialog as soon as a choice is made, so no confirm button is needed.
          dialog.cancel();
        }
      });
      builder.setNegativeButton("Avbryt", new DialogInterface.OnClickListener()
      {
        public void onClick(DialogInterface dialog, int which)
        {
        }
      });
        builder.show();     
    }
  };

  /**
   * Opens RegistrationActivity showing registrations of the active leaf type, with the last
   * hierarchy row as parent when any rows exist.
   */
  private Button.OnClickListener showRegistrationsListener_ = new View.OnClickListener()
  {
    public void onClick(View v)
    {
      Intent intent = new Intent(activity_, RegistrationActivity.class);

      Bundle b = new Bundle();
      b.putParcelable("registrationTypeFilter", leafRegistrationtypes_.get(activeRegistrationtype_));
      b.putString("windowTitle", leafRegistrationtypes_.get(activeRegistrationtype_).registrationTypeName);
      if (!adapter_.isEmpty())
      {
        ListItem i = adapter_.getItem(adapter_.getCount() - 1);
        b.putParcelable("parentRegistrationType", i.registrationtype);
        b.putInt("parentFeatureId", i.featureid);
      }
      intent.putExtras(b);
      startActivity(intent);
    }
  };

  /**
   * Creates a registration of the active leaf type, links it to the current parent, stores the
   * start position when one is configured, saves it, and then opens Feature2Dialog on it.
   */
  private Button.OnClickListener newRegistrationListener_ = new View.OnClickListener()
  {
    public void onClick(View v)
    {
      // Also returns when the active index is out of range, for example when no leaf types are
      // configured, so the lookups below cannot fail on an empty list.
      if (leafRegistrationtypes_ == null ||
          leafRegistrationtypes_.size() <= activeRegistrationtype_ ||
          leafRegistrationtypes_.get(activeRegistrationtype_).featureTypeId != 2)   // Check that we register a feature2
      {
        return;
      }
      Bundle b = new Bundle();
      // createRegistration returns the new feature id; the feature is then reloaded so its
      // attributes can be filled in before it is saved.
      int featureId = sima24Manager_.createRegistration(leafRegistrationtypes_.get(activeRegistrationtype_));
      Feature2Struct feature2 = sima24Manager_.getFeature2(featureId);

      // Look for existing parent id
      if (!adapter_.isEmpty())
      {
        // The attribute that links to the parent is the one whose listid equals
        // registrationTypeValue * 10000 + featureTypeId of the last row; for example, value 37
        // with featureTypeId 2 gives 370002. Only the first match gets the parent id, and with no
        // match no parent is set.
        ListItem i = adapter_.getItem(adapter_.getCount() - 1);
        int listid = i.registrationtype.registrationTypeValue * 10000 + i.registrationtype.featureTypeId;
        for (RegistrationAttribute ra: feature2.attributes)
        {
          if (ra.listid == listid)
          {
            ra.value_int = i.featureid;
            break;
          }
        }
      }
      AttributeTypeConfiguration[] atc = registrationManager_.getFeatureTypeConfiguration(leafRegistrationtypes_.get(activeRegistrationtype_));
      // Becomes true when any attribute in the type's configuration has attributeTypeId 9.
      boolean needsPosition = false;
      for (AttributeTypeConfiguration a: atc)
      {
        if (a.attributeTypeId == 9)
        {
          needsPosition = true;
          break;
        }
      }
      // The start position is stored only when the configuration asks for it and a location is
      // already known; otherwise the fields are left as createRegistration made them.
      if (needsPosition && currentLocation_ != null)
      {
        feature2.startPosition = roadrefManager_.convertGpsPosition(currentLocation_, numSatellitesInFix_);
        // The road reference also requires licence flag 8 to be enabled.
        if (licenceManager_.isEnabled(8L))
        {
          feature2.startRoadRef = roadrefManager_.convertRoadRef(currentLocation_);
        }
      }
      // Saved before the dialog opens, because the dialog receives only the featureId and the type
      // values.
      sima24Manager_.saveFeature2(feature2);

      b.putInt("featureId", featureId);
      b.putInt("featureTypeId", leafRegistrationtypes_.get(activeRegistrationtype_).featureTypeId);
      b.putInt("registrationTypeId", leafRegistrationtypes_.get(activeRegistrationtype_).registrationTypeId);
      b.putInt("registrationTypeValue", leafRegistrationtypes_.get(activeRegistrationtype_).registrationTypeValue);
      b.putString("registrationTypeName", leafRegistrationtypes_.get(activeRegistrationtype_).registrationTypeName);
      if (!adapter_.isEmpty())
      {
        ListItem i = adapter_.getItem(adapter_.getCount() - 1);
        b.putParcelable("parentRegistrationType", i.registrationtype);
        b.putInt("parentFeatureId", i.featureid);
      }
      Intent intent = new Intent(activity_, no.syromex.feature2.Feature2Dialog.class);
      intent.putExtras(b);
      // onActivityResult handles ADD_FEATURE_RESULT whatever the result code, so the list is
      // refreshed even when the dialog is cancelled.
      startActivityForResult(intent, ADD_FEATURE_RESULT);
    }
  };

  private boolean showRegistrationList_;          // Should list of registrations of current type be shown?

  // Configuration when showRegistrationList_ is true
  private boolean showDescriptionHeaderInList_; // Display registration description
  /**
   * Filled by readRegistrationConfig; FeatureAdapter.getView copies these into each Feature2Struct
   * before drawing its columns.
   */
  private Feature2Struct.datemode_t timestampInList_;
  private Feature2Struct.listmode_t showInList_;  // Which column to show in list
  /**
   * Only read when showInList_ is ATTRIBUTETYPE_T; it keeps its last value otherwise.
   */
  private int attributeTypeInList_;
  /**
   * From the "use_large_buttons" preference; chooses in onCreateView whether the plain button or
   * the floating button is shown.
   */
  private boolean useLargeNewButton_;

  @Override
  public void onAttach(Activity activity)
  {
    // The host activity must implement Equipment.Callbacks; otherwise attaching fails with a
    // ClassCastException naming the activity class.
    super.onAttach(activity);
    try
    {
      listener_ = (Equipment.Callbacks) activity;
    }
    catch (ClassCastException e)
    {
      throw new ClassCastException(activity.getClass().getName() + " must implement " + this.getClass().getName() + ".Callbacks");
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // The helper objects are created once per fragment instance; RoadrefManager is shared through
    // getInstance.
    projectManager_ = new ProjectManager(getActivity());
    sima24Manager_ = new Sima24Manager();
    registrationManager_ = new RegistrationManager();
    roadrefManager_ = RoadrefManager.getInstance();
    licenceManager_ = new LicenceManager(getActivity());
    // The preference holds an enum constant name, NORMAL by default; valueOf throws
    // IllegalArgumentException for a stored name the enum does not have.
    fontsize_= RoadrefFragment.fontsize_t.valueOf(PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("fontsize", RoadrefFragment.fontsize_t.NORMAL.name()));

    int id = getArguments().getInt("id");
    // The "id" argument picks this page's configuration section; for example, id 3 gives
    // "registrationpage_3".
    final String pagePrefix = String.format(Locale.US, "registrationpage_%d", id);
    // List mode is on only when the configured value is exactly "1".
    showRegistrationList_ = projectManager_.getConfigurationValue(pagePrefix, "showRegistrationList", "0").contentEquals("1");
    useLargeNewButton_ = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("use_large_buttons", false);

    ArrayList<ListItem> li = null;
    // On recreation the active index, leaf types, chains and hierarchy rows come from the bundle,
    // so configuration is not read again and picked parents survive.
    if (savedInstanceState != null)
    {
      activeRegistrationtype_ = savedInstanceState.getInt("activeRegistrationtype");
      if (savedInstanceState.containsKey("leafRegistrationtypes"))
      {
        leafRegistrationtypes_ = (ArrayList<Registrationtype>)savedInstanceState.getSerializable("leafRegistrationtypes");
      }
      if (savedInstanceState.containsKey("registrationHierarchy"))
      {
        registrationHierarchy_ = (HashMap<Integer, ArrayList<Registrationtype>>)savedInstanceState.getSerializable("registrationHierarchy");
      }
      if (savedInstanceState.containsKey("items"))
      {
        li = savedInstanceState.getParcelableArrayList("items");
      }
    }
    else
    {
      // First creation: leaf types and chains are built from configuration.
      ArrayList<Registrationtype> rts = new ArrayList<Registrationtype>(Arrays.asList(registrationManager_.getRegistrationtypes()));
      if (rts.isEmpty())
      {
        // With no types the fragment still builds, leaving both collections empty and the buttons
        // disabled.
        Toast.makeText(getActivity(), "Ingen registreringstyper er definert", Toast.LENGTH_LONG).show(); 
      }
      leafRegistrationtypes_ = new ArrayList<Registrationtype>();
      registrationHierarchy_ = new HashMap<Integer, ArrayList<Registrationtype>>();

      // Read registration hierarchy from configuration
      int n = Integer.parseInt(projectManager_.getConfigurationValue(pagePrefix, 
                                                         "numRegistrationtypes",
                                                        "0"));
      // Reads the entries registrationtype_1 to registrationtype_n; each is a semicolon-separated
      // list of registration type values from top level to leaf. A non-numeric count or value
      // throws NumberFormatException.
      for (int i = 1; i <= n; ++i)
      {
        String hierarchy = projectManager_.getConfigurationValue(pagePrefix,
                                                                 String.format(Locale.US, "registrationtype_%d", i),
                                                                 "");
        if (hierarchy.length() > 0)
        {
          ArrayList<Registrationtype> level = new ArrayList<Registrationtype>();
          String[] rtypes = hierarchy.split(";");
          for (String s: rtypes)
          {
            // A value with no matching type is skipped without notice, so a chain can come out
            // shorter than configured.
            for (Registrationtype rt: rts)
            {
              if (rt.registrationTypeValue == Integer.parseInt(s))
              {
                level.add(rt);
                break;
              }
            }
          }
          if (!level.isEmpty())
          {
            // A later chain that ends in the same type value replaces an earlier one.
            registrationHierarchy_.put(level.get(level.size() - 1).registrationTypeValue, level);
          }
        }
      }
      // A type becomes a leaf only when its featureTypeId is 2 and it ends some chain; leaves keep
      // the order of getRegistrationtypes.
      for (Registrationtype rt: rts)
      {
        if (rt.featureTypeId == 2)
        {
          if (registrationHierarchy_.containsKey(rt.registrationTypeValue))
          {
            leafRegistrationtypes_.add(rt);
          }
        }
      }
    }

    // The adapter uses the restored rows directly, or starts empty; setRegistrationType fills the
    // rows in onCreateView.
    adapter_ = new RegistrationsAdapter(getActivity(), R.layout.list_items_small_header, li == null ? new ArrayList<ListItem>() : li);
    if (showRegistrationList_)
    {
      // Created only in list mode; each call of loadData is either guarded by
      // showRegistrationList_ or starts from the object list's context menu, which only exists in
      // list mode.
      objectsAdapter_ = new FeatureAdapter(getActivity(), R.layout.tablerow, null);
    }
    ProjectManager pm = new ProjectManager(getActivity());
    // projectConfig_ stays 0 unless "main/projectconfig" is present; a non-numeric value throws
    // NumberFormatException.
    if (pm.checkConfigurationValue("main", "projectconfig"))
    {
      projectConfig_ = Integer.parseInt(pm.getConfigurationValue("main", "projectconfig", ""));
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    // The saved rows keep their picked feature ids; onCreateView reads preferences only when there
    // is no saved state, so these rows are not overwritten.
    outState.putInt("activeRegistrationtype", activeRegistrationtype_);
    if (adapter_ != null)
    {
      outState.putParcelableArrayList("items", adapter_.getItems());
    }
    if (leafRegistrationtypes_ != null)
    {
      outState.putSerializable("leafRegistrationtypes", leafRegistrationtypes_);
    }
    if (registrationHierarchy_ != null)
    {
      outState.putSerializable("registrationHierarchy", registrationHierarchy_);
    }
  }

  @Override
  public void onStart()
  {
    super.onStart();
    if (showRegistrationList_)
    {
      // Reloads the first page on every start, so changes made in other screens show up.
      loadData(false);
    }
  }

  /**
   * Saves the active type by name and each row's picked feature id under a key built from the
   * row's type value, for example "registrationpage_3_item_20". Nothing is saved when the active
   * index is out of range.
   */
  public void onPause()
  {
    super.onPause();

    // Write chosen registration types to preferences
    if (activeRegistrationtype_ < leafRegistrationtypes_.size())
    {
      int id = getArguments().getInt("id");
      final String pagePrefix = String.format(Locale.US, "registrationpage_%d", id);
      // activity_ is set in onCreateView, so this needs the view to have been created.
      SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity_).edit();
      editor.putString(pagePrefix + "_registrationtypename", leafRegistrationtypes_.get(activeRegistrationtype_).registrationTypeName);
      if (adapter_ != null)
      {
        int n = adapter_.getCount();
        for (int i = 0; i < n ;++i)
        {
          ListItem li = adapter_.getItem(i);
          editor.putInt(String.format(Locale.US, "%s_item_%d", pagePrefix, li.registrationtype.registrationTypeValue), li.featureid); 
        }
      }
      // apply writes the preferences in the background and does not report errors.
      editor.apply();
    }
  }

  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    // Without a container no view is built, and activity_ and the other view fields stay unset.
    if (container == null)
    {
      return null;
    }
    activity_ = super.getActivity();
    view_ = inflater.inflate(R.layout.registration_hierarchy, container, false);
    listview_ = (ListView)view_.findViewById(android.R.id.list);
    changeRegistrationType_ = (Button)view_.findViewById(R.id.registrationtype);
    showRegistrations_ = (Button)view_.findViewById(R.id.show_registrations);
    newRegistration_ = (Button)view_.findViewById(R.id.new_registration);
    newRegistrationFab_ = (FloatingActionButton)view_.findViewById(R.id.new_registration_fab);
    synctime_ = (TextView)view_.findViewById(R.id.synctime);

    // Exactly one of the two "new" buttons is visible; both share one listener, and updateButtons
    // enables both.
    if (useLargeNewButton_)
    {
      newRegistrationFab_.setVisibility(View.GONE);
      newRegistration_.setVisibility(View.VISIBLE);
    }
    else
    {
      newRegistration_.setVisibility(View.GONE);
      newRegistrationFab_.setVisibility(View.VISIBLE);
    }

    changeRegistrationType_.setOnClickListener(changeRegistrationTypeListener_);
    showRegistrations_.setOnClickListener(showRegistrationsListener_);
    newRegistration_.setOnClickListener(newRegistrationListener_);
    newRegistrationFab_.setOnClickListener(newRegistrationListener_);
    listview_.setAdapter(adapter_);
    listview_.setOnItemClickListener(this);

    // In list mode the object list is wired up and the "show registrations" button is hidden,
    // since the list is already on the page; otherwise the hierarchy list is stretched to the
    // bottom.
    if (showRegistrationList_)
    {
      listviewObjects_ = (FeatureListView)view_.findViewById(R.id.object_list);
      listviewObjects_.setAdapter(objectsAdapter_);
      listviewObjects_.setOnItemClickListener(new AdapterView.OnItemClickListener()
      {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
          // Recorded before the dialog opens so the SHOW_FEATURE_RESULT branch knows which row to
          // update.
          viewedFeature_ = position;
          Feature f = objectsAdapter_.getItem(position);
          // A null item is the progress row, which FeatureAdapter draws as a loading indicator;
          // clicks on it do nothing.
          if (f != null)
          {
            Bundle b = new Bundle();
            b.putInt("featureId", f.id);
            b.putInt("featureTypeId", leafRegistrationtypes_.get(activeRegistrationtype_).featureTypeId);
            b.putInt("registrationTypeId", leafRegistrationtypes_.get(activeRegistrationtype_).registrationTypeId);
            b.putInt("registrationTypeValue", leafRegistrationtypes_.get(activeRegistrationtype_).registrationTypeValue);
            b.putString("registrationTypeName", leafRegistrationtypes_.get(activeRegistrationtype_).registrationTypeName);
            b.putBoolean("hideWorkorderButton", false);
            if (!adapter_.isEmpty())
            {
              ListItem i = adapter_.getItem(adapter_.getCount() - 1);
              b.putParcelable("parentRegistrationType", i.registrationtype);
              b.putInt("parentFeatureId", i.featureid);
            }
            Intent intent = new Intent(activity_, no.syromex.AttributesDialog.class);
            intent.putExtras(b);
            startActivityForResult(intent, SHOW_FEATURE_RESULT);
          }
        }
      });
      listviewObjects_.setListener(this);
      registerForContextMenu(listviewObjects_);
      showRegistrations_.setVisibility(View.GONE);
    }
    else
    {
      // The cast requires the hierarchy list to sit in a RelativeLayout in registration_hierarchy.
      RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)listview_.getLayoutParams();
      params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
      listview_.setLayoutParams(params);
    }

    int id = getArguments().getInt("id");
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
    final String pagePrefix = String.format(Locale.US, "registrationpage_%d", id);
    // The active type is matched by name, not index, so a change in the order of configured types
    // still finds the saved type; with no match the index stays 0.
    if (savedInstanceState == null)
    {
      String registrationtypename = prefs.getString(pagePrefix + "_registrationtypename", "");
      if (!registrationtypename.equals(""))
      {
        for (int i = 0; i < leafRegistrationtypes_.size(); ++i)
        {
          if (registrationtypename.equals(leafRegistrationtypes_.get(i).registrationTypeName))
          {
            activeRegistrationtype_ = i;
            break;
          }
        } 
      }
    }

    // Builds the hierarchy rows for the active type; the loop below depends on these rows
    // existing.
    setRegistrationType();

    // Update items in list
    if (savedInstanceState == null && adapter_ != null)
    {
      // Each row gets its feature id from preferences, or 0 when none was saved, and shows the
      // feature's description when that feature can still be loaded.
      int n = adapter_.getCount();
      for (int i = 0; i < n ;++i)
      {
        ListItem li = adapter_.getItem(i);
        li.featureid = prefs.getInt(String.format(Locale.US, "%s_item_%d", pagePrefix, li.registrationtype.registrationTypeValue), 0); 
        Feature2Struct f = sima24Manager_.getFeature2(li.featureid);
        if (f != null)
        {
          li.name = f.description;
        }
      }
      adapter_.notifyDataSetChanged();
      // Called after the ids are filled in, so the enabled state reflects the restored last row.
      updateButtons();
    }
    synctime_.setText(projectManager_.getSyncTime());
    // Runs after the buttons exist, because it sets the text of the "new" button.
    readRegistrationConfig();
    return view_;
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
  {
    super.onCreateContextMenu(menu, v, menuInfo);
    if (objectsAdapter_ == null) return;

    AdapterView.AdapterContextMenuInfo info =(AdapterView.AdapterContextMenuInfo) menuInfo;

    Feature f = objectsAdapter_.getItem(info.position);
    if (f instanceof Feature2Struct)
    {
      Feature2Struct f2s = (Feature2Struct)f;
      String s = no.syromex.DateTimeHelper.formatDateTime(f2s.date, f2s.time);
      String t = f2s.getFirstRegistrationValue();
      menu.setHeaderTitle(t.length() > 0 ? s + " - " + t : s);
      // Items go into group fragmentid_ so onContextItemSelected can tell this fragment's menu
      // from others.
      menu.add(fragmentid_, R.id.new_registration, 0, "Ny kopi");
      if (f2s.id < 0)
      {
        menu.add(fragmentid_, R.id.delete, 0, "Slett");
      }
      if (licenceManager_.isEnabled(128L))
      {
        menu.add(fragmentid_, R.id.create_workorder, 0, "Opprett arbeidsordre");
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    // Every fragment receives each context item; returning false lets the fragment that built the
    // menu handle it.
    if (item.getGroupId() != fragmentid_)
    {
      return false;
    }
    if (objectsAdapter_ != null)
    {
      AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
      switch (item.getItemId())
      {
        case R.id.new_registration:
        {
          copyRegistration(info.position);
          return true;
        }
        case R.id.delete:
        {
          deleteRegistration(info.position);
          return true;
        }
        case R.id.create_workorder:
        {
          Feature f = objectsAdapter_.getItem(info.position);
          if (f instanceof Feature2Struct)
          {
            Intent intent = new Intent(activity_, WorkorderActivity.class);
            intent.putExtra("associated_featureid", f.id);
            startActivityForResult(intent, 0);
          }
          return true;
        }
        default:
        {
          return super.onContextItemSelected(item);
        }
      }
    }
    return super.onContextItemSelected(item);
  }

  /**
   * Creates a new registration with registrationTypeId 51 and the source's type value, copies the
   * description, comment and attributes, sets the current position when known, saves it and opens
   * it for editing.
   */
  private void copyRegistration(int position)
  {
    Feature f = objectsAdapter_.getItem(position);
    if (f instanceof Feature2Struct)
    {
      Feature2Struct f2s = (Feature2Struct)f;
      Registrationtype registrationtype = new Registrationtype();
      registrationtype.featureTypeId = 2;
      registrationtype.registrationTypeId = 51;
      registrationtype.registrationTypeValue = f2s.registrationTypeValue;
      int id = sima24Manager_.createRegistration(registrationtype);
      Feature2Struct newFeature = sima24Manager_.getFeature2(id);
      newFeature.description = f2s.description;
      newFeature.comment = f2s.comment;
      // Each attribute is copied with the RegistrationAttribute copy constructor, so edits to the
      // copy do not touch the source's attribute objects.
      newFeature.attributes = new ArrayList<RegistrationAttribute>();
      for (int i = 0; i < f2s.attributes.size(); ++i)
      {
        newFeature.attributes.add(new RegistrationAttribute(f2s.attributes.get(i)));
      }
      // Set current position if available
      if (currentLocation_ != null)
      {
        newFeature.startPosition = roadrefManager_.convertGpsPosition(currentLocation_, numSatellitesInFix_);
        if (licenceManager_.isEnabled(8L))
        {
          newFeature.startRoadRef = roadrefManager_.convertRoadRef(currentLocation_);
        }
      }
      sima24Manager_.saveFeature2(newFeature);
      // The dialog is given the active leaf type's values, not values taken from the copied
      // feature.
      editFeature(newFeature);
    }
  }

  /**
   * Opens Feature2Dialog on an existing feature with the active leaf type and current parent; any
   * other Feature type is ignored.
   */
  private void editFeature(Feature feature)
  {
    if (feature instanceof Feature2Struct)
    {
      Feature2Struct f2s = (Feature2Struct)feature;
      Bundle b = new Bundle();
      b.putInt("featureId", f2s.id);
      b.putInt("featureTypeId", leafRegistrationtypes_.get(activeRegistrationtype_).featureTypeId);
      b.putInt("registrationTypeId", leafRegistrationtypes_.get(activeRegistrationtype_).registrationTypeId);
      b.putInt("registrationTypeValue", leafRegistrationtypes_.get(activeRegistrationtype_).registrationTypeValue);
      b.putString("registrationTypeName", leafRegistrationtypes_.get(activeRegistrationtype_).registrationTypeName);
      if (!adapter_.isEmpty())
      {
        ListItem i = adapter_.getItem(adapter_.getCount() - 1);
        b.putParcelable("parentRegistrationType", i.registrationtype);
        b.putInt("parentFeatureId", i.featureid);
      }
      Intent intent = new Intent(activity_, no.syromex.feature2.Feature2Dialog.class);
      intent.putExtras(b);
      startActivityForResult(intent, ADD_FEATURE_RESULT);
    }
  }

  private void deleteRegistration(int position)
  {
    Feature f = objectsAdapter_.getItem(position);
    if (f instanceof Feature2Struct)
    {
      sima24Manager_.deleteRegistration((Feature2Struct)f);
    }
    loadData(false);
  }

  // The last item must have a selected feature
  protected void updateButtons()
  {
    // A leaf whose chain has only one type produces no rows, so the buttons stay disabled for it.
    boolean isValid = false;
    if (!adapter_.isEmpty())
    {
      ListItem li = adapter_.getItem(adapter_.getCount() - 1);
      if (li.featureid != 0)
      {
        isValid = true;
      }
    }
    newRegistration_.setEnabled(isValid);
    newRegistrationFab_.setEnabled(isValid);
    showRegistrations_.setEnabled(isValid);
  }

  @Override
  public void refreshData()
  {
    // Before onCreateView the view fields are null, so refreshes are ignored.
    if (view_ == null)
    {
      return;
    }
    if (showRegistrationList_)
    {
      loadData(false);
    }
    synctime_.setText(projectManager_.getSyncTime());
  }

  public Loader<AsyncResult<no.syromex.core.Feature[]>> onCreateLoader(final int loaderid, Bundle args)
  {
    // The worker maps the loader id to getFeatures; any other id yields null data.
    ServerLoader<Feature[]> loader = new ServerLoader<Feature[]>(getActivity(), new Worker<Feature[]>()
    {
      public Feature[] doWork()
      {
        switch (loaderid)
        {
          case LOADER_GET_FEATURES:
          {
            return getFeatures();
          }
        }
        return null;
      }
    });
    // forceLoad starts the load at once instead of waiting for the loader to be started.
    loader.forceLoad();
    return loader;
  }

  public void onLoadFinished(Loader<AsyncResult<no.syromex.core.Feature[]>> loader, AsyncResult<no.syromex.core.Feature[]> result)
  {
    // The id is read before the loader is destroyed; destroying it makes the next initLoader with
    // the same id start a new load rather than return this result again.
    int loaderId = loader.getId();
    getLoaderManager().destroyLoader(loader.getId());

    SimaException e = result.getException();
    if (e != null)
    {
      // On error the message is reported and shown, and the list is left as it was.
      ErrorReporter.makeErrorReport(e);
      MessageDialog md = MessageDialog.newInstance("Sima24", String.format("%s", e.getMessage()));
      md.show(getFragmentManager());
    }
    else
    {
      switch (loaderId)
      {
        case LOADER_GET_FEATURES:
        {
          Feature[] features = result.getData();
          // The progress row is removed first; the first page (offset_ 0) replaces the old rows,
          // later pages append. A new progress row is added only for a full page, for example 25
          // rows, while a page of 7 rows ends the list.
          objectsAdapter_.removeProgressbar();
          if (offset_ == 0)
          {
            objectsAdapter_.clear();
          }
          if (features != null)
          {
            objectsAdapter_.addAll(Arrays.asList(result.getData()));
          }
          if (features != null && features.length == limit_)
          {
            objectsAdapter_.addProgressbar();
          }
          objectsAdapter_.notifyDataSetChanged();
          if (listviewObjects_ != null)
          {
            listviewObjects_.notifyDataLoaded();
          }
          break;
        }
      }
    }
  }

  /**
   * Rebuilds the hierarchy rows from every type in the active leaf's chain except the leaf itself.
   * Rows that match the old rows from the top down keep their picked features, and from the first
   * mismatch on the rows are new and empty; for example, old rows [10, 20] and chain [10, 25, 30]
   * keep row 10 and add an empty row 25.
   */
  protected void setRegistrationType()
  {
    if (leafRegistrationtypes_ != null && leafRegistrationtypes_.size() > activeRegistrationtype_)
    {
      int registrationTypeValue = leafRegistrationtypes_.get(activeRegistrationtype_).registrationTypeValue;

      // Get hierarchy
      ArrayList<Registrationtype> hierarchy = registrationHierarchy_.get(registrationTypeValue);

      // Add items that are shared with previous selection
      ArrayList<ListItem> added = new ArrayList<ListItem>();
      boolean share = true;
      for (int i = 0; i < hierarchy.size() - 1; ++i)
      {
        ListItem li = new ListItem();
        li.registrationtype = hierarchy.get(i);
        if (share && adapter_.getCount() > i
            && adapter_.getItem(i).registrationtype.registrationTypeValue == li.registrationtype.registrationTypeValue)
        {
          added.add(adapter_.getItem(i));
        }
        else
        {
          added.add(li);
          share = false;
        }
      }
      // Clearing is safe here because "added" holds its own references to the kept rows.
      adapter_.clear();
      adapter_.addAll(added);
      adapter_.notifyDataSetChanged();
    }
    setRegistrationTypeName();
    updateButtons();
  }

  protected void readRegistrationConfig()
  {
    if (leafRegistrationtypes_ != null && leafRegistrationtypes_.size() > activeRegistrationtype_)
    {
      final Registrationtype rt = leafRegistrationtypes_.get(activeRegistrationtype_);
      // For example, featureTypeId 2, registrationTypeId 5 and value 30 give the section
      // "featuretype_2_5_30".
      final String typePrefix = String.format(Locale.US, "featuretype_%d_%d_%d", rt.featureTypeId, rt.registrationTypeId, rt.registrationTypeValue);
      newRegistration_.setText(projectManager_.getConfigurationValue(typePrefix, "newbuttonName", "Ny"));
      // The description header is shown only when the value is exactly "1".
      showDescriptionHeaderInList_ = projectManager_.getConfigurationValue(typePrefix, "showDescriptionInList", "0").compareTo("1") == 0;
      String datemode = projectManager_.getConfigurationValue(typePrefix, "timestampInList", Feature2Struct.datemode_t.DATETIME.name());
      // Matched without regard to case; any unknown value falls back to DATETIME.
      if (datemode.equalsIgnoreCase("NONE"))
      {
        timestampInList_ = Feature2Struct.datemode_t.NONE;
      }
      else if (datemode.equalsIgnoreCase("TIME"))
      {
        timestampInList_ = Feature2Struct.datemode_t.TIME;
      }
      else if (datemode.equalsIgnoreCase("DATE"))
      {
        timestampInList_ = Feature2Struct.datemode_t.DATE;
      }
      else
      {
        timestampInList_ = Feature2Struct.datemode_t.DATETIME;
      }

      String showInList = projectManager_.getConfigurationValue(typePrefix, "showInList", "");
      // Empty shows the first list value, "description" shows the description, and anything else
      // is parsed as an attribute type id, which throws NumberFormatException when it is not a
      // number.
      if (showInList.length() == 0)
      {
        showInList_ = Feature2Struct.listmode_t.FIRST_LISTVALUE_T;
      }
      else if (showInList.equalsIgnoreCase("description"))
      {
        showInList_ = Feature2Struct.listmode_t.DESCRIPTION_T;
      }
      else
      {
        showInList_ = Feature2Struct.listmode_t.ATTRIBUTETYPE_T;
        attributeTypeInList_ = Integer.parseInt(showInList);
      }
    }
  }

  /**
   * Builds one FeatureRequest for the active leaf type, dated on the current day, sorted by
   * "f.at11 DESC, f.at12 DESC", filtered by type and parent, and limited to the page at offset_.
   * Returns null when there is no active leaf type.
   */
  protected Feature[] getFeatures()
  {
    if (leafRegistrationtypes_ != null && leafRegistrationtypes_.size() > activeRegistrationtype_)
    {
      Registrationtype rt = leafRegistrationtypes_.get(activeRegistrationtype_);
      FeatureQuery q = new FeatureQuery();
      FeatureRequest r = new FeatureRequest();
      q.startDate = q.endDate = no.syromex.DateTimeHelper.getDate(Calendar.getInstance());
      r.typeId = rt.featureTypeId;
      r.sortClause = String.format(Locale.US, "f.at%d DESC, f.at%d DESC", 11, 12);
      // Filters by type only when registrationTypeId is positive; for example, 5 and value 30 give
      // "f.at5=30".
      if (rt.registrationTypeId > 0)
      {
        r.whereClause = String.format(Locale.US, "f.at%d=%d", rt.registrationTypeId, rt.registrationTypeValue);
      }

      // If parent exist
      if (!adapter_.isEmpty())
      {
        // The parent filter uses the configured attribute whose listid is registrationTypeValue *
        // 10000 + featureTypeId of the last row; attrTypeId stays 0 when none matches.
        ListItem i = adapter_.getItem(adapter_.getCount() - 1);
        int listid = i.registrationtype.registrationTypeValue * 10000 + i.registrationtype.featureTypeId;
        AttributeTypeConfiguration[] atc = registrationManager_.getFeatureTypeConfiguration(rt);
        int attrTypeId = 0;
        for (AttributeTypeConfiguration a: atc)
        {
          if (a.listid == listid)
          {
            attrTypeId = a.attributeTypeId;
            break;
          }
        }
        String clause;
        // With no parent picked, registrations whose parent attribute is null or 0 are listed;
        // otherwise only those linked to the picked parent.
        if (i.featureid == 0)
        {
          clause = String.format(Locale.US, "(f.at%d is null OR f.at%d=%d)", attrTypeId, attrTypeId, 0);
        }
        else
        {
          clause = String.format(Locale.US, "f.at%d=%d", attrTypeId, i.featureid);
        }
        // The parent clause is joined with AND only when a type clause is already present.
        if (r.whereClause.length() > 0)
        {
          r.whereClause += " AND ";
        }
        r.whereClause += clause;
      }
      r.offset = offset_;
      r.limit = limit_;
      q.featurerequests = new ArrayList<FeatureRequest>();
      q.featurerequests.add(r);
      return sima24Manager_.getRegistrations(q);
    }
    return null;
  }

  /**
   * Appending advances offset_ by one page, so after two appends it is 50; otherwise offset_ goes
   * back to 0 and the list shows only a progress row until the load finishes.
   */
  public void loadData(boolean append)
  {
    if (append)
    {
      // Add new data to the list.
      offset_ += limit_;
    }
    else
    {
      offset_ = 0;
      // Create new list.
      objectsAdapter_.clear();
      objectsAdapter_.addProgressbar();
      objectsAdapter_.notifyDataSetChanged();
    }
    // onLoadFinished destroys the loader, so each call here normally starts a new load with the
    // current offset_.
    getLoaderManager().initLoader(LOADER_GET_FEATURES, null, this);
  }

  protected void setRegistrationTypeName()
  {
    // With fewer than two leaf types there is nothing to choose, so the type button is hidden.
    if (leafRegistrationtypes_ != null && leafRegistrationtypes_.size() >= 2)
    {
      if (leafRegistrationtypes_.size() > activeRegistrationtype_)
      {
        changeRegistrationType_.setText(leafRegistrationtypes_.get(activeRegistrationtype_).registrationTypeName);
      }
      else
      {
        changeRegistrationType_.setText("");
      }
    }
    else
    {
      changeRegistrationType_.setVisibility(View.GONE);
    }
  }

  /**
   * Works directly on the list it is given, which is the same list onSaveInstanceState saves, so
   * changes to rows are saved too.
   */
  private class RegistrationsAdapter extends BaseAdapter
  {
    private Context context_;
    private int resource_;
    private ArrayList<ListItem> items_;
    private float headerFontSize_ = 0;
    private float titleFontSize_ = 0;

    RegistrationsAdapter(Context context, int resource, ArrayList<ListItem> items)
    {
      resource_ = resource;
      items_ = items;
      context_ = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
      View view = convertView;

      if (view == null)
      {
        LayoutInflater vi = (LayoutInflater)context_.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = vi.inflate(resource_, null);
      }
      TextView header = (TextView)view.findViewById(R.id.header);
      TextView title = (TextView)view.findViewById(R.id.title);
      // The base sizes come from the first inflated row and the scaled size is computed from them
      // each time; reading getTextSize from a recycled row would compound the scale.
      if (headerFontSize_ == 0)
      {
        headerFontSize_ = header.getTextSize();
      }
      if (titleFontSize_ == 0)
      {
        titleFontSize_ = title.getTextSize();
      }
      header.setTextSize(TypedValue.COMPLEX_UNIT_PX, headerFontSize_ * fontsize_.getScale());
      title.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleFontSize_ * fontsize_.getScale());
      ListItem o = getItem(position);
      header.setText(o.registrationtype.registrationTypeName); 
      title.setText(o.name);

      return view;
    }

    @Override
    public int getCount()
    {
      return items_.size();
    }

    @Override
    public ListItem getItem(int position)
    {
      return items_.get(position);
    }

    public ArrayList<ListItem> getItems()
    {
      return items_;
    }

    public void clear()
    {
      items_.clear();
    }

    public void addAll(ArrayList<ListItem> items)
    {
      items_.addAll(items);
    }

    @Override
    public long getItemId(int position)
    {
      // The registration type value serves as the row id, since each level of a chain has its own
      // type.
      return items_.get(position).registrationtype.registrationTypeValue;
    }
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id)
  {
    activeItemIndex_ = position;
    if (position != 0)
    {
      if (adapter_.getItem(position - 1).featureid == 0)
      {
        Toast.makeText(activity_, String.format("%s må velges først", adapter_.getItem(position - 1).registrationtype.registrationTypeName), Toast.LENGTH_LONG).show();
        return;
      }
    }
    final ListItem li = adapter_.getItem(position);
    // The projectConfig_ type is picked with FeatureAlertDialogFragment, whose result comes back
    // here through the target fragment; other types open RegistrationActivity in select mode,
    // filtered by type and by the parent row.
    if (li.registrationtype.registrationTypeValue == projectConfig_)
    {
      FeatureAlertDialogFragment fafd = FeatureAlertDialogFragment.newInstance(CHOOSE_FEATURE_RESULT);
      fafd.setTargetFragment(this, CHOOSE_FEATURE_RESULT);
      fafd.setTitle(li.registrationtype.registrationTypeName);
      fafd.setFeatureTypeId(li.registrationtype.featureTypeId, li.registrationtype.registrationTypeId, li.registrationtype.registrationTypeValue);
      fafd.show(getFragmentManager());
    }
    else
    {
      Intent intent = new Intent(activity_, RegistrationActivity.class);

      Bundle b = new Bundle();
      b.putParcelable("registrationTypeFilter", li.registrationtype);
      b.putBoolean("selectmode", true);
      if (position > 0)
      {
        ListItem parent_li = adapter_.getItem(position - 1);
        b.putParcelable("parentRegistrationType", parent_li.registrationtype);
        b.putInt("parentFeatureId", parent_li.featureid);
      }
      b.putBoolean("hideWorkorderButton", true);
      b.putString("windowTitle", li.registrationtype.registrationTypeName);
      intent.putExtras(b);
      startActivityForResult(intent, CHOOSE_FEATURE_RESULT);
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode == CHOOSE_FEATURE_RESULT)
    {
      if (resultCode == Activity.RESULT_OK)
      {
        // The picked id comes from the "featureid" extra, or 0 when the result carries no extras.
        int registrationtypevalue = 0;
        Bundle b = data.getExtras();
        if (b != null)
        {
          registrationtypevalue = b.getInt("featureid");
        }
        ListItem item = adapter_.getItem(activeItemIndex_);
        item.featureid = registrationtypevalue;  // Update value
        Feature2Struct f = sima24Manager_.getFeature2(registrationtypevalue);
        if (f != null)
        {
          item.name = f.description;
        }
        // Invalidate rest of the values
        for (int i = activeItemIndex_ + 1, n = adapter_.getCount(); i < n; ++i)
        {
          // Rows below depend on this row as their parent, so their old picks no longer apply;
          // picking row 0 of three clears rows 1 and 2.
          adapter_.getItem(i).featureid = 0;
          adapter_.getItem(i).name = "";
        }
        updateButtons();
        readRegistrationConfig();
        if (showRegistrationList_)
        {
          loadData(false);
        }
        adapter_.notifyDataSetChanged();
      }
    }
    else if (requestCode == ADD_FEATURE_RESULT)
    {
      // Scrolls to the top and asks the host to refresh, so a new registration shows up in the
      // list.
      if (showRegistrationList_)
      {
        if (listviewObjects_ != null)
        {
          listviewObjects_.setSelection(0);
        }
        listener_.onRefreshData();
      }
    }
    else if (requestCode == SHOW_FEATURE_RESULT)
    {
      if (resultCode == Activity.RESULT_OK)
      {
        // The feature is reloaded; when its parent link has changed it no longer matches the
        // list's filter and is removed, otherwise its row is replaced with the new data.
        Feature f = objectsAdapter_.getItem(viewedFeature_);
        if (f != null)
        {
          Feature2Struct updated = sima24Manager_.getFeature2(f.id);
          if (getParentId(f) != getParentId(updated))
          {
            objectsAdapter_.remove(viewedFeature_);
          }
          else
          {
            objectsAdapter_.setItem(viewedFeature_, updated);
          }
          objectsAdapter_.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Returns value_int of the attribute whose listid matches the last hierarchy row. Returns 0 when
   * there are no rows, when f is not a Feature2Struct (null included), or when no attribute
   * matches.
   */
  protected int getParentId(Feature f) 
  {
    // Look for existing parent id
    if (!adapter_.isEmpty())
    {
      ListItem i = adapter_.getItem(adapter_.getCount() - 1);
      int listid = i.registrationtype.registrationTypeValue * 10000 + i.registrationtype.featureTypeId;

      if (f instanceof Feature2Struct)
      {
        for (RegistrationAttribute ra: ((Feature2Struct)f).attributes)
        {
          if (ra.listid == listid)
          {
            return  ra.value_int;
          }
        }
      }
    }
    return 0;
  }

  @Override
  public void onLoaderReset(Loader<AsyncResult<no.syromex.core.Feature[]>> loader){}

  /**
   * A hierarchy row: its registration type, the picked feature id (0 when none is picked) and the
   * feature's description.
   */
  protected static class ListItem implements Parcelable
  {
    public Registrationtype registrationtype;
    public int featureid;
    public String name;

    ListItem(){}

    @Override public int describeContents() { return 0; }
    /**
     * The write order here must match the read order in the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
      dest.writeParcelable(registrationtype, flags);
      dest.writeInt(featureid);
      dest.writeString(name);
    }

    public static final Parcelable.Creator<ListItem> CREATOR = new Parcelable.Creator<ListItem>() 
    {
      public ListItem createFromParcel(Parcel in) {return new ListItem(in);}
      public ListItem[] newArray(int size) { return new ListItem[size]; }
    };
  
    private ListItem(Parcel in)
    {
      registrationtype= in.readParcelable(Registrationtype.class.getClassLoader());
      featureid = in.readInt();
      name = in.readString();
    }
  }

  /**
   * Draws a null item as a loading row and a feature as an optional description header plus
   * columns built by the feature itself.
   */
  public class FeatureAdapter extends no.syromex.widgets.FeatureAdapter
  {

    private float headerFontSize_ = 0;
    private float textFontSize_ = 0;

    FeatureAdapter(Context context, int resource, ArrayList<Feature> items)
    {
      super(context, resource, items);
    }
   
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
      View view = convertView;
      if (view == null)
      {
        LayoutInflater vi = (LayoutInflater)activity_.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = vi.inflate(resource_, null);
      }
      LinearLayout tableRow = (LinearLayout)view.findViewById(R.id.table_row);
      // Recycled rows still hold the previous feature's columns, so they are cleared first.
      tableRow.removeAllViews();
      Feature f = getItem(position);
      if (f == null)
      {
          view.findViewById(R.id.itemContent).setVisibility(View.GONE);
          view.findViewById(R.id.itemLoading).setVisibility(View.VISIBLE);
      }
      else
      {
          view.findViewById(R.id.itemContent).setVisibility(View.VISIBLE);
          view.findViewById(R.id.itemLoading).setVisibility(View.GONE);
          if (textFontSize_ == 0)
          {
            // Cached already scaled; this works because fontsize_ does not change during the
            // fragment's life.
            textFontSize_ = getResources().getDimension(R.dimen.equipment_textsize_list_items);
            textFontSize_ *= fontsize_.getScale();
          }

          // Add description
          FrameLayout row_heading = (FrameLayout)view.findViewById(R.id.row_heading);
          if (row_heading != null)
          {
            row_heading.removeAllViews();
            if (showDescriptionHeaderInList_)
            {
              TextView tv = new TextView(row_heading.getContext());
              tv.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                                               ViewGroup.LayoutParams.WRAP_CONTENT, 1));
              if (headerFontSize_ == 0)
              {
                headerFontSize_ = getResources().getDimension(R.dimen.equipment_textsize_list_item_header);
                headerFontSize_ *= fontsize_.getScale();
              }
              tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, headerFontSize_);
              tv.setSingleLine();
              row_heading.addView(tv);
              tv.setText(f.description);
            }
          }
          if (f instanceof Feature2Struct)
          {
            Feature2Struct f2 = (Feature2Struct)f;
            // The active type's list settings are copied into each feature just before
            // addListColumns, so its columns follow the current configuration.
            f2.showInList = showInList_;
            f2.attributeTypeInList = attributeTypeInList_;
            f2.datemode = timestampInList_;
          }
          f.addListColumns(tableRow, textFontSize_);
      }
      return view;
    }
  }
}
