package no.syromex;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import no.syromex.Utils.Utils;
import no.syromex.gps.GpsActivity;
import no.syromex.gps.GpsPosition;
import no.syromex.roadref.RoadRef;

/**
 * Edits start and end positions and road references. Back returns them, with RESULT_OK only if
 * something changed.
 */
public class PositionDialog extends GpsActivity
{
  private RoadrefManager roadrefManager_;
  private CoordinatesystemConverter.coordinatesystems_t coordinatesystem_;

  private GpsPosition startPosition_ = null, endPosition_ = null;
  private RoadRef startRoadRef_ = null, endRoadRef_ = null;
  private TextView startposition_, startRoadref_, endposition_, endRoadref_;
  private Button showStartPosition_, showEndPosition_;
  private EditText startRoadname_, endRoadname_;
  private boolean isChanged_;
  private int featureid_;

  @Override
  protected void onCreate( Bundle savedInstanceState )
  {
    super.onCreate( savedInstanceState );
    setContentView( R.layout.positions );
    setTitle( getResources().getString( R.string.position ) );

    startposition_ = (TextView) findViewById( R.id.startposition );
    startRoadref_ = (TextView) findViewById( R.id.startroadref );
    startRoadname_ = (EditText) findViewById( R.id.startroadname );
    showStartPosition_ = (Button) findViewById( R.id.show_startposition );

    endposition_ = (TextView) findViewById( R.id.endposition );
    endRoadref_ = (TextView) findViewById( R.id.endroadref );
    endRoadname_ = (EditText) findViewById( R.id.endroadname );
    showEndPosition_ = (Button) findViewById( R.id.show_endposition );

    roadrefManager_ = RoadrefManager.getInstance();

    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences( this );
    // valueOf throws IllegalArgumentException if the stored name is not a constant of the enum.
    coordinatesystem_ = CoordinatesystemConverter.coordinatesystems_t.valueOf( sharedPreferences.getString( "coordinatesystem",
        CoordinatesystemConverter.DEFAULT_COORDINATESYSTEM.name() ) );

    Bundle extras = getIntent().getExtras();
    if( extras != null )
    {
      startPosition_ = (GpsPosition) extras.getParcelable( "startGpsPosition" );
      endPosition_ = (GpsPosition) extras.getParcelable( "endGpsPosition" );
      startRoadRef_ = (RoadRef) extras.getParcelable( "startRoadref" );
      endRoadRef_ = (RoadRef) extras.getParcelable( "endRoadref" );
      // featureid is 0 when the extra is absent.
      featureid_ = extras.getInt( "featureid" );
    }

    if( startPosition_ != null )
    {
      startposition_.setText( Sima24Manager.formatPosition( coordinatesystem_, startPosition_.latitude, startPosition_.longitude ) );
      // A position of exactly 0,0 counts as no position, and the show button is not enabled for
      // it.
      if( startPosition_.latitude != 0.0 || startPosition_.longitude != 0.0 )
        showStartPosition_.setEnabled( true );
    }
    if( startRoadRef_ != null )
    {
      startRoadref_.setText( RoadrefManager.formatRoadRef( startRoadRef_ ) );
      startRoadname_.setText( startRoadRef_.streetname );
    }

    if( endPosition_ != null )
    {
      endposition_.setText( Sima24Manager.formatPosition( coordinatesystem_, endPosition_.latitude, endPosition_.longitude ) );
      if( endPosition_.latitude != 0.0 || endPosition_.longitude != 0.0 )
        showEndPosition_.setEnabled( true );
    }
    if( endRoadRef_ != null )
    {
      endRoadref_.setText( RoadrefManager.formatRoadRef( endRoadRef_ ) );
      endRoadname_.setText( endRoadRef_.streetname );
    }

    // Special case, only one position for current location
    if( extras != null && extras.getInt( "numpositions", 2 ) == 1 )
    {
      (findViewById( R.id.endpositionholder )).setVisibility( View.GONE );
      ( (TextView) findViewById( R.id.static_startposition ) ).setText( "Posisjon" );
      ( (Button) findViewById( R.id.get_startposition ) ).setText( "Hent posisjon" );
    }

    // Reset after loading the extras, so the initial values do not count as an edit.
    isChanged_ = false;
  }

  @Override
  public void onDestroy()
  {
    super.onDestroy();
  }

