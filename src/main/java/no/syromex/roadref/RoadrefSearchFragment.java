/*
 * Implements a road reference search screen. The user picks a road type, enters a road number and
 * optionally a main section and meter, and searchRoadRefs passes these with an optional
 * municipality number to SearchHelper, then lists the matches. When exactly one match is found,
 * its coordinate is looked up so the map button can be enabled. Clicking a result copies its
 * municipality, main section and from-meter into the inputs and searches again, narrowing the
 * result. Every edit to the spinner or text fields disables the map and equipment buttons.
 * performSearch_ and municipalityno_ go into the saved state so a recreated fragment can repeat
 * the last search once its views have restored their text.
 */
package no.syromex.roadref;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Locale;

import no.syromex.Equipment;
import no.syromex.R;
import no.syromex.RoadrefManager;
import no.syromex.SearchHelper;
import no.syromex.Utils.Utils;
import no.syromex.dialog.MessageDialog;
import no.syromex.gps.GpsFragment;
import no.syromex.gps.GpsPosition;

public class RoadrefSearchFragment extends GpsFragment implements AdapterView.OnItemClickListener
{
    private View view_;
    private Activity activity_;

    private Spinner roadtype_;
    private EditText roadno_;
    private EditText mainsection_;
    private EditText meter_;
    private TextView municipality_;
    private Button search_;
    private Button equipment_;
    private Button map_;
    private Button clear_;
    private ListView searchresult_;

    /**
     * Municipality filter passed to every search; -1 means none. It is set by clicking a result
     * and reset to -1 by the clear button.
     */
    private int municipalityno_ = -1;

    /**
     * Coordinate of the single match from the last search. It is reset to 0.0 at the start of each
     * search and read by the map and equipment buttons.
     */
    private double latitude_ = 0.0;
    private double longitude_ = 0.0;

    private RoadRefAdapter adapter_;

    private boolean performSearch_ = false;

    /**
     * Text scale read from preferences in onCreateView and applied by RoadRefAdapter to each
     * result row.
     */
    private RoadrefFragment.fontsize_t fontsize_ = null;

