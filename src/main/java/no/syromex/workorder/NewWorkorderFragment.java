/*
 * Presents one work order as an editable list of name/value rows and lets the user fill in its
 * customer, project, work routine, texts, dates, position and attached objects. getData builds one
 * map per row, tagged under "id" with a ListIndex ordinal, and ListAdapter renders these maps.
 * onItemClick dispatches on that tag to a picker, text editor, date dialog or child activity. The
 * click position is kept in listIndex_ so that setValue, setDateTime and onActivityResult later
 * update the same row. Each change is written into workorder_ and into the row map, then the
 * adapter is refreshed and the host activity is told through OnChangedDataListener.
 */
package no.syromex.workorder;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import no.syromex.AttributesDialog;
import no.syromex.CoordinatesystemConverter;
import no.syromex.DateTimeDialog;
import no.syromex.DateTimeHelper;
import no.syromex.Feature2Struct;
import no.syromex.FeatureAlertDialogFragment;
import no.syromex.OnChangedDataListener;
import no.syromex.PositionDialog;
import no.syromex.ProjectManager;
import no.syromex.R;
import no.syromex.RegistrationActivity;
import no.syromex.RegistrationManager;
import no.syromex.RoadrefManager;
import no.syromex.Sima24Manager;
import no.syromex.Utils.Utils;
import no.syromex.core.Feature;
import no.syromex.core.FeatureQuery;
import no.syromex.core.FeatureRequest;
import no.syromex.dialog.MessageDialog;
import no.syromex.roadref.RoadrefFragment;
import no.syromex.widgets.FeatureAdapter;

/**
 * Instances expect a host activity implementing both OnChangedDataListener and
 * OnStartWorkorderListener; the edited order is exposed through getFeature and getWorkroutine.
 */
public class NewWorkorderFragment extends Fragment implements AdapterView.OnItemClickListener
{
  private Sima24Manager sima24Manager_;
  private RegistrationManager registrationManager_;

  private Activity activity_;
  private View view_;
  private ListView listview_;
  private Button startWorkorder_;

  /**
   * The order being edited; dialogs and results change its fields in place, and it is saved and
   * restored across recreation as a Parcelable.
   */
  private Workorder workorder_;
  /**
   * Chosen work routine, kept outside the order itself; it is only set by the routine picker or
   * restored from saved state, so a freshly created fragment starts without one.
   */
  private Workroutine workroutine_;
  private OnChangedDataListener mListener;
  private OnStartWorkorderListener startWorkorderListener_;

  /**
   * Request codes for startActivityForResult and the customer dialog; onActivityResult tells the
   * four result paths apart by these values.
   */
  private static final int UPDATE_POSITION_RESULT = Utils.getNextInt();
  private static final int ADD_FEATURE_RESULT = Utils.getNextInt();
  private static final int SHOW_FEATURE_RESULT = Utils.getNextInt();
  private static final int DIALOG_FEATURELIST = Utils.getNextInt();

  private CoordinatesystemConverter.coordinatesystems_t coordinatesystem_;
  private RoadrefFragment.fontsize_t fontsize_ = null;

  /**
   * Set once the user edits the work description by hand; after that, picking a work routine only
   * overwrites the description when it is empty.
   */
  private boolean descriptionIsChanged_;

  /**
   * Position of the row last clicked, or -1 before any click; edit, date and result callbacks use
   * it to find the row they update, so it is saved with the instance state.
   */
  private int listIndex_ = -1;

  private ListAdapter adapter_;

  /**
   * Ordinals of these constants are stored as each row's "id"; HEADER and TEXT mark display-only
   * rows that the adapter disables.
   */
  private enum ListIndex
  {
    HEADER, TEXT, CUSTOMER, PROJECT, WORKROUTINE, WORKDESCRIPTION, COMMENT, EARLIEST_STARTDATE,
    LATEST_ENDDATE, START_POSITION, END_POSITION, DESCRIPTION, FEATURE, ADD_FEATURE
  }

  /**
   * Restored state takes precedence; otherwise the order comes from the "feature" argument, and
   * without either the list stays empty.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    sima24Manager_ = new Sima24Manager();
    registrationManager_ = new RegistrationManager();

    if (savedInstanceState != null)
    {
      if (savedInstanceState.containsKey("workorder"))
        workorder_ = savedInstanceState.getParcelable("workorder");
      if (savedInstanceState.containsKey("listindex"))
        listIndex_ = savedInstanceState.getInt("listindex");
      if (savedInstanceState.containsKey("workroutine"))
        workroutine_ = savedInstanceState.getParcelable("workroutine");
      if (savedInstanceState.containsKey("descriptionIsChanged"))
        descriptionIsChanged_ = savedInstanceState.getBoolean("descriptionIsChanged");
    }
    else
    {
      // Arguments carry only the order, not a work routine, so the start button stays disabled
      // until one is picked.
      if (getArguments() != null)
      {
        workorder_ = getArguments().getParcelable("feature");
      }
    }
  }

  /**
   * A host that lacks either listener interface fails here with a ClassCastException naming the
   * missing interface, rather than later at the first callback.
   */
  @Override
  public void onAttach(Activity activity)
  {
    super.onAttach(activity);

    try
    {
      mListener = (OnChangedDataListener) activity;
    }
    catch (ClassCastException e)
    {
      throw new ClassCastException(activity.toString() + " must implement OnChangedDataListener");
    }

    try
    {
      startWorkorderListener_ = (OnStartWorkorderListener) activity;
    }
    catch (ClassCastException e)
    {
      throw new ClassCastException(activity.toString()
          + " must implement OnStartWorkorderListener");
    }
  }

