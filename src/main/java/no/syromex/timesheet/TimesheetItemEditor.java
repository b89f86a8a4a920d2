/*
 * Screen for editing one timesheet entry: its date, start and end time, used time, task and
 * comment. It loads an existing timesheet and entry index from the launching intent, or starts a
 * blank entry dated now. Date and time picker callbacks and the task selection activity all arrive
 * in onActivityResult, which updates item_, the button labels and isChanged_. On back, any change
 * is saved through Sima24Manager and handed back as the activity result. An end of day is stored
 * as 23:59:59 and shown as 24:00.
 */
package no.syromex.timesheet;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import no.syromex.DatePickerFragment;
import no.syromex.ProjectManager;
import no.syromex.R;
import no.syromex.RegistrationManager;
import no.syromex.RegistrationValueDialog;
import no.syromex.Sima24Manager;
import no.syromex.TimePickerFragment;
import no.syromex.Utils.Utils;
import no.syromex.dialog.MessageDialog;
import no.syromex.gps.GpsActivity;

public class TimesheetItemEditor extends GpsActivity implements TimePickerFragment.OnDialogClickListener, DatePickerFragment.OnDialogClickListener {
    // added to the end time when computing used time, so an end time of 23:59:59 counts as 24:00
    private static final int TIMEDELTA = 1000;

    /**
     * Set only by the picker and task handlers; comment and used-time edits are found instead by
     * comparing field text in onBackPressed.
     */
    private boolean isChanged_;
    /**
     * Request codes that onActivityResult compares against to tell which picker or selection a
     * result belongs to.
     */
    private static final int DIALOG_DATE = Utils.getNextInt();
    private static final int DIALOG_STARTTIME = Utils.getNextInt();
    private static final int DIALOG_ENDTIME = Utils.getNextInt();
    private static final int DIALOG_TASK = Utils.getNextInt();

    private Timesheet timesheet_;
    /**
     * Index into timesheet_.items of the entry being edited; defaults to 0 when the intent lacks
     * "position".
     */
    private int item_position_;
    private Timesheet.Item item_;
    private Date timesheetDate_;
    private Button date_;
    private Button starttime_;
    private Button endtime_;
    private EditText usedtime_;
    private Button task_;
    private TextView comment_;

