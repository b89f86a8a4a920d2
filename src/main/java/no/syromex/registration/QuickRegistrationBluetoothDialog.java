/*
 * Lets the user bind each quick-registration button to a media key, with one spinner per button
 * row. The activity puts a full-size FrameLayout on screen and adds the fragment into it. The
 * fragment loads saved bindings from the "qr_buttons_bluetooth" preference as a JSON array. It
 * keeps them in an int array indexed by button position, where 0 means unbound. Spinner choices
 * update that array in memory, and onPause writes all nonzero entries back.
 */
package no.syromex.registration;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import no.syromex.QuickRegistrationManager;
import no.syromex.R;
import no.syromex.Utils.Utils;
import no.syromex.gps.GpsActivity;
import no.syromex.gps.GpsFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuickRegistrationBluetoothDialog extends GpsActivity {

    /**
     * Made once when the class loads, so the frame and the fragment transaction always use the
     * same id.
     */
    private static final int CONTENT_VIEW_ID = Utils.getNextInt();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FrameLayout frame = new FrameLayout(this);
        frame.setId(CONTENT_VIEW_ID);
        setContentView(frame, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        // After recreation the fragment manager restores the fragment itself, so adding here again
        // would stack a second copy over the first.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(CONTENT_VIEW_ID,
                    new QuickRegistrationBluetoothFragment()).commit();
        }

        setTitle(getResources().getString(R.string.bluetooth_buttons));
    }

    /**
     * All rows share qrButtons_ and qrButtonKeyCodes_ by index, so row position, array index and
     * the stored "id" are the same number.
     */
    public static class QuickRegistrationBluetoothFragment extends GpsFragment {
        private View view_;
        private QuickRegistrationManager quickRegistrationManager_;
        private String[] qrButtons_;
        private String[] bluetoothButtons_;
        private String[] bluetoothButtonValues_;
        /**
         * Same length as qrButtons_; an entry of 0 means the button has no key.
         */
        private int[] qrButtonKeyCodes_;
        private QuickRegistrationAdapter adapter_;
        private SpinnerAdapter spinnerAdapter_;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            quickRegistrationManager_ = new QuickRegistrationManager();
            qrButtons_ = quickRegistrationManager_.getButtonNames();
            // With no buttons the method stops early and leaves the arrays and adapters null, so
            // onCreateView sets a null adapter and onPause saves nothing.
            if (qrButtons_ == null || qrButtons_.length <= 0) {
                return;
            }
            qrButtonKeyCodes_ = new int[qrButtons_.length];

            // Get buttons types.
            bluetoothButtons_ = getResources().getStringArray(R.array.media_buttons);
            // Spinner position i shows bluetoothButtons_[i] and maps to bluetoothButtonValues_[i],
            // so both arrays must list their entries in the same order.
            bluetoothButtonValues_ = getResources().getStringArray(R.array.media_buttons_values);

            adapter_ =
                    new QuickRegistrationAdapter(getActivity(), R.layout.list_item_spinner, qrButtons_);
            spinnerAdapter_ =
                    new ArrayAdapter<>(getActivity(), R.layout.spinner_item, bluetoothButtons_);

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
            // Null when nothing has been saved yet; every button then starts unbound.
            String btButtonsStr = preferences.getString("qr_buttons_bluetooth", null);
            if (btButtonsStr != null) {
                // A JSONException ends the loop early, but entries already copied into
                // qrButtonKeyCodes_ are kept.
                try {
                    JSONArray btButtons = new JSONArray(btButtonsStr);
                    JSONObject button;
                    int id, keyCode, i, count;
                    for (i = 0, count = btButtons.length(); i < count; i++) {
                        button = btButtons.getJSONObject(i);
                        id = button.getInt("id");
                        keyCode = button.getInt("keykode");
                        // The stored id is used directly as an index, so ids outside the
                        // current number of buttons are skipped.
                        if (id >= 0 && id < qrButtonKeyCodes_.length) {
                            qrButtonKeyCodes_[id] = keyCode;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onPause() {

            // Only nonzero codes are written. For example, codes [0, 24, 0] produce one object
            // with id 1. The new string replaces the whole stored value, so cleared bindings
            // disappear from it.
            if (qrButtons_ != null) {
                JSONArray jarray = new JSONArray();
                try {
                    for (int i = 0, count = qrButtons_.length; i < count; i++) {
                        if (qrButtonKeyCodes_[i] != 0) {
                            JSONObject button = new JSONObject();
                            button.put("id", i);
                            button.put("name", qrButtons_[i]);
                            button.put("keykode", qrButtonKeyCodes_[i]);
                            jarray.put(button);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                SharedPreferences.Editor preferences =
                        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
                preferences.putString("qr_buttons_bluetooth", jarray.toString());
                // apply() stores the value in memory at once and writes it to disk in the
                // background.
                preferences.apply();
            }

            super.onPause();
        }


        @Override
        @Nullable
        public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            // Without a container there is nothing to attach to, so no view is returned.
            if (container == null) {
                return null;
            }
            view_ = inflater.inflate(R.layout.bluetooth_buttons, container, false);
            ListView results = (ListView) view_.findViewById(android.R.id.list);
            results.setAdapter(adapter_);

            return view_;
        }

        /**
         * Builds one row per quick-registration button, holding the button's name and a spinner of
         * media keys.
         */
        private class QuickRegistrationAdapter extends ArrayAdapter<String> {
            private int resource_;

            public QuickRegistrationAdapter(@NonNull Context context, int resource,
                                            @NonNull String[] buttonNames) {
                super(context, resource, buttonNames);
                resource_ = resource;
            }

            @NonNull
            @Override
            public View getView(final int buttonPosition, @Nullable View convertView,
                                @NonNull ViewGroup parent) {

                View view = convertView;
                if (view == null) {
                    LayoutInflater inflater =
                            (LayoutInflater) getActivity().getSystemService(
                                    Context.LAYOUT_INFLATER_SERVICE);
                    // Inflated without a parent, so attachment to the list is left to the
                    // ListView.
                    view = inflater.inflate(resource_, null);
                }
                TextView quickRegistrationButtonName = (TextView) view.findViewById(R.id.name);
                Spinner value = (Spinner) view.findViewById(R.id.value);

                // Every row uses the same spinner adapter, since all rows offer the same list of
                // keys.
                value.setAdapter(spinnerAdapter_);

                if (qrButtonKeyCodes_[buttonPosition] != 0) {
                    // Finds the spinner position whose value string turns into the stored key
                    // code; if no entry matches, no selection is made.
                    for (int i = 0, count = bluetoothButtonValues_.length; i < count; i++) {
                        if (qrButtonKeyCodes_[buttonPosition] ==
                                KeyEvent.keyCodeFromString(bluetoothButtonValues_[i])) {
                            value.setSelection(i);
                            break;
                        }
                    }
                }

                // Spinners also report their starting selection after layout, so this listener
                // runs when a row is first shown as well as on user changes.
                value.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                        // keyCodeFromString returns 0 (KEYCODE_UNKNOWN) for strings it does not
                        // recognise, which leaves the button unbound.
                        int keyCode = KeyEvent.keyCodeFromString(bluetoothButtonValues_[i]);

                        // A key code may only be assigned to one button; clear it on the others.
                        boolean changed = false;
                        for (int j = 0, count = qrButtonKeyCodes_.length; j < count; j++) {
                            if (j != buttonPosition) {
                                // Code 0 is never treated as a clash, so any number of buttons may
                                // be unbound. For example, codes [24, 0] with 24 chosen on row 1
                                // become [0, 24].
                                if (qrButtonKeyCodes_[j] == keyCode && keyCode != 0) {
                                    qrButtonKeyCodes_[j] = 0;
                                    changed = true;
                                }
                            }
                        }
                        qrButtonKeyCodes_[buttonPosition] = keyCode;
                        if (changed) {
                            // The list is redrawn only when another row lost its key, so that
                            // row's spinner updates.
                            adapter_.notifyDataSetChanged();
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                });

                quickRegistrationButtonName.setText(getItem(buttonPosition));

                return view;
            }
        }

    }
}