  /**
   * Notifies the host once at startup so it can refresh whatever depends on this order.
   */
  @Override
  public void onActivityCreated(Bundle savedInstanceState)
  {
    super.onActivityCreated(savedInstanceState);

    mListener.onChangedData();
  }

  /**
   * Inflates the list-with-one-button layout, loads the display preferences, fills the list if an
   * order exists and wires the row and button clicks.
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    // Without a container there is nowhere to attach the view, so no UI is created.
    if (container == null)
      return null;

    activity_ = super.getActivity();
    view_ = inflater.inflate(R.layout.listview_1_button, container, false);
    listview_ = (ListView)view_.findViewById(android.R.id.list);
    startWorkorder_ = (Button)view_.findViewById(R.id.button1);
    
    // Both preferences must be read before showWorkorder, because getData formats coordinates with
    // coordinatesystem_ and the adapter scales text with fontsize_. Enum valueOf throws
    // IllegalArgumentException if a stored string is not a constant name.
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity_);
    fontsize_ = RoadrefFragment.fontsize_t.valueOf(prefs.getString("fontsize", RoadrefFragment.fontsize_t.NORMAL.name()));
    coordinatesystem_ = CoordinatesystemConverter.coordinatesystems_t.valueOf(prefs.getString("coordinatesystem", CoordinatesystemConverter.DEFAULT_COORDINATESYSTEM.name()));

    if (workorder_ != null)
      showWorkorder();

    listview_.setOnItemClickListener(this);

    startWorkorder_.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        startWorkorderListener_.OnStartWorkorder();
      }
    });

    // The button label is set in code here, and its enabled state is computed immediately so it
    // matches the restored order and routine.
    startWorkorder_.setText("Utf\u00f8r");    
    updateStartWorkorderButton();

    return view_;
  }

  /**
   * Rebuilds every row from the current order and replaces the adapter; callers that change the
   * number of rows use this instead of notifyDataSetChanged.
   */
  private void showWorkorder()
  {
    adapter_ =
        new ListAdapter(activity_, getData(), R.layout.settings, new String[] { "name", "value" },
            new int[] { R.id.name, R.id.value });

    listview_.setAdapter(adapter_);
  }

