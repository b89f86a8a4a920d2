/*
 * Lets the user choose one filter for traffic signs and returns it as a where-clause string in the
 * result intent when leaving. onCreate fills the filter spinner and reads any earlier clause from
 * the intent. onResume parses that clause back into the selected filter and its value. The
 * selection listener switches between a text field and a value dropdown, filled by fillSpinner.
 * onBackPressed turns the current choice into a clause in the format onResume parses.
 */
package no.syromex.mmm;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.Locale;

import no.syromex.EnumValue;
import no.syromex.R;
import no.syromex.Sima24Manager;
import no.syromex.gps.GpsActivity;

public class TrafficSignFilter extends GpsActivity {

    private Spinner filter_;

    private Spinner filterValueSpinner_;

    private EnumValue[] enumvalues_;

    private EditText filterValueText_;

    private Sima24Manager sima24Manager_;

    private String whereClause_;

    /**
     * Lets onResume suppress one round of the selection listener, so a restored value is not
     * cleared by the callback its own setSelection call causes.
     */
    private boolean updateFilterValues_ = true;

    /**
     * Positions in the trafficsignfilters string array. Being compile-time constants is what lets
     * them serve as switch labels in the selection listener.
     */
    private final int item_all_ = 0;

    private final int item_signno_ = 1;

    private final int item_featureid_ = 2;

    private final int item_status_ = 3;

    private final int item_orderno_ = 4;

    private final int item_roadtype_ = 5;

    private final int item_condition_ = 6;

    /**
     * Attribute type ids that appear after "f.at" in the clause and are passed to getEnumValues.
     */
    private final int ATTRIBUTETYPE_STATUS = 63;

    private final int ATTRIBUTETYPE_ROADTYPE = 40;

    private final int ATTRIBUTETYPE_CONDITION = 57;

    private final int ATTRIBUTETYPE_SIGNNO = 54;