    /**
     * Backing list shared with adapter_, so adapter_.clear and adapter_.add change this list.
     */
    private ArrayList<RoadRef> roadrefs_ = null;


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Only the flags are restored here because the views do not exist yet; the search itself
        // is repeated in onViewStateRestored.
        if(savedInstanceState != null)
        {
            if(savedInstanceState.containsKey("perform_search"))
                performSearch_ = savedInstanceState.getBoolean("perform_search");

            if(savedInstanceState.containsKey("municipalityno"))
                municipalityno_ = savedInstanceState.getInt("municipalityno");
        }
    }


    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState)
    {
        super.onViewStateRestored(savedInstanceState);

        if(savedInstanceState != null)
        {
            // By this point the EditTexts have restored their text, so the repeated search uses
            // the same inputs as before. The municipality label is rebuilt from the saved number
            // in county\municipality form.
            if(performSearch_ && roadno_.getText().length() > 0)
            {
                if(municipalityno_ > 0)
                {
                    RoadrefManager roadrefmanager = RoadrefManager.getInstance();
                    municipality_.setText(String.format("%s\\%s", roadrefmanager.getCounty(municipalityno_), roadrefmanager.getMunicipality(municipalityno_)));
                }

                searchRoadRefs();
            }
        }
    }

    
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        // Without a container the fragment shows no UI, and none of the view fields are assigned.
        if(container == null)
            return null;

        activity_ = super.getActivity();

        view_ = inflater.inflate(R.layout.search_roadref, container, false);

        roadtype_ = (Spinner)view_.findViewById(R.id.roadtype);
        roadno_ = (EditText)view_.findViewById(R.id.roadno);
        mainsection_ = (EditText)view_.findViewById(R.id.mainsection);
        meter_ = (EditText)view_.findViewById(R.id.meter);
        municipality_ = (TextView)view_.findViewById(R.id.municipality);
        search_ = (Button)view_.findViewById(R.id.search);
        equipment_ = (Button)view_.findViewById(R.id.equipment);
        map_ = (Button)view_.findViewById(R.id.map);
        clear_ = (Button)view_.findViewById(R.id.clear);
        searchresult_ = (ListView)view_.findViewById(android.R.id.list);

        // The spinner shows R.array.roadtypes; searchRoadRefs maps the selected text to
        // roadtype_t, so the entries must read EV, RV, FV, KV or GV to be recognised.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity_, R.layout.spinner_item, getResources().getStringArray(R.array.roadtypes));
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        roadtype_.setAdapter(adapter);

        roadrefs_ = new ArrayList<RoadRef>();
        adapter_ = new RoadRefAdapter(activity_, R.layout.list_items, roadrefs_);
        searchresult_.setAdapter(adapter_);

        search_.setOnClickListener(searchButtonListener_);

        equipment_.setOnClickListener(equipmentButtonListener_);
        equipment_.setEnabled(false);

        map_.setOnClickListener(mapButtonListener_);
        map_.setEnabled(false);

        clear_.setOnClickListener(clearButtonListener_);

        searchresult_.setOnItemClickListener(this);

        roadtype_.setOnItemSelectedListener(onItemSelectedListener_);

        roadno_.addTextChangedListener(textWatcher_);

        mainsection_.addTextChangedListener(textWatcher_);

        meter_.addTextChangedListener(textWatcher_);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity_);
        // Falls back to NORMAL when the key is absent; the stored string must be the name of a
        // fontsize_t constant for valueOf to accept it.
        fontsize_ = RoadrefFragment.fontsize_t.valueOf(prefs.getString("fontsize", RoadrefFragment.fontsize_t.NORMAL.name()));

        return view_;
    }


    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        outState.putBoolean("perform_search", performSearch_);
        outState.putInt("municipalityno", municipalityno_);
    }


    /**
     * Runs one search and updates the list, the map button and the stored coordinate. Results and
     * coordinate are cleared first, so a rejected search leaves an empty list with both buttons
     * disabled.
     */
    private void searchRoadRefs()
    {
        adapter_.clear();
        equipment_.setEnabled(false);
        map_.setEnabled(false);
        latitude_ = 0.0;
        longitude_ = 0.0;

        // A road number is required. On an empty field the method returns before performSearch_ is
        // set, so nothing is repeated after recreation.
        if(roadno_.getText().toString().length() == 0)
        {
            MessageDialog messagedialog = MessageDialog.newInstance("Vegnr", "Fyll inn vegnummer");
            messagedialog.show(getFragmentManager());
            roadno_.requestFocus();
            return;
        }

        SearchHelper searchhelper = new SearchHelper();

        // Spinner text other than the five codes below leaves ROADTYPE_EMPTY; ROADTYPE_P and
        // ROADTYPE_S are never chosen by this mapping.
        roadtype_t roadtype = roadtype_t.ROADTYPE_EMPTY;
        String str = roadtype_.getSelectedItem().toString();
        if(str.compareTo("EV") == 0)
            roadtype = roadtype_t.ROADTYPE_E;
        else if(str.compareTo("RV") == 0)
            roadtype = roadtype_t.ROADTYPE_R;
        else if(str.compareTo("FV") == 0)
            roadtype = roadtype_t.ROADTYPE_F;
        else if(str.compareTo("KV") == 0)
            roadtype = roadtype_t.ROADTYPE_K;
        else if(str.compareTo("GV") == 0)
            roadtype = roadtype_t.ROADTYPE_G;

        // Empty optional fields become -1. For example, road "6" with empty section and meter
        // gives search(type, 6, -1, -1, municipalityno_).
        int roadno = convertFieldToInt(roadno_);

        int mainsection = convertFieldToInt(mainsection_);

        int meter = convertFieldToInt(meter_);

        RoadRef[] roadrefs = searchhelper.search(roadtype, roadno, mainsection, meter, municipalityno_);
        // A null result is treated like no matches, and the list stays empty.
        if(roadrefs != null)
            for(RoadRef roadref: roadrefs)
                adapter_.add(roadref);

        adapter_.notifyDataSetChanged();

        // The coordinate is fetched only for a unique match. With three matches, the map stays
        // disabled and latitude_/longitude_ stay 0.0.
        if(adapter_.getCount() == 1)
        {
            GpsPosition gpsposition;

            gpsposition = searchhelper.findCoordinate(roadtype, roadno, mainsection, meter, municipalityno_);
            if(gpsposition != null)
            {
                map_.setEnabled(true);
                latitude_ = gpsposition.latitude;
                longitude_ = gpsposition.longitude;
            }
            else
            {
                    // The toast tells the user in Norwegian that no coordinate was found for this
                    // road reference; the map stays disabled.
                    Toast.makeText(activity_, "Fant ikke koordinat for denne vegreferansen", Toast.LENGTH_SHORT).show();
            }
        }

        // Set only after a search with a road number ran, so a recreated fragment repeats it from
        // onViewStateRestored.
        performSearch_ = true;
    }


    /**
     * Returns -1 for an empty field as the "not given" value, otherwise the parsed number, e.g.
     * "300" gives 300.
     */
    private int convertFieldToInt(EditText edittext)
    {
        if(edittext.getText().toString().length() == 0)
           return -1;

        return Integer.parseInt(edittext.getText().toString());
    }


    private void showOnMap()
    {
        // Builds a label such as "EV6 2/300" from type EV, road 6, section 2 and meter 300.
        String description = roadtype_.getSelectedItem().toString() + roadno_.getText().toString() + " " + mainsection_.getText().toString() + "/" + meter_.getText().toString();
        Utils.showOnMap(activity_, latitude_, longitude_, description, "");
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // Each setText below fires textWatcher_, which disables the buttons, so searchRoadRefs
        // must run last to re-enable the map for a unique match.
        RoadRef roadref = adapter_.getItem(position);
        municipalityno_ = roadref.municipalityno;
        municipality_.setText(String.format("%s\\%s", roadref.county, roadref.municipality));
        mainsection_.setText(Integer.toString(roadref.mainsection));
        meter_.setText(Integer.toString(roadref.frommeter));
        meter_.requestFocus();
        searchRoadRefs();
    }


    private View.OnClickListener searchButtonListener_ = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            searchRoadRefs();

            // Hides the soft keyboard after the search, using the window token of the view that
            // currently has focus.
            InputMethodManager inputmethodtmanager = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputmethodtmanager.hideSoftInputFromWindow(activity_.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    };


    private View.OnClickListener clearButtonListener_ = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            adapter_.clear();
            equipment_.setEnabled(false);
            map_.setEnabled(false);

            // Clearing works in two stages. A press while section or meter has text clears only
            // those and the municipality, keeping road type and number. A press while both are
            // already empty also resets the spinner to its first item and empties the road number.
            if(mainsection_.getText().toString().length() == 0 && meter_.getText().toString().length() == 0)
            {
                roadtype_.setSelection(0);
                roadno_.setText("");
            }

            mainsection_.setText("");
            meter_.setText("");
            municipalityno_ = -1;
            municipality_.setText("");
            // Focus goes to the first field that now needs input.
            if(roadno_.getText().length() == 0)
                roadno_.requestFocus();
            else
                mainsection_.requestFocus();
        }
    };


    private View.OnClickListener equipmentButtonListener_ = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Coordinates are sent as strings; they are 0.0 unless the last search had a unique
            // match with a known coordinate.
            Bundle bundle = new Bundle();
            bundle.putString("latitude", Double.toString(latitude_));
            bundle.putString("longitude", Double.toString(longitude_));

            Intent intent = new Intent(activity_.getApplicationContext(), Equipment.class);
            intent.putExtras(bundle);
            startActivity(intent);
        }
    };


    private View.OnClickListener mapButtonListener_ = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            showOnMap();
        }
    };


    /**
     * Changing the road type makes the last result stale, so both buttons are disabled until the
     * next search.
     */
    private AdapterView.OnItemSelectedListener onItemSelectedListener_ = new AdapterView.OnItemSelectedListener()
    {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
        {
            equipment_.setEnabled(false);
            map_.setEnabled(false);
        }


        @Override
        public void onNothingSelected(AdapterView<?> parent)
        {
            equipment_.setEnabled(false);
            map_.setEnabled(false);
        }
    };


    private TextWatcher textWatcher_ = new TextWatcher()
    {
        @Override
        public void beforeTextChanged(CharSequence charactersequence, int start, int count, int after)
        {
        }


        @Override
        public void onTextChanged(CharSequence charactersequence, int start, int before, int count)
        {
        }


        @Override
        public void afterTextChanged(Editable editable)
        {
            // This also fires for programmatic setText in onItemClick and the clear button, not
            // only for typing.
            equipment_.setEnabled(false);
            map_.setEnabled(false);
        }
    };


    /**
     * Formats each RoadRef into the row's value TextView at the preferred font scale.
     */
    private class RoadRefAdapter extends ArrayAdapter<RoadRef>
    {
        private ArrayList<RoadRef> items;
        private float valueFontSize_ = 0;

        public RoadRefAdapter(Context context, int textViewResourceId, ArrayList<RoadRef> items)
        {
            super(context, textViewResourceId, items);
            this.items = items;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View view = super.getView(position, convertView, parent);

            TextView value = (TextView)view.findViewById(R.id.value);
            // The first row's unscaled size is captured once. Recycled views already carry the
            // scaled size, so rereading it each time would compound the scale.
            if(valueFontSize_ == 0)
                valueFontSize_ = value.getTextSize();

            if(value != null)
                value.setTextSize(TypedValue.COMPLEX_UNIT_PX, valueFontSize_ * fontsize_.getScale());

            RoadRef roadref = items.get(position);
            // For example, type 'E', road 6, section 2, meters 0–1500 gives "EV6 2 0-1500
            // county\municipality". Locale.US keeps the digits ASCII.
            if(roadref != null && value != null)
                value.setText(String.format(Locale.US, "%cV%d %d %d-%d %s\\%s", roadref.roadtype, roadref.roadno, roadref.mainsection, roadref.frommeter, roadref.tometer, roadref.county, roadref.municipality));

            return(view);
        }
    }
}