  /**
   * Keys here must match those read back in onCreate.
   */
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    outState.putParcelable("workorder", workorder_);
    outState.putInt("listindex", listIndex_);
    outState.putParcelable("workroutine", workroutine_);
    outState.putBoolean("descriptionIsChanged", descriptionIsChanged_);
  }

  public Workorder getFeature()
  {
    return workorder_;
  }

  public Workroutine getWorkroutine()
  {
    return workroutine_;
  }

  /**
   * Starting needs an order with a project and a chosen work routine; the customer is implied
   * because picking a customer clears the project.
   */
  private void updateStartWorkorderButton()
  {
    boolean enabled = workorder_ != null && workorder_.project != null && workroutine_ != null;
    startWorkorder_.setEnabled(enabled);
  }

  /**
   * Only enabled rows reach here, because ListAdapter.isEnabled rejects HEADER and TEXT rows.
   */
  public void onItemClick(AdapterView<?> parent, View view, int position, long id)
  {
    listIndex_ = position;
    // Each row map comes from getMap, so "id" is always an Integer and "name" the displayed label
    // passed on as dialog title.
    final Map<String, Object> item = (Map<String, Object>)adapter_.getItem(position);
    final int typeId = ((Integer)item.get("id")).intValue();
    final String name = (String)item.get("name");

    // The customer picker reports its choice back through onActivityResult with
    // DIALOG_FEATURELIST, since it is targeted at this fragment.
    if (typeId == ListIndex.CUSTOMER.ordinal())
    {
      int featuretypeId = 14; // kunde
      int fun = 0;
      int version = 0;

      CustomerAlertDialogFragment dialog = CustomerAlertDialogFragment.newInstance(activity_, DIALOG_FEATURELIST);
      dialog.setTargetFragment(this, DIALOG_FEATURELIST);
      dialog.setTitle(name);
      dialog.setFeatureTypeId(featuretypeId, fun, version);
      dialog.setHideAddButton(true);
      dialog.show(getFragmentManager());
    }

    else if (typeId == ListIndex.PROJECT.ordinal())
    {
      // Projects are listed per customer, so a customer must be chosen first; otherwise a toast
      // asks for one.
      if (workorder_ != null && workorder_.customer != null)
      {
        final Project projects[] = sima24Manager_.getProjects(workorder_.customer);
        String items[] = new String[projects.length];
        // Stays -1 when the current project is absent from the list, which leaves no item checked.
        int selected = -1;
        for (int i = 0; i < items.length; i++)
        {
          items[i] = projects[i].description;

          if (workorder_ != null && workorder_.project != null && projects[i].id == workorder_.project.id)
            selected = i;
        }
        new AlertDialog.Builder(activity_).setTitle(name)
            .setSingleChoiceItems(items, selected, new DialogInterface.OnClickListener()
            {
              public void onClick(DialogInterface dialog, int which)
              {
                // Single-choice clicks do not close the dialog on their own, so the handler stores
                // the project, updates the row and then cancels the dialog itself.
                workorder_.project = projects[which];
                Map<String, Object> map = item;
                map.put("value", workorder_.project.description);

                adapter_.notifyDataSetChanged();
                mListener.onChangedData();
                updateStartWorkorderButton();

                dialog.cancel();
              }
            }).setNegativeButton("Avbryt", new DialogInterface.OnClickListener()
            {
              public void onClick(DialogInterface dialog, int item)
              {
              }
            }).show();
      }
      else
      {
        Toast.makeText(activity_, "Velg kunde f\u00f8r du velger prosjekt", Toast.LENGTH_LONG).show();
      }
    }

    else if (typeId == ListIndex.WORKROUTINE.ordinal())
    {
      // Work routines are not filtered by customer or project, so this picker is always available.
      final Workroutine workroutines[] = sima24Manager_.getWorkroutines();
      String items[] = new String[workroutines.length];
      int selected = -1;
      for (int i = 0; i < items.length; i++)
      {
        items[i] = workroutines[i].workdescription;

        if (workroutine_ != null && workroutines[i].id == workroutine_.id)
          selected = i;
      }
      new AlertDialog.Builder(activity_).setTitle(name)
          .setSingleChoiceItems(items, selected, new DialogInterface.OnClickListener()
          {
            public void onClick(DialogInterface dialog, int which)
            {
              Map<String, Object> map = item;
              map.put("value", workroutines[which].workdescription);

              workroutine_ = workroutines[which];

              // The routine's text replaces the order's work description only if it is empty or
              // was never edited by hand; for example, after the user types their own description,
              // choosing another routine leaves it intact.
              if (workorder_.workdescription == null || workorder_.workdescription.length() == 0 || !descriptionIsChanged_)
              {
                workorder_.workdescription = workroutine_.workdescription;
                // Locates the description row by its id tag rather than assuming its position
                // among the rows.
                int size = adapter_.getCount();
                for (int i = 0; i < size; i++)
                {
                  Map<String, Object> o = (Map<String, Object>)adapter_.getItem(i);
                  if (((Integer)o.get("id")).intValue() == ListIndex.WORKDESCRIPTION.ordinal())
                  {
                    o.put("value", workorder_.workdescription);
                    break;
                  }
                }
              }

              adapter_.notifyDataSetChanged();
              mListener.onChangedData();
              updateStartWorkorderButton();

              dialog.cancel();
            }
          }).setNegativeButton("Avbryt", new DialogInterface.OnClickListener()
          {
            public void onClick(DialogInterface dialog, int item)
            {
            }
          }).show();
    }

    else if (typeId == ListIndex.WORKDESCRIPTION.ordinal())
    {
      // The three text rows share one editor; setValue later decides from the row's id which field
      // receives the text.
      showEditDialog(name, workorder_.workdescription);
    }

    else if (typeId == ListIndex.COMMENT.ordinal())
    {
      showEditDialog(name, workorder_.comment);
    }

    else if (typeId == ListIndex.DESCRIPTION.ordinal())
    {
      showEditDialog(name, workorder_.description);
    }

    else if (typeId == ListIndex.EARLIEST_STARTDATE.ordinal())
    {
      // The list index is passed as the dialog id, and the chosen time comes back through
      // setDateTime with that same id.
      DateTimeDialog dateTimeDialog = DateTimeDialog.newInstance(typeId, "Tidligste startdato", workorder_.earliestStartDate);
      dateTimeDialog.show(getFragmentManager());
    }

    else if (typeId == ListIndex.LATEST_ENDDATE.ordinal())
    {
      DateTimeDialog dateTimeDialog = DateTimeDialog.newInstance(typeId, "Seneste sluttdato", workorder_.latestEndDate);
      dateTimeDialog.show(getFragmentManager());
    }

    else if (typeId == ListIndex.START_POSITION.ordinal())
    {
      // Both start and end positions are sent so the position screen can edit the pair; all four
      // come back in onActivityResult under the same keys.
      Bundle bundle = new Bundle();
      bundle.putInt("featureid", workorder_.id);
      bundle.putInt("numpositions", 2);
      bundle.putParcelable("startGpsPosition", workorder_.startPosition);
      bundle.putParcelable("startRoadref", workorder_.startRoadRef);
      bundle.putParcelable("endGpsPosition", workorder_.endPosition);
      bundle.putParcelable("endRoadref", workorder_.endRoadRef);

      Intent intent = new Intent(activity_, PositionDialog.class);
      intent.putExtras(bundle);
      startActivityForResult(intent, UPDATE_POSITION_RESULT);
    }

    else if (typeId == ListIndex.FEATURE.ordinal())
    {
      // The FEATURE row carries its Feature2Struct under "object", set by getData; its
      // registration value and name are passed so the attribute screen can show it.
      Feature2Struct feature2 = (Feature2Struct)item.get("object");
      Bundle bundle = new Bundle();
      bundle.putInt("featureId", feature2.id);
      bundle.putInt("featureTypeId", 2);
      bundle.putInt("registrationTypeId", 51);
      bundle.putInt("registrationTypeValue", feature2.registrationTypeValue);
      bundle.putString("registrationTypeName", registrationManager_.getRegistrationTypeName(2, 51, feature2.registrationTypeValue));
      bundle.putBoolean("hideWorkorderButton", true);

      Intent intent = new Intent(activity_, AttributesDialog.class);
      intent.putExtras(bundle);
      startActivityForResult(intent, SHOW_FEATURE_RESULT);
    }

    else if (typeId == ListIndex.ADD_FEATURE.ordinal())
    {
      // Opens registration in select mode limited to feature type 2; the chosen feature's id comes
      // back with ADD_FEATURE_RESULT.
      Intent intent = new Intent(activity_, RegistrationActivity.class);
      
      Bundle bundle = new Bundle();
      bundle.putInt("featureTypeFilter", 2);
      bundle.putBoolean("selectmode", true);
      bundle.putBoolean("hideWorkorderButton", true);

      intent.putExtras(bundle);

      startActivityForResult(intent, ADD_FEATURE_RESULT);
    }
  }

  /**
   * Callback for the date dialogs. listindex selects which field is set, while the row to refresh
   * is taken from listIndex_, which is still the row whose click opened the dialog.
   */
  public void setDateTime(int listindex, long timestamp)
  {
    if (listindex == ListIndex.EARLIEST_STARTDATE.ordinal())
    {
      workorder_.earliestStartDate = timestamp;
      // The row shows the timestamp formatted by DateTimeHelper, the same format getData uses.
      Map<String, Object> item = (Map<String, Object>)adapter_.getItem(listIndex_);
      item.put("value", DateTimeHelper.formatDateTime(workorder_.earliestStartDate));
      adapter_.notifyDataSetChanged();
      mListener.onChangedData();
    }
    else if (listindex == ListIndex.LATEST_ENDDATE.ordinal())
    {
      workorder_.latestEndDate = timestamp;
      Map<String, Object> item = (Map<String, Object>)adapter_.getItem(listIndex_);
      item.put("value", DateTimeHelper.formatDateTime(workorder_.latestEndDate));
      adapter_.notifyDataSetChanged();
      mListener.onChangedData();
    }
  }

  /**
   * Shows a five-line text editor prefilled with text and the cursor at its end; Ok passes the
   * result to setValue for the clicked row, and Avbryt leaves everything unchanged.
   */
  void showEditDialog(final String title, final String text)
  {
    final EditText input = new EditText(activity_);
    input.setLines(5);
    input.setGravity(Gravity.TOP);

    if (text != null)
    {
      input.setText(text);
      input.setSelection(text.length());
    }

    AlertDialog dialog = new AlertDialog.Builder(activity_).create();
    dialog.setTitle(title);
    dialog.setView(input);
    dialog.setButton(DialogInterface.BUTTON_POSITIVE, "Ok", new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int whichButton)
      {
        Editable value = input.getText();
        // listIndex_ still points at the clicked row, since a modal dialog blocks further row
        // clicks.
        setValue(listIndex_, value.toString());
        adapter_.notifyDataSetChanged();
        mListener.onChangedData();
      }
    });
    dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Avbryt", new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int whichButton)
      {
      }
    });

    // Forces the soft keyboard up as the dialog opens so typing can start at once.
    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    dialog.show();
  }

  /**
   * Writes edited text into the order field and row map chosen by the row's id; ids other than the
   * three text rows are ignored.
   */
  void setValue(int index, String value)
  {
    Map<String, Object> map = (Map<String, Object>)adapter_.getItem(index);
    int typeId = ((Integer)map.get("id")).intValue();

    if (typeId == ListIndex.WORKDESCRIPTION.ordinal())
    {
      // An unchanged text, for example confirming the routine's description untouched, does not
      // count as a manual edit, so later routine picks may still replace it.
      if (workorder_.workdescription == null || workorder_.workdescription.compareTo(value) != 0)
      {
        workorder_.workdescription = value;
        map.put("value", value);
        descriptionIsChanged_ = true;
      }
    }
    else if (typeId == ListIndex.COMMENT.ordinal())
    {
      workorder_.comment = value;
      map.put("value", value);
    }
    else if (typeId == ListIndex.DESCRIPTION.ordinal())
    {
      workorder_.description = value;
      map.put("value", value);
    }
  }

  /**
   * Builds the rows in display order, which onItemClick and the adapter rely on only through each
   * row's id. With the optional description shown and one object without its own description, this
   * gives nine order rows plus four object rows (header, Id, registration type, "Vis mer"), and no
   * add row.
   */
  private List<Map<String, Object>> getData()
  {
    List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();

    if (workorder_ != null)
    {
      data.add(getMap(ListIndex.CUSTOMER.ordinal(), "Kunde",
          workorder_.customer == null ? "" : workorder_.customer.name));
      data.add(getMap(ListIndex.PROJECT.ordinal(), "Prosjekt",
          workorder_.project == null ? "" : workorder_.project.description));
      data.add(getMap(ListIndex.WORKROUTINE.ordinal(), "Arbeidsrutine",
          workroutine_ == null ? "" : workroutine_.workdescription));
      data.add(getMap(ListIndex.WORKDESCRIPTION.ordinal(), "Beskrivelse",
          workorder_.workdescription));
      data.add(getMap(ListIndex.COMMENT.ordinal(), "Kommentar", workorder_.comment));

      // The order's free description row is shown unless the workorder configuration sets
      // showDescription to something other than "1", and its label can be renamed through
      // descriptionName.
      ProjectManager projectManager = new ProjectManager(activity_);
      String value = projectManager.getConfigurationValue("workorder", "showDescription", "1");
      if (value.compareTo("1") == 0)
      {
        value = projectManager.getConfigurationValue("workorder", "descriptionName", "Beskrivelse");
        data.add(getMap(ListIndex.DESCRIPTION.ordinal(), value, workorder_.description));
      }

      data.add(getMap(ListIndex.EARLIEST_STARTDATE.ordinal(), "Tidligste startdato",
          DateTimeHelper.formatDateTime(workorder_.earliestStartDate)));
      data.add(getMap(ListIndex.LATEST_ENDDATE.ordinal(), "Seneste sluttdato",
          DateTimeHelper.formatDateTime(workorder_.latestEndDate)));

      // Position is shown as a road reference street name when available, falling back to
      // coordinates in the configured coordinate system; with neither it stays empty.
      String roadref = RoadrefManager.formatRoadRefStreetname(workorder_.startRoadRef);

      if (roadref.length() == 0 && workorder_.startPosition != null)
        roadref =
            Sima24Manager.formatPosition(coordinatesystem_, workorder_.startPosition.latitude,
                workorder_.startPosition.longitude);

      data.add(getMap(ListIndex.START_POSITION.ordinal(), "Posisjon", roadref));

      // Each attached object gets a header row numbered from 1 followed by display-only TEXT rows
      // and a clickable FEATURE row.
      if (workorder_.features != null)
      {
        int size = workorder_.features.size();
        for (int i = 0; i < size; i++)
        {
          Feature2Struct feature2 = workorder_.features.get(i);

          data.add(getMap(ListIndex.HEADER.ordinal(), String.format("Objekt %d", i + 1), ""));
          data.add(getMap(ListIndex.TEXT.ordinal(), "Id", Integer.toString(feature2.id)));
          data.add(getMap(ListIndex.TEXT.ordinal(), "Registreringstype", registrationManager_.getRegistrationTypeName(2, 51, feature2.registrationTypeValue)));

          // sjekk om beskrivelse i registreringstypen skal vises
          String configurationName =
              String.format(Locale.US, "featuretype_%d_%d_%d", 2, 51, feature2.registrationTypeValue);
          // The object's description row is shown only when its registration type's configuration
          // sets showDescription to "1"; the default here is hidden, unlike the order's own
          // description.
          value = projectManager.getConfigurationValue(configurationName, "showDescription", "0");
          if (value.compareTo("1") == 0)
          {
            value =
                projectManager
                    .getConfigurationValue(configurationName, "descriptionName", "Beskrivelse");
            data.add(getMap(ListIndex.TEXT.ordinal(), value, feature2.description));
          }

          // The row stores the struct itself so the click handler and SHOW_FEATURE_RESULT know
          // which object it belongs to.
          data.add(getMap(ListIndex.FEATURE.ordinal(), "Vis mer ...", "", feature2));
        }
      }

      // An object can only be added while the order has none, so at most one gets attached through
      // this screen.
      if (workorder_.features == null || workorder_.features.size() == 0)
        data.add(getMap(ListIndex.ADD_FEATURE.ordinal(), "+ Legg til objekt", ""));
    }

    return data;
  }

  /**
   * Handles the four request codes; only RESULT_OK is acted upon, so cancelled screens leave the
   * order unchanged.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);

    // A missing Intent or extras bundle is ignored. Otherwise all four position fields are
    // replaced, and any key absent from the bundle becomes null.
    if (requestCode == UPDATE_POSITION_RESULT && resultCode == Activity.RESULT_OK)
    {
      if (data == null)
        return;

      Bundle bundle = data.getExtras();
      if (bundle == null)
        return;

      workorder_.startPosition = bundle.getParcelable("startGpsPosition");
      workorder_.startRoadRef = bundle.getParcelable("startRoadref");
      workorder_.endPosition = bundle.getParcelable("endGpsPosition");
      workorder_.endRoadRef = bundle.getParcelable("endRoadref");

      // Formats the new position the same way getData does and puts it into the clicked position
      // row.
      String roadref = RoadrefManager.formatRoadRefStreetname(workorder_.startRoadRef);
      if (roadref.length() == 0 && workorder_.startPosition != null)
        roadref = Sima24Manager.formatPosition(coordinatesystem_, workorder_.startPosition.latitude, workorder_.startPosition.longitude);

      ((Map<String, Object>)adapter_.getItem(listIndex_)).put("value", roadref);
      adapter_.notifyDataSetChanged();
      mListener.onChangedData();
    }
    else if (requestCode == ADD_FEATURE_RESULT && resultCode == Activity.RESULT_OK)
    {
      // Reads the id and type of the feature chosen in the registration screen; only type 2 is
      // attached to the order.
      Bundle bundle = data.getExtras();
      int featuretypeId = bundle.getInt("featuertypeid");
      int id = bundle.getInt("featureid");

      if (featuretypeId == 2)
      {
        final Feature2Struct feature2 = sima24Manager_.getFeature2(id);
        if (workorder_.features == null)
          workorder_.features = new ArrayList<Feature2Struct>();
        workorder_.features.add(feature2);

        // The question is asked only if the object has a start or end position; the dialog does
        // not block, so the list rebuild below runs before the user answers.
        if (feature2.startPosition != null || feature2.endPosition != null)
        {
          MessageDialog messageDialog = MessageDialog.newInstance("Posisjon", "Vil du kopiere posisjon fra objektet?", MessageDialog.Type.MESSAGE);
          messageDialog.setNegativeButton("Nei", null);
          messageDialog.setPositiveButton("ja", new MessageDialog.OnClickListener()
          {
            public void onClick()
            {
              workorder_.startPosition = feature2.startPosition;
              workorder_.startRoadRef = feature2.startRoadRef;
              workorder_.endPosition = feature2.endPosition;
              workorder_.endRoadRef = feature2.endRoadRef;

              // Copying the position changes the position row, so the list is rebuilt again and
              // scrolled to the end.
              showWorkorder();
              listview_.setSelection(adapter_.getCount() - 1);
            }
          });

          messageDialog.show(getFragmentManager());
        }
      }

      // Rebuilding is needed because a new object adds rows and removes the add row; scrolling to
      // the last row brings them into view.
      showWorkorder();
      listview_.setSelection(adapter_.getCount() - 1);
    }
    else if (requestCode == SHOW_FEATURE_RESULT && resultCode == Activity.RESULT_OK)
    {
      // The clicked row is the FEATURE row whose attribute screen just closed; its object is
      // reloaded by id so edits made there show up.
      Map<String, Object> map = (Map<String, Object>)adapter_.getItem(listIndex_);
      int typeId = ((Integer)map.get("id")).intValue();

      if (typeId == ListIndex.FEATURE.ordinal())
      {
        Feature2Struct feature2 = (Feature2Struct)map.get("object");
        int size = workorder_.features.size();
        for (int i = 0; i < size; i++)
        {
          if (feature2.id == workorder_.features.get(i).id)
          {
            workorder_.features.set(i, sima24Manager_.getFeature2(feature2.id));
            break;
          }
        }
      }

      // Remembers the first visible row and its pixel offset so the rebuilt list can be restored
      // to the same scroll position.
      int index = listview_.getFirstVisiblePosition();
      int top = listview_.getChildAt(0).getTop();

      showWorkorder();

      listview_.setSelectionFromTop(index, top);
    }
    else if (requestCode == DIALOG_FEATURELIST && resultCode == Activity.RESULT_OK)
    {
      if (data == null)
        return;

      Bundle extras = data.getExtras();
      if (extras == null)
        return;

      int id = extras.getInt("featureid");
      int featuretypeId = extras.getInt("featuretypeid");

      // This map is the customer row that opened the picker.
      Map<String, Object> map = (Map<String, Object>)adapter_.getItem(listIndex_);

      // Featureid 0 comes from "Nullstill" and clears the customer.
      Feature features[] = id != 0 ? sima24Manager_.getFeatures(featuretypeId, id) : null;
      // A customer is set only when the lookup returns exactly one feature; with zero or several
      // matches the previous customer is kept.
      if (id == 0)
        workorder_.customer = null;
      else if (features != null && features.length == 1)
      {
        workorder_.customer = new Customer();
        workorder_.customer.id = features[0].id;
        workorder_.customer.startdate = features[0].startdate;
        workorder_.customer.enddate = features[0].enddate;
        workorder_.customer.name = features[0].description;
        ((Customer)workorder_.customer).description = features[0].description;
      }

      map.put("value", workorder_.customer == null ? "" : workorder_.customer.name);
      // The project is always cleared after the picker returns, even if the same customer was
      // chosen, because projects are listed per customer; this also disables the start button.
      workorder_.project = null;

      int size = adapter_.getCount();
      for (int i = 0; i < size; i++)
      {
        Map<String, Object> o = (Map<String, Object>)adapter_.getItem(i);
        if (((Integer)o.get("id")).intValue() == ListIndex.PROJECT.ordinal())
        {
          o.put("value", "");
          break;
        }
      }

      adapter_.notifyDataSetChanged();
      mListener.onChangedData();
      updateStartWorkorderButton();
    }
  }

  /**
   * Convenience form for rows without an attached object.
   */
  private Map<String, Object> getMap(int id, String name, String value)
  {
    return getMap(id, name, value, null);
  }

  /**
   * Creates the row map read by the adapter ("name" and "value" are bound to the two text views)
   * and by the click handlers ("id" and "object").
   */
  private Map<String, Object> getMap(int id, String name, String value, Object object)
  {
    Map<String, Object> map = new HashMap<String, Object>();
    map.put("id", id);
    map.put("name", name);
    map.put("value", value);
    map.put("object", object);
    return map;
  }

  /**
   * Extends SimpleAdapter with disabled display-only rows, a separate header layout and
   * user-scaled text sizes.
   */
  private class ListAdapter extends SimpleAdapter
  {
    private int resource_;
    private float nameFontSize_ = 0;
    private float valueFontSize_ = 0;
    private float headerFontSize_ = 0;

    public ListAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to)
    {
      super(context, data, resource, from, to);
      resource_ = resource;
    }

    /**
     * HEADER and TEXT rows cannot be clicked, so onItemClick never sees them.
     */
    public boolean isEnabled(int position)
    {
      Map<String, Object> map = (Map<String, Object>)getItem(position);
      int typeId = ((Integer)map.get("id")).intValue();

      if (typeId == ListIndex.HEADER.ordinal() || typeId == ListIndex.TEXT.ordinal())
        return false;

      return true;
    }

    /**
     * Headers get their own view type so ListView only recycles header views into header rows and
     * other views into value rows.
     */
    public int getItemViewType(int position)
    {
      Map<String, Object> map = (Map<String, Object>)getItem(position);
      int typeId = ((Integer)map.get("id")).intValue();

      if (typeId == ListIndex.HEADER.ordinal())
        return 0;

      return 1;
    }

    public int getViewTypeCount()
    {
      return 2;
    }

    /**
     * Reuses convertView when given; the view type split guarantees it has the matching layout.
     */
    public View getView(int position, View convertView, ViewGroup parent)
    {
      Map<String, Object> map = (Map<String, Object>)getItem(position);

      boolean header = false;
      if (((Integer)map.get("id")).intValue() == ListIndex.HEADER.ordinal())
        header = true;

      View v = convertView;
      if (v == null)
      {
        LayoutInflater vi = (LayoutInflater)activity_.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating without a parent means the layout's root layout params are ignored.
        if (header == true)
          v = vi.inflate(R.layout.listheader, null);
        else
          v = vi.inflate(resource_, null);
      }

      if (header == true)
      {
        TextView nameView = (TextView)v.findViewById(R.id.name);
        // The base size is read from the first header inflated and kept, because a recycled view
        // already carries the scaled size and scaling it again would compound, for example 1.2
        // times 1.2.
        if (headerFontSize_ == 0)
          headerFontSize_ = nameView.getTextSize();
          
        if (nameView != null)
        {
          nameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, headerFontSize_ * fontsize_.getScale());
          nameView.setText((String)map.get("name"));
        }
      }
      else
      {
        TextView nameView = (TextView)v.findViewById(R.id.name);
        TextView valueView = (TextView)v.findViewById(R.id.value);

        // Visibility is reset first because a recycled view may have been hidden for an add or
        // object row.
        valueView.setVisibility(View.VISIBLE);
        
        if (nameView != null)
        {
          // Same caching of the unscaled size as for headers, separately for the name and value
          // text.
          if (nameFontSize_ == 0)
            nameFontSize_ = nameView.getTextSize();
          nameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, nameFontSize_ * fontsize_.getScale());
          nameView.setText((CharSequence)map.get("name"));
        }

        if (valueView != null)
        {
          if (valueFontSize_ == 0)
            valueFontSize_ = valueView.getTextSize();
          valueView.setTextSize(TypedValue.COMPLEX_UNIT_PX, valueFontSize_ * fontsize_.getScale());
          valueView.setText((CharSequence)map.get("value"));
        }

        // Add and object rows are action rows with an empty value, so only their name is shown.
        if (((Integer)map.get("id")).intValue() == ListIndex.ADD_FEATURE.ordinal()
            || ((Integer)map.get("id")).intValue() == ListIndex.FEATURE.ordinal())
          valueView.setVisibility(View.GONE);
      }

      return v;
    }
  }

  /**
   * Implemented by the host activity; called when the start button is pressed, which is only
   * possible while updateStartWorkorderButton has it enabled.
   */
  public interface OnStartWorkorderListener
  {
    void OnStartWorkorder();
  }

  /**
   * Paged and filterable customer picker; its result reaches the target fragment's
   * onActivityResult with an "featureid" and "featuretypeid" extra.
   */
  public static class CustomerAlertDialogFragment extends FeatureAlertDialogFragment
  {
    /**
     * The id is stored both in the arguments bundle and in the field, and the adapter starts with
     * no items until getFeatures supplies them.
     */
    public static CustomerAlertDialogFragment newInstance(Context context, int id)
    {
      CustomerAlertDialogFragment instance = new CustomerAlertDialogFragment();
      instance.args_.putInt("id", id);
      instance.id_ = id;
      instance.setFeatureAdapter(new CustomerAdapter(context, R.layout.list_items_2, null));
      return instance;
    }

    /**
     * Loads one page of customers for the picker, filtered by description when a filter text is
     * set.
     */
    @Override
    protected Feature[] getFeatures()
    {
      FeatureQuery featureQuery = new FeatureQuery();
      FeatureRequest featureRequest = new FeatureRequest();
      // The same timestamp from DateTimeHelper.getDate for the current time bounds both ends of
      // the query's date range.
      Calendar calendar = Calendar.getInstance();
      long timestamp = DateTimeHelper.getDate(calendar);
      featureQuery.startDate = timestamp;
      featureQuery.endDate = timestamp;
      featureQuery.readBlobs = false;
      featureQuery.readLists = false;
      featureRequest.typeId = 14; // kunde
      featureRequest.offset = offset_;
      // Pages hold up to 25 customers starting at offset_, and blobs and lists are not read.
      featureRequest.limit = 25;
      if (filter_ != null && filter_.length() > 0)
        // single quotes are doubled so the filter stays inside the SQL string literal
        featureRequest.whereClause = "description LIKE '%%%%" + filter_.replace("'", "''") + "%%%%'";

      featureQuery.featurerequests = new ArrayList<FeatureRequest>();
      featureQuery.featurerequests.add(featureRequest);

      return sima24Manager_.getCustomers(featureQuery);
    }

    private static class CustomerAdapter extends FeatureAdapter
    {
      public CustomerAdapter(Context context, int resource, ArrayList<Feature> items)
      {
        super(context, resource, items);
      }

      @Override
      public View getView(int position, View convertView, ViewGroup parent)
      {
        View v = convertView;
        // A null item stands for the loading row. Views are inflated anew every time because
        // a recycled view may have the other layout.
        if (items_.get(position) == null)
        {
          LayoutInflater inflater = (LayoutInflater)context_.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
          v = inflater.inflate(R.layout.items_loading, null);
        }
        else
        {
          LayoutInflater inflater = (LayoutInflater)context_.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
          v = inflater.inflate(resource_, null);

          TextView valueView1 = (TextView)v.findViewById(R.id.value1);
          TextView valueView2 = (TextView)v.findViewById(R.id.value2);

          Feature feature = items_.get(position);

          valueView1.setText(feature.description);

          // Only Customer items show a second line, with their comment.
          if (feature instanceof Customer)
          {
            Customer customer = (Customer)feature;
            valueView2.setText(customer.comment);
            // An empty comment hides the second line so the row shows the description alone.
            if (customer.comment.isEmpty())
              valueView2.setVisibility(View.GONE);
            else
              valueView2.setVisibility(View.VISIBLE);
          }
        }

        return v;
      }
    };
  }
}
