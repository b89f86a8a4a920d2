/*
 * Screen that closes a batch of workorders by setting a chosen closing status on their features.
 * onCreate reads the workorders from the intent, looks up the DeviationConfig for the first
 * feature's registration type and fills the status spinner with the closing values. The save
 * listener then writes the selected status and any comment into every feature, marks each
 * workorder closed and finishes with RESULT_OK. The save button is only enabled once a config is
 * found, and onSave_ relies on this when it reads deviationConfig_.
 */
package no.syromex.registration;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;

import no.syromex.AttributeTypeConfiguration;
import no.syromex.DateTimeHelper;
import no.syromex.EnumValue;
import no.syromex.Feature2Struct;
import no.syromex.ListValue;
import no.syromex.R;
import no.syromex.RegistrationManager;
import no.syromex.Registrationtype;
import no.syromex.Sima24Manager;
import no.syromex.Utils.DeviationHelper;
import no.syromex.feature2.RegistrationAttribute;
import no.syromex.gps.GpsActivity;
import no.syromex.workorder.Workorder;

public class DeviationEditor extends GpsActivity {

    private Spinner status_;
    private TextView comment_;

    private DeviationConfig deviationConfig_;

    private ArrayList<Workorder> workorders_;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        super.setContentView(R.layout.deviation_editor);

        status_ = (Spinner) findViewById(R.id.status);

        comment_ = (TextView) findViewById(R.id.comment);

        Button save = (Button) findViewById(R.id.save);

        ArrayAdapter<ListValue> adapter = new ArrayAdapter<>(this, R.layout.spinner_item);

        status_.setAdapter(adapter);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);

        save.setOnClickListener(onSave_);
        save.setEnabled(false);

        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            workorders_ = extras.getParcelableArrayList("workorders");
        }

        // Without workorders the screen stays with an empty spinner and a disabled save button.
        if (workorders_ == null || workorders_.isEmpty())
            return;

        Workorder workorder = workorders_.get(0);

        if (workorder.features != null && !workorder.features.isEmpty()) {

            Feature2Struct feature = workorder.features.get(0);

            DeviationHelper deviationHelper = new DeviationHelper(this);

            // The config is chosen from the first feature of the first workorder alone and is then
            // applied to every workorder in the list.
            deviationConfig_ = deviationHelper.getDeviationConfig(feature.registrationTypeValue);

            if (deviationConfig_ != null) {

                save.setText(deviationConfig_.close_button_name);
                save.setEnabled(true);

                // The second argument is 51 only when the feature type id is 2, and 0 otherwise.
                Registrationtype registrationtype = new Registrationtype(
                        deviationConfig_.featureTypeId,
                        deviationConfig_.featureTypeId == 2 ? 51 : 0,
                        deviationConfig_.configId, ""
                );

                RegistrationManager rm = new RegistrationManager();

                AttributeTypeConfiguration[] attributeTypeConfigurations = rm.getFeatureTypeConfiguration(registrationtype);

                int parentListId = 0;

                // Finds the attribute that holds the status field to learn which value list it
                // uses; if none matches, parentListId stays 0.
                for (AttributeTypeConfiguration config : attributeTypeConfigurations) {
                    if (config.attributeTypeId == deviationConfig_.status_field) {
                        parentListId = config.listid;
                        break;
                    }
                }

                ListValue[] values = rm.getBranch(parentListId, 0);

                if (values != null && values.length > 0) {

                    // The siblings of the first value that getBranch returns are the candidates
                    // filtered against close_status below.
                    values = rm.getSiblings(parentListId, values[0].id);

                    int saveIndex = 0;

                    // Only values listed in close_status are offered. The one equal to
                    // close_button_status_value becomes the default selection, and if none matches
                    // the first entry stays selected. Example: close_status [3, 5], close value 5
                    // and siblings 1 to 5 give entries 3 and 5, with index 1 selected.
                    for (ListValue lv : values) {

                        for (int status : deviationConfig_.close_status) {

                            if (lv.id == status) {

                                adapter.add(lv);

                                if (lv.id == deviationConfig_.close_button_status_value)
                                    saveIndex = adapter.getCount() - 1;
                            }
                        }

                    }

                    status_.setSelection(saveIndex);
                }
            }
        }
    }

    View.OnClickListener onSave_ = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            if (workorders_ != null) {

                Sima24Manager sm = new Sima24Manager();

                for (Workorder workorder : workorders_) {

                    if (workorder.features != null) {

                        for (Feature2Struct feature : workorder.features) {

                            for (RegistrationAttribute a : feature.attributes) {

                                if (a.attributeTypeId == deviationConfig_.status_field) {

                                    // On an empty spinner the selected position is invalid and
                                    // getItemAtPosition returns null, so the attribute keeps its
                                    // old value.
                                    ListValue selected = (ListValue) status_.getItemAtPosition(status_.getSelectedItemPosition());
                                    if (selected != null)
                                        a.value_int = selected.id;
                                    break;
                                }
                            }

                            // The comment is appended after a newline to any existing description,
                            // or becomes the description when there is none.
                            if (comment_.getText().length() > 0) {
                                feature.description = String.format("%s%s%s",
                                        feature.description == null ? "" : feature.description,
                                        (feature.description == null || feature.description.isEmpty()) ? "" : "\n",
                                        comment_.getText());
                            }

                            sm.saveFeature2(feature);
                        }
                    }

                    EnumValue closed = null;

                    // If no enum value matches, workorder.status is set to null.
                    for (EnumValue e : sm.getEnumValues(19, 194)) {
                        if (e.id == 937) { // Closed
                            closed = e;
                            break;
                        }
                    }

                    workorder.status = closed;

                    // Status date, actual start and actual end all receive the same current
                    // timestamp.
                    workorder.statusDate = DateTimeHelper.getDateTime(Calendar.getInstance());
                    workorder.actualStartDate = workorder.statusDate;
                    workorder.actualEndDate = workorder.statusDate;

                    sm.saveWorkorder(workorder);
                }
            }

            setResult(RESULT_OK);
            // Finishes the screen through the parent's back handling after the result is set.
            DeviationEditor.super.onBackPressed();
        }
    };
}
