/*
 * Lets the user change one traffic sign's condition with one button press and a note, move the
 * sign, or attach a photo to it. The sign comes from the "feature" argument or from saved state
 * into trafficsign_, the working object that the handlers change. Each condition button first
 * takes a Parcel copy as trafficsignBackup_, then changeCondition sets the condition and a UTC
 * date and time and opens showEditDialog. Ok in that dialog saves the sign and finishes the host
 * activity, and Cancel puts the backup back. The move and camera buttons start other activities,
 * and onActivityResult completes their work.
 */
package no.syromex.mmm;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import no.syromex.EnumValue;
import no.syromex.Picture;
import no.syromex.PositionDialog;
import no.syromex.R;
import no.syromex.Sima24Manager;
import no.syromex.Utils.Utils;
import no.syromex.gps.GpsFragment;

/**
 * Edit traffic sign condition
 */
public class QuickEditFragment extends GpsFragment {
  /**
   * Condition attribute id and enum value ids; changeCondition and onActivityResult compare them
   * against the ids that getEnumValues returns, and each button passes one of them.
   */
  private static final int ATTRIBUTETYPE_CONDITION = 57;
  private static final int ENUMVALUE_CONDITION_FIX = 49;
  private static final int ENUMVALUE_CONDITION_MOVE = 48;
  private static final int ENUMVALUE_CONDITION_OK = 21;
  private static final int ENUMVALUE_CONDITION_DAMAGED = 22;
  private static final int ENUMVALUE_CONDITION_REMOVE = 47;
  private static final int ENUMVALUE_CONDITION_VEGETATION = 51;
  private static final int ENUMVALUE_CONDITION_URGENT = 50;
  /**
   * Position request ID
   */
  private static final int UPDATE_POSITION = Utils.getNextInt();
  /**
   * Result from taking a picture
   */
  private static final int PICTURE_FROM_CAMERA_RESULT = Utils.getNextInt();

  /**
   * Created in onCreate and used for the enum lookup, for saving and for reloading the sign.
   */
  private Sima24Manager sima24Manager_;
  /**
   * Path of the photo being taken. It is written to saved state with cameraLocation_ so
   * onActivityResult can still find the file if the fragment is recreated while the camera is
   * open.
   */
  private static Uri pictureUri_;
  /**
   * Location at the moment the camera button was pressed. processPicture stamps it onto the photo,
   * and then it is cleared.
   */
  private Location cameraLocation_;

