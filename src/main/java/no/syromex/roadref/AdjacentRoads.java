/*
 * Lists the roads near the current position, using the shared RoadrefManager. Each location update
 * clears the list and refills it unless the freeze box is checked. The screen also shows the
 * active database name and any road filter. On recreation, the freeze state and the list on screen
 * come back from the saved bundle. Row text is scaled by the "fontsize" preference.
 */
package no.syromex.roadref;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import no.syromex.R;
import no.syromex.RoadrefManager;
import no.syromex.gps.GpsFragment;

public class AdjacentRoads extends GpsFragment {
  private RoadrefManager roadrefManager_;
  private View view_;
  private Activity activity_;
  private ListView result_;
  private ArrayList<String> adjacentroads_;
  private ArrayAdapter<String> adapter_;

  private TextView database_;
  private TextView roadfilter_;

  private CheckBox freezeList_;
  /**
   * Read from the "fontsize" preference in onCreateView and defaults to NORMAL; Enum.valueOf
   * throws if the stored name matches no constant.
   */
  private RoadrefFragment.fontsize_t fontsize_ = null;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    if (container == null) {
      return null;
    }

    activity_ = super.getActivity();

    view_ = inflater.inflate(R.layout.adjacentroads, container, false);
    database_ = (TextView) view_.findViewById(R.id.database);
    roadfilter_ = (TextView) view_.findViewById(R.id.roadfilter);
    freezeList_ = (CheckBox) view_.findViewById(R.id.freeze_list);
    result_ = (ListView) view_.findViewById(android.R.id.list);

    roadrefManager_ = RoadrefManager.getInstance();

    adjacentroads_ = new ArrayList<>();
    adapter_ = new AdjacentRoadsAdapter(activity_, R.layout.list_items, adjacentroads_);
    result_.setAdapter(adapter_);
    freezeList_.setChecked(false);

    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity_);
    fontsize_ =
        RoadrefFragment.fontsize_t.valueOf(preferences.getString("fontsize",
            RoadrefFragment.fontsize_t.NORMAL.name()));

    return view_;
  }

  @Override
  public void onResume() {
    super.onResume();
    database_.setText(roadrefManager_.getActiveDatabaseName());
    if (roadrefManager_.hasRoadFilter()) {
      roadfilter_.setVisibility(View.VISIBLE);
      roadfilter_.setText("Filter: " + roadrefManager_.getRoadFilter());
    } else {
      roadfilter_.setVisibility(View.GONE);
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // Null if the view was never created; nothing is saved then, and onActivityCreated skips its
    // restore because the key is missing.
    if (freezeList_ != null) {
      outState.putBoolean("freeze_list", freezeList_.isChecked());
      outState.putStringArrayList("adjacentroads", adjacentroads_);
    }
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // The list is restored as it was shown: the manager's latest result may be another tab's lookup.
    if (savedInstanceState != null && savedInstanceState.containsKey("freeze_list")) {
      freezeList_.setChecked(savedInstanceState.getBoolean("freeze_list"));

      adjacentroads_.clear();
      adjacentroads_.addAll(savedInstanceState.getStringArrayList("adjacentroads"));
      adapter_.notifyDataSetChanged();
    }
  }

  @Override
  public void onLocationChanged(Location location) {
    // While frozen, updates are ignored, so both the list and the database label stay as they are.
    if (!freezeList_.isChecked()) {
      adjacentroads_.clear();
      if (location != null) {
        // getAdjacentRoads takes no position, so it is only called after getRoadref for this
        // location returned a result; a null result leaves the list empty.
        if (roadrefManager_.getRoadref(location.getLatitude(), location.getLongitude()) != null) {
          adjacentroads_.addAll(Arrays.asList(roadrefManager_.getAdjacentRoads()));
        }
      }
      // Called even when the list was only cleared, so an empty result is shown as empty.
      adapter_.notifyDataSetChanged();
      database_.setText(roadrefManager_.getActiveDatabaseName());
    }
  }

  public class AdjacentRoadsAdapter extends ArrayAdapter<String> {
    /**
     * 0 means not measured yet. It is set once from the first row's unscaled text size in pixels,
     * so recycled rows whose size is already scaled do not compound the scaling. For example, base
     * 40px at scale 1.5 gives 60px on every row.
     */
    private float valueFontSize_ = 0.0f;

    public AdjacentRoadsAdapter(Context context, int resource, ArrayList<String> objects) {
      super(context, resource, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      // The base ArrayAdapter inflates or reuses the row and fills in the item text.
      final View view = super.getView(position, convertView, parent);

      final TextView value = (TextView) view.findViewById(R.id.value);

      if (valueFontSize_ == 0.0f) {
        valueFontSize_ = value.getTextSize();
      }

      if (value != null) {
        value.setTextSize(TypedValue.COMPLEX_UNIT_PX, valueFontSize_ * fontsize_.getScale());
      }

      return view;
    }

  }
}