    private final int ATTRIBUTETYPE_ORDERNO = 64;

    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.trafficsignfilter);

        Resources resources = getResources();
        setTitle(resources.getString(R.string.filter));

        filter_ = ( Spinner ) findViewById(R.id.filter);

        filterValueText_ = ( EditText ) findViewById(R.id.filtervalue_text);

        filterValueSpinner_ = ( Spinner ) findViewById(R.id.filtervalue_dropdown);

        sima24Manager_ = new Sima24Manager();

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                                                                            R.layout.spinner_item,
                                                                            getResources().getStringArray(R.array.trafficsignfilters));
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);

        filter_.setAdapter(adapter);
        filter_.setOnItemSelectedListener(onItemSelectedListener_);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            whereClause_ = extras.getString("whereClause");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (whereClause_ != null && whereClause_.length() > 0) {

            String value = "";

            String filternoString = "";
            int filterno = 0;
            // Example "f.at54 LIKE 'AB%'": there is no "=", so the name ends at the " LIKE " index
            // 6 and the value starts at 12. The name is "54" and the value is "'AB%'", which
            // becomes AB% once the quotes are removed.
            if (whereClause_.substring(0, 4).compareTo("f.at") == 0) {
                // nameEndIndex marks the end of the attribute name, startIndex the start of the value
                int nameEndIndex = whereClause_.indexOf("=");
                int startIndex;
                if (nameEndIndex != -1) {
                    startIndex = nameEndIndex + 1;
                } else {
                    nameEndIndex = whereClause_.indexOf(" LIKE ");
                    startIndex = nameEndIndex != -1 ? nameEndIndex + 6 : 0;
                }
                filternoString = whereClause_.substring(4, nameEndIndex);
                value = whereClause_.substring(startIndex);

                // Road type clauses carry a prefix, as in "f.at38_40='E'": the name "38_40" is cut
                // after the underscore to "40".
                int pos = filternoString.indexOf("_");
                if (pos != -1) {
                    filternoString = filternoString.substring(pos + 1);
                }

                if (value.contains("'")) {
                    int startIndex2 = value.indexOf("'");
                    int endIndex = value.lastIndexOf("'");
                    // Doubled quotes go back to single ones, undoing the escaping done in
                    // onBackPressed.
                    value = value.substring(startIndex2 + 1, endIndex).replace("''", "'");
                }

                int attributeid = Integer.valueOf(filternoString);
                if (attributeid == ATTRIBUTETYPE_SIGNNO) {
                    filterno = item_signno_;
                    // Sign numbers are stored with a trailing % wildcard, which is cut off before
                    // the text is shown.
                    value = value.substring(0, value.indexOf("%"));
                    filterValueText_.setText(value);
                } else if (attributeid == ATTRIBUTETYPE_STATUS) {
                    filterno = item_status_;
                    fillSpinner(ATTRIBUTETYPE_STATUS, Integer.valueOf(value));
                } else if (attributeid == ATTRIBUTETYPE_ORDERNO) {
                    filterno = item_orderno_;
                    filterValueText_.setText(value);
                } else if (attributeid == ATTRIBUTETYPE_ROADTYPE) {
                    filterno = item_roadtype_;
                    // Road type values are matched by the character code of their first letter,
                    // for example 'E' for EV.
                    fillSpinner(ATTRIBUTETYPE_ROADTYPE, value.length() > 0 ? ( int ) value.charAt(0) : ' ');
                } else if (attributeid == ATTRIBUTETYPE_CONDITION) {
                    filterno = item_condition_;
                    fillSpinner(ATTRIBUTETYPE_CONDITION, Integer.valueOf(value));
                }
            } else if (whereClause_.substring(0, 4).compareTo("f.id") == 0) {
                filterno = item_featureid_;
                // Example "f.id=15" gives the value "15".
                int startIndex2 = whereClause_.indexOf("=", 0) + 1;
                value = whereClause_.substring(startIndex2);
                filterValueText_.setText(value);
            }

            // setSelection to a different position is followed by an onItemSelected call, so the
            // flag goes false to keep that call from clearing the restored value. When the
            // position does not change no callback comes, and the flag stays true.
            updateFilterValues_ = filter_.getSelectedItemPosition() == filterno;
            filter_.setSelection(filterno);
            activateControls(filterno);
        }
    }

    private AdapterView.OnItemSelectedListener onItemSelectedListener_ = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Only a selection made by the user resets the text field and reloads the dropdown.
            // The flag is set back to true afterwards, so the next change is handled normally.
            if (updateFilterValues_) {

                filterValueText_.setText("");

                switch (position) {
                    case item_status_: {
                        // -1 asks fillSpinner for no particular value, so the first entry is
                        // selected unless an enum id equals -1.
                        fillSpinner(ATTRIBUTETYPE_STATUS, -1);
                    }
                    break;
                    case item_roadtype_: {
                        fillSpinner(ATTRIBUTETYPE_ROADTYPE, -1);
                    }
                    break;
                    case item_condition_: {
                        fillSpinner(ATTRIBUTETYPE_CONDITION, -1);
                    }
                    break;
                }

                activateControls(position);
            }
            updateFilterValues_ = true;
        }
    };

    @Override
    public void onBackPressed() {
        String value = "";
        String whereClause = "";

        // Both the home button and back end here. The result is always RESULT_OK, and the clause
        // stays empty for the "all" filter or an empty value.
        value = filterValueText_.getText().toString().trim();

        if (filter_.getSelectedItemPosition() == item_signno_) {
            if (value.length() > 0) {
                // %% in the format yields a literal %, so "AB" becomes f.at54 LIKE 'AB%'. Single
                // quotes are doubled, so O'K is written as 'O''K'.
                whereClause = String.format(Locale.US, "f.at%d LIKE '%s%%'", ATTRIBUTETYPE_SIGNNO, value.replace("'", "''"));
            }
        } else if (filter_.getSelectedItemPosition() == item_featureid_) {
            if (value.length() > 0) {
                // Integer.decode also accepts hexadecimal such as "0x1F". Text that is not a
                // number leaves whereClause empty.
                try {
                    whereClause = String.format(Locale.US, "f.id=%d", Integer.decode(value));
                } catch (NumberFormatException e) {
                    whereClause = "";
                }
            }
        } else if (filter_.getSelectedItemPosition() == item_status_) {
            if (filterValueSpinner_.getSelectedItemPosition() != -1) {
                // The dropdown position indexes enumvalues_ because fillSpinner builds the labels
                // in the same order. The stored id is written, not the label.
                whereClause = String.format(Locale.US,
                                            "f.at%d=%d",
                                            ATTRIBUTETYPE_STATUS,
                                            enumvalues_[filterValueSpinner_.getSelectedItemPosition()].id);
            }
        } else if (filter_.getSelectedItemPosition() == item_orderno_) {
            if (value.length() > 0) {
                whereClause = String.format(Locale.US, "f.at%d='%s'", ATTRIBUTETYPE_ORDERNO, value.replace("'", "''"));
            }
        } else if (filter_.getSelectedItemPosition() == item_roadtype_) {
            if (filterValueSpinner_.getSelectedItemPosition() != -1) {
                // The first letter of the road type label is stored, for example "EV" gives
                // f.at38_40='E'.
                whereClause = String.format(Locale.US,
                                            "f.at38_%d='%c'",
                                            ATTRIBUTETYPE_ROADTYPE,
                                            filterValueSpinner_.getSelectedItem().toString().charAt(0));
            }
        } else if (filter_.getSelectedItemPosition() == item_condition_) {
            if (filterValueSpinner_.getSelectedItemPosition() != -1) {
                whereClause = String.format(Locale.US,
                                            "f.at%d=%d",
                                            ATTRIBUTETYPE_CONDITION,
                                            enumvalues_[filterValueSpinner_.getSelectedItemPosition()].id);
            }
        }

        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("whereClause", whereClause);
        intent.putExtras(bundle);
        setResult(RESULT_OK, intent);

        super.onBackPressed();
    }

    /**
     * Fills the value dropdown and selects the entry matching selectedvalue, falling back to the
     * first entry when nothing matches. Road types use five fixed labels compared by first-letter
     * character code. Other types load enum values for attribute type id and group 5, keeping them
     * in enumvalues_ for onBackPressed.
     */
    void fillSpinner(int attributetypeid, int selectedvalue) {
        String[] spinnervalues;
        int counter = 0;

        if (attributetypeid == ATTRIBUTETYPE_ROADTYPE) {
            spinnervalues = new String[5];
            int selectedItem_ = 0;
            spinnervalues[counter] = "EV";
            if (selectedvalue == ( int ) 'E') {
                selectedItem_ = counter;
            }
            counter++;
            spinnervalues[counter] = "RV";
            if (selectedvalue == ( int ) 'R') {
                selectedItem_ = counter;
            }
            counter++;
            spinnervalues[counter] = "FV";
            if (selectedvalue == ( int ) 'F') {
                selectedItem_ = counter;
            }
            counter++;
            spinnervalues[counter] = "KV";
            if (selectedvalue == ( int ) 'K') {
                selectedItem_ = counter;
            }
            counter++;
            spinnervalues[counter] = "GV";
            if (selectedvalue == ( int ) 'G') {
                selectedItem_ = counter;
            }
            counter++;

            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_item, spinnervalues);
            adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);

            filterValueSpinner_.setAdapter(adapter);

            filterValueSpinner_.setSelection(selectedItem_, true);
        } else {
            int selectedItem_ = 0;

            enumvalues_ = sima24Manager_.getEnumValues(5, attributetypeid);
            spinnervalues = new String[enumvalues_.length];
            for (int k = 0; k < enumvalues_.length; k++) {
                spinnervalues[counter] = enumvalues_[k].value;
                // Example: with enum ids 1, 2, 3 and selectedvalue 2, the dropdown opens at
                // position 1.
                if (enumvalues_[k].id == selectedvalue) {
                    selectedItem_ = counter;
                }
                counter++;
            }

            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_item, spinnervalues);
            adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);

            filterValueSpinner_.setAdapter(adapter);
            filterValueSpinner_.setSelection(selectedItem_, true);
        }
    }

    void activateControls(int selectfilter) {
        // Text entry serves sign number, feature id and order number. The dropdown serves status,
        // road type and condition. The "all" filter hides both.
        if (selectfilter == item_signno_ || selectfilter == item_featureid_ || selectfilter == item_orderno_) { // text
            filterValueSpinner_.setVisibility(View.GONE);
            filterValueText_.setVisibility(View.VISIBLE);
            filterValueText_.requestFocus();
        } else if ((selectfilter == item_status_) || // dropdown
                   (selectfilter == item_roadtype_) || (selectfilter == item_condition_)) {
            filterValueText_.setVisibility(View.GONE);
            filterValueSpinner_.setVisibility(View.VISIBLE);
            filterValueSpinner_.requestFocus();
        } else {
            filterValueSpinner_.setVisibility(View.GONE);
            filterValueText_.setVisibility(View.GONE);
        }
    }
}