  private View view_;
  private Button damagedButton_;
  private Button replacedButton_;
  private Button fixButton_;
  private Button fixedButton_;
  private Button removeButton_;
  private Button removedButton_;
  private Button vegetationButton_;
  private Button removedVegetationButton_;
  private Button moveButton_;
  private Button movedButton_;
  private Button urgentButton_;
  private Button cameraButton_;
  private TrafficSign trafficsign_;
  /**
   * What Cancel restores. Each condition button replaces it with a fresh copy before touching
   * trafficsign_.
   */
  private TrafficSign trafficsignBackup_;
  /**
   * Cached in onCreateView. It serves as the context for dialogs, intents and preferences, and it
   * is the activity finished after a save.
   */
  private Activity activity_;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The manager must exist before any listener or onActivityResult runs, so it is built here
    // rather than in onCreateView.
    sima24Manager_ = new Sima24Manager();
  }
  
  @Override
  public View onCreateView(
      LayoutInflater inflater,
      ViewGroup container,
      Bundle savedInstanceState) {
    //If there's no container do not even bother
    if (container == null) return null;
    
    // The listeners and onActivityResult use this field, so they depend on onCreateView having
    // run.
    activity_ = super.getActivity();
    view_ = inflater.inflate(R.layout.quickedit_mmm, container, false);
    damagedButton_ = (Button)view_.findViewById(R.id.damaged);
    replacedButton_ = (Button)view_.findViewById(R.id.replaced);
    fixButton_ = (Button)view_.findViewById(R.id.fix);
    fixedButton_ = (Button)view_.findViewById(R.id.fixed);
    removeButton_ = (Button)view_.findViewById(R.id.remove);
    removedButton_ = (Button)view_.findViewById(R.id.removed);
    vegetationButton_ = (Button)view_.findViewById(R.id.vegetation);
    removedVegetationButton_ = (Button)view_.findViewById(R.id.removed_vegetation);
    moveButton_ = (Button)view_.findViewById(R.id.move);
    movedButton_ = (Button)view_.findViewById(R.id.moved);
    urgentButton_ = (Button)view_.findViewById(R.id.urgent);
    cameraButton_ = (Button)view_.findViewById(R.id.camera);

    damagedButton_.setOnClickListener(onDamagedListener_);
    replacedButton_.setOnClickListener(onReplacedListener_);
    fixButton_.setOnClickListener(onFixListener_);
    fixedButton_.setOnClickListener(onFixedListener_);
    removeButton_.setOnClickListener(onRemoveListener_);
    removedButton_.setOnClickListener(onRemovedListener_);
    vegetationButton_.setOnClickListener(onVegetationListener_);
    removedVegetationButton_.setOnClickListener(onRemovedVegetationListener_);
    moveButton_.setOnClickListener(onMoveListener_);
    movedButton_.setOnClickListener(onMovedListener_);
    urgentButton_.setOnClickListener(onUrgentListener_);
    cameraButton_.setOnClickListener(onCameraListener_);
    
    // Saved state wins over the arguments, so unsaved edits and a pending camera result survive
    // recreation.
    if (savedInstanceState != null) {
      trafficsign_ = savedInstanceState.getParcelable("trafficsign");
      trafficsignBackup_ = savedInstanceState.getParcelable("trafficsignBackup");
      pictureUri_ = savedInstanceState.getParcelable("pictureUri");
      cameraLocation_ = savedInstanceState.getParcelable("cameraLocation");
    } else {
      if (getArguments() != null) {
        trafficsign_ = getArguments().getParcelable("feature");
        // At this point the backup is the same object as trafficsign_. The condition buttons swap
        // in a real copy before changing anything.
        trafficsignBackup_ = trafficsign_;
      }
    }
    return view_;
  }

  @Override
  public void onResume() {
    super.onResume();
  }
  
  @Override
  public void onSaveInstanceState(Bundle state) {
    super.onSaveInstanceState(state);
    // These keys must match the ones read back in onCreateView.
    state.putParcelable("trafficsign", trafficsign_);
    state.putParcelable("trafficsignBackup", trafficsignBackup_);
    state.putParcelable("pictureUri", pictureUri_);
    state.putParcelable("cameraLocation", cameraLocation_);
  }
  
  /**
   * Returns the working object, including changes that have not been saved yet.
   */
  public TrafficSign getFeature() {
    return trafficsign_;
  }

  private View.OnClickListener onDamagedListener_ = new View.OnClickListener() {
    public void onClick(View view) {
      // The copy is taken before any field changes, so Cancel undoes everything that
      // changeCondition and this handler set.
      trafficsignBackup_ = copy(trafficsign_);
      changeCondition(ENUMVALUE_CONDITION_DAMAGED, "Skadet/byttes");
    }
  };

  private View.OnClickListener onReplacedListener_ = new View.OnClickListener() {
    public void onClick(View view) {
      trafficsignBackup_ = copy(trafficsign_);
      Calendar cal_server = Calendar.getInstance(); //Now
      // The year is set after the copy is taken, so Cancel also restores the previous year.
      trafficsign_.year = cal_server.get(Calendar.YEAR);
      changeCondition(ENUMVALUE_CONDITION_OK, "Byttet");
    }
  };

  private View.OnClickListener onFixListener_ = new View.OnClickListener() {
    public void onClick(View view) {
      trafficsignBackup_ = copy(trafficsign_);
      changeCondition(ENUMVALUE_CONDITION_FIX, "Rettes");
    }
  };

  private View.OnClickListener onFixedListener_ = new View.OnClickListener() {
    public void onClick(View view) {
      trafficsignBackup_ = copy(trafficsign_);
      changeCondition(ENUMVALUE_CONDITION_OK, "Rettet");
    }
  };

  private View.OnClickListener onRemoveListener_ = new View.OnClickListener() {
    public void onClick(View view) {
      trafficsignBackup_ = copy(trafficsign_);
      changeCondition(ENUMVALUE_CONDITION_REMOVE, "Fjernes");
    }
  };

  private View.OnClickListener onRemovedListener_ = new View.OnClickListener() {
    public void onClick(View view) {
      trafficsignBackup_ = copy(trafficsign_);
      Calendar cal_server = Calendar.getInstance(); //Now
      // Stored as yyyymmdd. One is added to the month because Calendar months start at 0. For
      // month index 2 and day 7 the result is year*10000 + 300 + 7. This uses local time, not the
      // UTC shift in changeCondition.
      trafficsign_.enddate = cal_server.get(Calendar.YEAR) * 10000 + (cal_server.get(Calendar.MONTH)+1) * 100 + cal_server.get(Calendar.DAY_OF_MONTH);
      // Passes 0 as the enum id. Unless getEnumValues returns an entry with id 0, the loop matches
      // nothing, so the condition, date and time stay unchanged and only enddate and the comment
      // change.
      changeCondition(0, "Slettet");
    }
  };

  private View.OnClickListener onVegetationListener_ = new View.OnClickListener() {
    public void onClick(View view) {
      trafficsignBackup_ = copy(trafficsign_);
      changeCondition(ENUMVALUE_CONDITION_VEGETATION, "Vegetasjon");
    }
  };

  private View.OnClickListener onRemovedVegetationListener_ = new View.OnClickListener() {
    public void onClick(View view) {
      trafficsignBackup_ = copy(trafficsign_);
      changeCondition(ENUMVALUE_CONDITION_OK, "Fjernet vegetasjon");
    }
  };

  private View.OnClickListener onMoveListener_ = new View.OnClickListener() {
    public void onClick(View view) {
      trafficsignBackup_ = copy(trafficsign_);
      changeCondition(ENUMVALUE_CONDITION_MOVE, "Flyttes");
    }
  };

  private View.OnClickListener onMovedListener_ = new View.OnClickListener() {
    public void onClick(View view) {
      //Get new position
      Bundle args = new Bundle();
      // No backup is taken here, because the move result is saved straight away in
      // onActivityResult without the comment dialog.
      args.putInt("featureid", trafficsign_.id);
      // Asks PositionDialog for one position, starting from the sign's current GPS position and
      // road reference.
      args.putInt("numpositions", 1);
      args.putParcelable("startGpsPosition", trafficsign_.gpsPosition);
      args.putParcelable("startRoadref", trafficsign_.roadRef);
      Intent intent = new Intent(activity_, PositionDialog.class);
      intent.putExtras(args);
      startActivityForResult(intent, UPDATE_POSITION);
    }
  };

  private View.OnClickListener onUrgentListener_ = new View.OnClickListener() {
    public void onClick(View view) {
      trafficsignBackup_ = copy(trafficsign_);
      changeCondition(ENUMVALUE_CONDITION_URGENT, "Haster");
    }
  };

  private View.OnClickListener onCameraListener_ = new View.OnClickListener() {
    public void onClick(View view) {
      // Captured on the click, not on the result, so the photo is tagged with where the user stood
      // when opening the camera.
      cameraLocation_ = currentLocation_;
      pictureUri_ = Utils.getOutputMediaFileUri(activity_);
      Intent cameraIntent = Utils.createCameraIntent(activity_, pictureUri_.getPath());
      // The result comes back to onActivityResult under PICTURE_FROM_CAMERA_RESULT.
      startActivityKeepGpsForResult(cameraIntent, PICTURE_FROM_CAMERA_RESULT);
    }
  };

  /**
   * Finds enumValueId among the condition enum values and copies that entry's id, value and
   * shortvalue into the sign. It stamps the current UTC date and time, appends a labelled note to
   * the comment, and opens the dialog. Nothing is saved until Ok.
   */
  void changeCondition(long enumValueId, String textBeforeComment) {
    EnumValue[] enumValues = sima24Manager_.getEnumValues(TrafficSign.TYPEID, ATTRIBUTETYPE_CONDITION);
    for(EnumValue enumValue : enumValues) {
      if (enumValue.id == enumValueId) {
        trafficsign_.condition.id = enumValue.id;
        trafficsign_.condition.value = enumValue.value;
        trafficsign_.condition.shortvalue = enumValue.shortvalue;
        //Date (calculates with UTC +0)
        Calendar cal_server = Calendar.getInstance(); //Now

        //Get timezone difference
        TimeZone tz = cal_server.getTimeZone();
        // Builds the full local offset from UTC: the raw zone offset, plus the DST savings when
        // DST is in effect now.
        int timezoneOffsetMillisec = tz.getRawOffset();
        Date now = new Date();
        /*
        We must consider Daylight Saving Time too
        This boolean tells us if current zone include daylight saving for a given date (usually, now)
        */
        boolean includesDSTfornow = tz.inDaylightTime(now);
        if (includesDSTfornow) {
          /*
          Add Daylight Saving milliseconds to total offset
          */
          timezoneOffsetMillisec += tz.getDSTSavings();  
        }
        // Example: in a +1h zone during DST the offset is 120 minutes, so 2 whole hours and 0
        // minutes are subtracted, and local 14:30 becomes 12:30 UTC. For a -330 minute zone,
        // Java's / and % give -5 and -30, so the clock moves forward 5:30.
        int timezoneOffsetMin = timezoneOffsetMillisec / 1000 / 60;//In minutes
        int timezoneOffsetMin1stPart = timezoneOffsetMin / 60;//Whole hours
        int timezoneOffsetMin2ndPart = timezoneOffsetMin % 60;//Remaining minutes
        cal_server.add(Calendar.HOUR_OF_DAY, -timezoneOffsetMin1stPart);
        cal_server.add(Calendar.MINUTE, -timezoneOffsetMin2ndPart);    

        // Both fields are stored as digit-packed numbers, date as yyyymmdd and time as hhmmss. For
        // example, 9:05:03 UTC becomes 90503.
        trafficsign_.date = cal_server.get(Calendar.YEAR) * 10000 + (cal_server.get(Calendar.MONTH)+1) * 100 + cal_server.get(Calendar.DAY_OF_MONTH);
        trafficsign_.time = cal_server.get(Calendar.HOUR_OF_DAY) * 10000 + cal_server.get(Calendar.MINUTE) * 100 + cal_server.get(Calendar.SECOND);
        // Stops at the first matching id, so later duplicates are ignored.
        break; 
      }
    }
    String comment = trafficsign_.comment;
    // A CRLF separator is added only when there is existing text, so an empty comment does not
    // start with a blank line.
    if (comment.length() > 0) {
      comment += "\r\n";
    }
    if (textBeforeComment.length() > 0) {
      comment += textBeforeComment;
      // The note reads as the label, then " - dd.MM.yyyy - ", then the user name. This date is the
      // device's local date, while the date field above is in UTC.
      SimpleDateFormat formatter = new SimpleDateFormat(" - dd.MM.yyyy - ");
      Date date = new Date();
      String today = formatter.format(date);
      comment += today;
      SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity_);
      // If no user name has been stored, the empty default leaves the note ending in " - ".
      String username = sharedPref.getString("username", "");
      comment += username;
    }
    // The dialog opens prefilled with the old comment plus the new note, and the user can still
    // edit it before saving.
    showEditDialog("Kommentar", comment);
  }

  /**
   * A copy of the sign (Parcel round trip) that the changes before the dialog do not reach
   */
  private static TrafficSign copy(TrafficSign trafficsign) {
    // Writes the sign, rewinds to position 0, and reads it back into a new object. This only works
    // while TrafficSign's write and read orders match. The pooled Parcel is recycled after the
    // read.
    Parcel parcel = Parcel.obtain();
    parcel.writeParcelable(trafficsign, 0);
    parcel.setDataPosition(0);
    TrafficSign copy = parcel.readParcelable(TrafficSign.class.getClassLoader());
    parcel.recycle();
    return copy;
  }

  /**
   * Shows a five-line editor with the text. Ok stores the edited text as the comment, saves the
   * sign, reports RESULT_OK and finishes the activity.
   */
  void showEditDialog(String title, String text) {
    final EditText input = new EditText(activity_);
    input.setLines(5);
    input.setGravity(Gravity.TOP); //Start cursor from top
    input.setText(text);
    // Places the cursor after the prefilled text, where the user would type next.
    input.setSelection(text.length());
    
    AlertDialog alertDialog = new AlertDialog.Builder(activity_).create();
    alertDialog.setTitle(title);
    alertDialog.setView(input);
    
    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Ok", new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        Editable value = input.getText(); 
        trafficsign_.comment = value.toString();
        sima24Manager_.saveTrafficSign(trafficsign_);
        activity_.setResult(Activity.RESULT_OK);
        activity_.finish();
      }
    }); 
    // Cancel restores the copy taken before the change. The dialog closes and the fragment stays open.
    alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Avbryt", new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        trafficsign_ = trafficsignBackup_;
      }
    }); 
    // Back or a tap outside the dialog restores the backup too, the same way Avbryt does.
    alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
      public void onCancel(DialogInterface dialog) {
        trafficsign_ = trafficsignBackup_;
      }
    });
    // Keeps the soft keyboard visible as soon as the dialog opens.
    alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    alertDialog.show();
  } 

  @Override 
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Handles the move result and the camera result. For the camera, file read permission is
    // revoked whatever the result code, and a picture is stored only on RESULT_OK.
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode == UPDATE_POSITION && resultCode == Activity.RESULT_OK) {
      if (data != null) {
        Bundle extras = data.getExtras();
        if (extras != null) {
          // PositionDialog returns the new position under the same keys that were sent as the
          // start values.
          trafficsign_.gpsPosition = extras.getParcelable("startGpsPosition");
          trafficsign_.roadRef = extras.getParcelable("startRoadref");
          // A completed move also sets the condition to the OK value, matched the same way
          // changeCondition matches.
          EnumValue[] enumValues = sima24Manager_.getEnumValues(TrafficSign.TYPEID, ATTRIBUTETYPE_CONDITION);
          for(EnumValue enumValue : enumValues) {
            if (enumValue.id == ENUMVALUE_CONDITION_OK) {
              trafficsign_.condition.id = enumValue.id;
              trafficsign_.condition.value = enumValue.value;
              trafficsign_.condition.shortvalue = enumValue.shortvalue;
              break; 
            }
          }
          // Saves and finishes without the comment dialog, so no note is added for a move.
          sima24Manager_.saveTrafficSign(trafficsign_);
          activity_.setResult(Activity.RESULT_OK);
          activity_.finish();
        }
      }
    } 
    else if (requestCode == PICTURE_FROM_CAMERA_RESULT) {
      //Revoke read permission
      Utils.revokeFileReadPermissions(activity_, pictureUri_.getPath());
  
      //If picture taken successfully, save in database
      if (resultCode == Activity.RESULT_OK) {
        
        // The Picture refers to the file by the path chosen before the camera started.
        Picture newPicture = new Picture();
        newPicture.filename = pictureUri_.getPath();
        
        //Add timestamp and location
        Utils.processPicture(
            activity_, 
            getFragmentManager(),
            newPicture.filename,
            cameraLocation_);
        // Cleared so a later photo cannot reuse an old location.
        cameraLocation_ = null; //Do not use again
      
        // The list can be null, for example after a parcel round trip of a sign with no pictures.
        if (trafficsign_.pictures == null) {
          trafficsign_.pictures = new ArrayList<Picture>();
        }
        trafficsign_.pictures.add(newPicture);
        sima24Manager_.saveTrafficSign(trafficsign_);
        //Delete file after it has been saved
        File pictureFileToBeRemoved = new File(newPicture.filename);
        // The file is deleted only after saveTrafficSign returns. The sign is then reloaded by id
        // to pick up the stored picture list.
        pictureFileToBeRemoved.delete();
        //Refresh picture list
        trafficsign_ = sima24Manager_.getTrafficSign(trafficsign_.id);
      }
    }
  }  
}