    private RegistrationManager registrationManager_;
    private int listid_;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.timesheetitem);

        date_ = findViewById(R.id.date);
        starttime_ = findViewById(R.id.starttime);
        endtime_ = findViewById(R.id.endtime);
        usedtime_ = findViewById(R.id.usedtime);
        task_ = findViewById(R.id.task);
        comment_ = findViewById(R.id.comment);

        date_.setOnClickListener(onChangeDate_);
        starttime_.setOnClickListener(onChangeStarttime_);
        endtime_.setOnClickListener(onChangeEndtime_);
        task_.setOnClickListener(onChangeTask_);

        registrationManager_ = new RegistrationManager();
        ProjectManager projectManager = new ProjectManager(this);
        // The task list id comes from the "timesheet"/"listid" configuration value, defaulting to
        // "0", and is used for every task name lookup and for the selection dialog.
        listid_ = Integer.valueOf(projectManager.getConfigurationValue("timesheet",
                "listid",
                "0"));

        Intent intent = getIntent();
        if (intent != null) {
            item_position_ = intent.getIntExtra("position", 0);
            timesheet_ = intent.getParcelableExtra("timesheet");
        }

        // An incoming timesheet means editing an existing entry; the date button is then disabled,
        // so the date-change path only serves new entries.
        if (timesheet_ != null) {
            timesheetDate_ = timesheet_.date;
            date_.setText(SimpleDateFormat.getDateInstance(DateFormat.FULL).format(timesheet_.date));
            date_.setEnabled(false);

            item_ = timesheet_.items.get(item_position_);
            if (item_ != null) {
                if (item_.starttime != null) {
                    starttime_.setText(SimpleDateFormat.getTimeInstance(DateFormat.SHORT).format(item_.starttime));
                }
                if (item_.endtime != null) {
                    // An end of exactly 23:59:59 is the stored form of midnight at day's end and
                    // is labelled 24:00 rather than as a clock time.
                    if (item_.endtime.getHours() == 23 &&
                            item_.endtime.getMinutes() == 59 &&
                            item_.endtime.getSeconds() == 59) {
                        endtime_.setText("24:00");
                    }
                    else {
                        endtime_.setText(SimpleDateFormat.getTimeInstance(DateFormat.SHORT).format(item_.endtime));
                    }
                }
                // Used time is in minutes and shown as hours:minutes, e.g. 510 shows as "8:30".
                usedtime_.setText(String.format(Locale.US, "%d:%02d", item_.usedTime / 60, item_.usedTime % 60));
                // Task id 0 means no task chosen, so the label is left as it is.
                if (item_.taskid != 0) {
                    task_.setText(registrationManager_.getListValue(listid_, item_.taskid));
                }
                comment_.setText(item_.comment);
            }
        }
        else {
            // A new entry is not added to any timesheet until it is saved in onBackPressed.
            timesheetDate_ = new Date();
            date_.setText(SimpleDateFormat.getDateInstance(DateFormat.FULL).format(timesheetDate_));
            item_ = new Timesheet.Item();
        }
    }

    private boolean isCommentChanged() {
        // Reports a change when the field text differs from the stored comment, except that a null
        // stored comment and an empty field count as equal.
        return (item_.comment != null || !comment_.getText().toString().isEmpty()) && !comment_.getText().toString().equals(item_.comment);
    }

    private boolean isUsedTimeChanged() {
        // An empty field counts as 0 minutes so it matches an entry with no used time.
        long usedtime = usedtime_.getText().toString().isEmpty() ? 0 : Utils.parseTime(usedtime_.getText().toString());
        return usedtime != item_.usedTime;
    }

    @Override
    public void onBackPressed() {
        if (isChanged_ || isCommentChanged() || isUsedTimeChanged()) {
            // Saving needs a task; without one a message dialog is shown and the method returns
            // before super.onBackPressed, so the screen stays open.
            if (item_.taskid == 0) {
                MessageDialog dlg = MessageDialog.newInstance("Aktivitet mangler", null);
                dlg.show(getSupportFragmentManager());
                return;
            } else {
                Sima24Manager sima24Manager = new Sima24Manager();
                ProjectManager projectManager = new ProjectManager(this);

                // Comment and used time are copied from the fields only now, since they are edited
                // as text and have no callback.
                item_.comment = comment_.getText().toString();
                item_.usedTime = Utils.parseTime(usedtime_.getText().toString());

                // create new item
                if (timesheet_ == null) {
                    Timesheet[] timesheets = sima24Manager.getTimesheets(timesheetDate_);
                    if (timesheets == null || timesheets.length == 0) {
                        timesheet_ = new Timesheet();
                        timesheet_.date = timesheetDate_;
                        timesheet_.userId = projectManager.getUserId();
                    } else
                        timesheet_ = timesheets[0];
                    if (timesheet_.items == null)
                        timesheet_.items = new ArrayList<Timesheet.Item>();
                    timesheet_.items.add(item_);
                }
                // save to Sima24...
                sima24Manager.saveTimesheet(projectManager.getUserId(), timesheet_);

                // return new values
                Intent intent = getIntent();
                intent.putExtra("timesheet", timesheet_);
                intent.putExtra("item", item_);
                intent.putExtra("position", item_position_);
                setResult(RESULT_OK, intent);
            }
        }
        super.onBackPressed();
    }


    View.OnClickListener onChangeDate_ = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The picker takes a four-digit year and a 1-based month, converted from Date's
            // 1900-based year and 0-based month; onActivityResult reverses both.
            DatePickerFragment dlg = DatePickerFragment.newInstance(DIALOG_DATE,
                    null,
                    timesheetDate_.getYear() + 1900,
                    timesheetDate_.getMonth() + 1,
                    timesheetDate_.getDate()
            );
            dlg.show(getSupportFragmentManager());
        }
    };


    View.OnClickListener onChangeStarttime_ = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The picker starts at the existing start time, or at the current clock time when none
            // is set.
            int hours = (item_.starttime != null ? item_.starttime : new Date()).getHours();
            int minutes = (item_.starttime != null ? item_.starttime : new Date()).getMinutes();
            TimePickerFragment dlg = TimePickerFragment.newInstance(DIALOG_STARTTIME,
                    "Start",
                    hours,
                    minutes
            );
           dlg.show(getSupportFragmentManager());
        }
    };


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Moves the timesheet date and any start and end times onto the chosen day, keeping their
        // hours and minutes.
        if (requestCode == DIALOG_DATE && resultCode == RESULT_OK) {
            if (data != null) {
                Bundle bundle = data.getExtras();
                if (bundle != null) {
                    int year = bundle.getInt("year");
                    int month = bundle.getInt("month");
                    int day = bundle.getInt("day");
                    timesheetDate_.setYear(year - 1900);
                    timesheetDate_.setMonth(month - 1);
                    timesheetDate_.setDate(day);
                    if (item_.starttime != null) {
                        item_.starttime.setYear(year - 1900);
                        item_.starttime.setMonth(month - 1);
                        item_.starttime.setDate(day);
                    }
                    if (item_.endtime != null) {
                        item_.endtime.setYear(year - 1900);
                        item_.endtime.setMonth(month - 1);
                        item_.endtime.setDate(day);
                    }
                    date_.setText(SimpleDateFormat.getDateInstance(DateFormat.FULL).format(timesheetDate_));
                    isChanged_ = true;
                }
            }
        }
        else if (requestCode == DIALOG_STARTTIME && resultCode == RESULT_OK) {
            if (data != null) {
                Bundle bundle = data.getExtras();
                if (bundle != null) {
                    int hours = bundle.getInt("hours");
                    int minutes = bundle.getInt("minutes");
                    if (item_.endtime != null)  {
                        // Times are compared as minutes since midnight; a start equal to the end
                        // is allowed. With end 16:30 (990), a start of 17:00 (1020) is rejected;
                        // with end 23:59:59 (1439) any start passes.
                        if (hours * 60 + minutes > (item_.endtime.getHours() * 60 + item_.endtime.getMinutes())) {
                            MessageDialog dlg = MessageDialog.newInstance("Starttid kan ikke være etter sluttid", null);
                            dlg.show(getSupportFragmentManager());
                            return;
                        }
                    }
                    if(item_.starttime == null) {
                        // A new start time copies the timesheet date so the time lands on that
                        // day.
                        item_.starttime = new Date(timesheetDate_.getTime());
                    }
                    item_.starttime.setHours(hours);
                    item_.starttime.setMinutes(minutes);
                    // Seconds are zeroed so the difference from the end time covers whole minutes.
                    item_.starttime.setSeconds(0);
                    starttime_.setText(SimpleDateFormat.getTimeInstance(DateFormat.SHORT).format(item_.starttime));
                    if (item_.endtime != null) {
                        // Recomputed only when both ends exist. Start 22:00 and end 23:59:59 give
                        // 7,199,000 ms plus TIMEDELTA, which is 7,200,000 ms or 120 minutes, shown
                        // as "2:00".
                        item_.usedTime = TimeUnit.MILLISECONDS.toMinutes(item_.endtime.getTime() + TIMEDELTA - item_.starttime.getTime());
                        usedtime_.setText(String.format(Locale.US, "%d:%02d", item_.usedTime / 60, item_.usedTime % 60));
                    }
                    isChanged_ = true;
                }
            }
        }
        else if (requestCode == DIALOG_ENDTIME && resultCode == RESULT_OK) {
            if (data != null) {
                Bundle bundle = data.getExtras();
                if (bundle != null) {
                    int hours = bundle.getInt("hours");
                    int minutes = bundle.getInt("minutes");
                    if (item_.starttime != null) {
                        // An end before the start is rejected unless it is 00:00, which the
                        // existing comment explains.
                        if (hours * 60 + minutes < (item_.starttime.getHours() * 60 + item_.starttime.getMinutes())) {
                            // 00:00 means end of day and is always accepted
                            if (hours != 0 || minutes != 0) {
                                MessageDialog dlg = MessageDialog.newInstance("Sluttid kan ikke være før starttid", null);
                                dlg.show(getSupportFragmentManager());
                                return;
                            }
                        }
                    }
                    if(item_.endtime == null) {
                        item_.endtime = new Date(timesheetDate_.getTime());
                    }
                    int seconds = 0;
                    // 00:00 is stored as 23:59:59 so the end stays on the same day and after any
                    // start.
                    if (hours == 0 && minutes == 0) {
                        hours = 23;
                        minutes = 59;
                        seconds = 59;
                    }
                    item_.endtime.setHours(hours);
                    item_.endtime.setMinutes(minutes);
                    item_.endtime.setSeconds(seconds);
                    if (item_.endtime.getHours() == 23 &&
                            item_.endtime.getMinutes() == 59 &&
                            item_.endtime.getSeconds() == 59) {
                        endtime_.setText("24:00");
                    }
                    else {
                        endtime_.setText(SimpleDateFormat.getTimeInstance(DateFormat.SHORT).format(item_.endtime));
                    }
                    if (item_.starttime != null) {
                        // Same calculation as for the start time; e.g. 08:00 to 16:30 gives 510
                        // minutes, shown as "8:30".
                        item_.usedTime = TimeUnit.MILLISECONDS.toMinutes(item_.endtime.getTime() + TIMEDELTA - item_.starttime.getTime());
                        usedtime_.setText(String.format(Locale.US, "%d:%02d", item_.usedTime / 60, item_.usedTime % 60));
                    }
                    isChanged_ = true;
                }
            }
        }
        else if (requestCode == DIALOG_TASK && data != null) {
            int id = data.getIntExtra("valueid", 0);
            // Choosing the task already set changes nothing and does not mark the entry as
            // changed.
            if (id != item_.taskid) {
                item_.taskid = id;
                task_.setText(registrationManager_.getListValue(listid_, item_.taskid));
                isChanged_ = true;
            }
            // Returns so the task result does not reach the superclass handler.
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    View.OnClickListener onChangeEndtime_ = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int hours = (item_.endtime != null ? item_.endtime : new Date()).getHours();
            int minutes = (item_.endtime != null ? item_.endtime : new Date()).getMinutes();
            // A stored end of day is offered as 00:00, which the end-time handler maps back to
            // 23:59:59, so reopening and confirming keeps the same value.
            if (item_.endtime != null && item_.endtime.getHours() == 23 && item_.endtime.getMinutes() == 59 && item_.endtime.getSeconds() == 59) {
                hours = 0;
                minutes = 0;
            }
            TimePickerFragment dlg = TimePickerFragment.newInstance(DIALOG_ENDTIME,
                    "Slutt",
                    hours,
                    minutes
            );
            dlg.show(getSupportFragmentManager());
        }
    };


    View.OnClickListener onChangeTask_ = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // RegistrationValueDialog gets the list id, the current task id and a legend, and
            // returns the chosen id under "valueid".
            Bundle bundle = new Bundle();
            bundle.putInt("listid", listid_);
            bundle.putInt("valueid", item_.taskid);
            bundle.putString("legend", "Oppdrag");
            Intent intent = new Intent(TimesheetItemEditor.this, RegistrationValueDialog.class);
            intent.putExtras(bundle);
            startActivityForResult(intent, DIALOG_TASK);
        }
    };


    /**
     * Packs the picked date into an intent and routes it through onActivityResult with RESULT_OK,
     * so both picker kinds share one handling path.
     */
    @Override
    public void onSetDate(int rqstCode, int year, int month, int day) {
        Intent intent = new Intent();
        intent.putExtra("year", year);
        intent.putExtra("month", month);
        intent.putExtra("day", day);
        onActivityResult(rqstCode, RESULT_OK, intent);
    }

    /**
     * Same routing for times: the picker's request code chooses between the start and end
     * branches.
     */
    @Override
    public void onSetTime(int rqstCode, int hours, int minutes) {
        Intent intent = new Intent();
        intent.putExtra("hours", hours);
        intent.putExtra("minutes", minutes);
        onActivityResult(rqstCode, RESULT_OK, intent);
    }
}