  @Override
  public void onBackPressed()
  {
 // Determine if startRoadref has changed
    if( startRoadname_.getText().toString().length() > 0 )
    {
      // A road name typed without an existing road ref creates one holding only that name. An
      // empty field is skipped, so clearing the name keeps the old one and is not a change.
      if( startRoadRef_ == null )
      {
        startRoadRef_ = new RoadRef();
        startRoadRef_.streetname = new String();
      }
      String s = startRoadname_.getText().toString();
      // Only a name that differs from the stored one marks a change.
      if( s.compareTo( startRoadRef_.streetname ) != 0 )
        isChanged_ = true;
      startRoadRef_.streetname = s;
    }

    // Determine if endRoadref has changed
    if( endRoadname_.getText().toString().length() > 0 )
    {
      if( endRoadRef_ == null )
      {
        endRoadRef_ = new RoadRef();
        endRoadRef_.streetname = new String();
      }
      String s = endRoadname_.getText().toString();
      if( s.compareTo( endRoadRef_.streetname ) != 0 )
        isChanged_ = true;
      endRoadRef_.streetname = s;
    }

    Intent i = new Intent();
    Bundle b = new Bundle();
    // The extras are sent even with RESULT_CANCELED, and may be null.
    b.putParcelable( "startGpsPosition", startPosition_ );
    b.putParcelable( "endGpsPosition", endPosition_ );
    b.putParcelable( "startRoadref", startRoadRef_ );
    b.putParcelable( "endRoadref", endRoadRef_ );
    i.putExtras( b );

    // The result code, not the extras, tells the caller whether to apply the values.
    setResult( ( isChanged_ ) ? RESULT_OK : RESULT_CANCELED, i );
    super.onBackPressed();
  }

  /**
   * Does nothing without a current fix. The road ref may be null, and the name field is then
   * cleared.
   */
  public void getStartPosition( View view )
  {
    if( currentLocation_ != null )
    {
      startPosition_ = roadrefManager_.convertGpsPosition( currentLocation_, numSatellitesInFix_ );
      startposition_.setText( Sima24Manager.formatPosition( coordinatesystem_, startPosition_.latitude, startPosition_.longitude ) );
      startRoadRef_ = roadrefManager_.getRoadref( startPosition_.latitude, startPosition_.longitude );
      startRoadref_.setText( RoadrefManager.formatRoadRef( startRoadRef_ ) );
      startRoadname_.setText( ( startRoadRef_ != null ) ? startRoadRef_.streetname : "" );

      // Any fetch counts as a change, even if the position is the same.
      isChanged_ = true;

      if( startPosition_.latitude == 0.0 && startPosition_.longitude == 0.0 )
        showStartPosition_.setEnabled( false );
      else
        showStartPosition_.setEnabled( true );
    }
  }

  public void showStartPosition( View view )
  {
    // Expects startPosition_ to be set, and skips 0,0.
    if( startPosition_.latitude != 0.0 || startPosition_.longitude != 0.0 )
      Utils.showOnMap( this, startPosition_.latitude, startPosition_.longitude, "", "" );
  }

  /**
   * Same as getStartPosition, for the end point.
   */
  public void getEndPosition( View view )
  {
    if( currentLocation_ != null )
    {
      endPosition_ = roadrefManager_.convertGpsPosition( currentLocation_, numSatellitesInFix_ );
      endposition_.setText( Sima24Manager.formatPosition( coordinatesystem_, endPosition_.latitude, endPosition_.longitude ) );
      endRoadRef_ = roadrefManager_.getRoadref( endPosition_.latitude, endPosition_.longitude );
      endRoadref_.setText( RoadrefManager.formatRoadRef( endRoadRef_ ) );
      endRoadname_.setText( ( endRoadRef_ != null ) ? endRoadRef_.streetname : "" );

      isChanged_ = true;

      if( endPosition_.latitude == 0.0 && endPosition_.longitude == 0.0 )
        showEndPosition_.setEnabled( false );
      else
        showEndPosition_.setEnabled( true );
    }
  }

  public void showEndPosition( View view )
  {
    if( endPosition_.latitude != 0.0 || endPosition_.longitude != 0.0 )
      Utils.showOnMap( this, endPosition_.latitude, endPosition_.longitude, "", "" );
  }
}
