/*
 * Privacy policy screen. Accepting stores privacyPolicyAccepted = true in default
 * SharedPreferences and finishes with RESULT_OK; declining finishes with RESULT_CANCELED and
 * stores nothing. The policy text opens by URL in an external viewer.
 */
package no.syromex;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

public class PrivacyPolicyActivity extends AppCompatActivity
{

  @Override
  protected void onCreate( Bundle savedInstanceState )
  {
    super.onCreate( savedInstanceState );
    setContentView( R.layout.privacy );
  }

  public void onAccept( View view )
  {
    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences( this );
    SharedPreferences.Editor editor = sp.edit();
    editor.putBoolean( "privacyPolicyAccepted", true );
    // apply writes in the background, so finish is not held up by disk work.
    editor.apply();

    setResult( RESULT_OK );
    finish();
  }

  public void onDecline( View view )
  {
    setResult( RESULT_CANCELED );
    finish();
  }

  public void onShowPrivacyPolicy( View view )
  {
    // The URL comes from a string resource and is handed to any app that handles ACTION_VIEW.
    String address = getResources().getString( R.string.privacy_policy_url );
    Intent intent = new Intent( Intent.ACTION_VIEW );
    intent.setData( Uri.parse( address ) );
    startActivity( intent );
  }
}
