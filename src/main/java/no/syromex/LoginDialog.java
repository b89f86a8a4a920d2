/*
 * Login screen for the Sima24 server. onCreate fills username, stored password and the
 * save-password flag from default SharedPreferences, and reattaches any loader still running.
 * login() checks the fields, shows a progress dialog and starts the login loader, whose worker
 * calls ProjectManager.login. onLoadFinished then either saves the credentials and finishes with
 * RESULT_OK, asks whether local data should be sent to the server first, or shows an error. A
 * positive answer starts a second loader that calls ProjectManager.sendToServer. Both loaders are
 * destroyed after delivering, so each new request runs fresh.
 */
package no.syromex;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import no.syromex.Utils.Utils;
import no.syromex.dialog.MessageDialog;

public class LoginDialog extends AppCompatActivity implements LoaderManager.LoaderCallbacks<AsyncResult<Integer>>,
    AlertDialogFragment.OnDialogClickListener
{
  /**
   * Created on the main thread, so runnables posted through it from dismissDialog run on the UI
   * thread after the current callback returns.
   */
  final private Handler mHandler = new Handler();
  private ProjectManager projectManager_;
  private EditText username_;
  private EditText password_;
  private CheckBox savepassword_;
  private TextView message_;
  private String serverurl_;
  /**
   * The same key encrypts the password in onLoadFinished and decrypts it in onCreate; a stored
   * value only decrypts while this key is unchanged.
   */
  private final String CRYPT_KEY = "CRYPT_KEY_PLACEHOLDER";
  /**
   * Request id for the send-to-server question; onDialogClick matches against it to tell this
   * dialog's clicks from others.
   */
  private static final int DIALOG_SEND_TO_SERVER = Utils.getNextInt();
  
  /**
   * Loader ids; onCreateLoader and onLoadFinished branch on them to tell login from upload.
   */
  private final int LOADER_LOGIN=0;
  private final int LOADER_SEND_TO_SERVER=1;
  
  @Override
  protected void onCreate( Bundle savedInstanceState )
  {
    super.onCreate( savedInstanceState );
    setContentView( R.layout.login );

    projectManager_ = new ProjectManager( this );
    username_ = (EditText) findViewById( R.id.username );
    password_ = (EditText) findViewById( R.id.password );
    savepassword_ = (CheckBox) findViewById( R.id.savepassword );
    message_ = (TextView) findViewById( R.id.message );

    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences( this );
    
    username_.setText( sharedPreferences.getString( "username", "" ) );
    // The key "pasword" must stay the same as the one written in onLoadFinished, or the saved
    // password is never found.
    String encrypted = sharedPreferences.getString( "pasword", "" );
    // An empty stored value means no saved password, so decryption is skipped.
    if( encrypted.length() > 0 )
      password_.setText( projectManager_.decryptString( encrypted, CRYPT_KEY ) );
    savepassword_.setChecked( sharedPreferences.getBoolean( "savepassword", false ) );
    // In change-password mode only the password can be edited: it is cleared and focused, and a
    // failure message is shown.
    if( getIntent().getBooleanExtra( "changePasswordMode", false ) )
    {
      username_.setEnabled( false );
      savepassword_.setEnabled( false );
      password_.setText( "" );
      message_.setVisibility( View.VISIBLE );
      message_.setText( "Innlogging feilet" );
      password_.requestFocus();
    }

    serverurl_ = Utils.getServerUrl( this );
    
    LoaderManager lm = getSupportLoaderManager();
    
    // Loaders outlive a configuration change; initLoader with an existing id reattaches this
    // activity as callback without starting new work. The null checks keep a fresh start from
    // launching a login nobody asked for.
    if( lm.getLoader( LOADER_LOGIN ) != null )
      lm.initLoader( LOADER_LOGIN, null, this );
    if( lm.getLoader( LOADER_SEND_TO_SERVER ) != null )
      lm.initLoader( LOADER_SEND_TO_SERVER, null, this );
  }

  /*  Send username and password to ProjectManager.login().
   *  If the record returned specifies a new user we must transfer the data in the local
   *  database to the server.
   */
  public void login( View view )
  {
    // Each empty field stops the login with its own message and focus, username checked first.
    if( username_.getText().toString().length() == 0 )
    {
      message_.setVisibility( View.VISIBLE );
      message_.setText( "Skriv inn brukernavn" );
      username_.requestFocus();
      return;
    }

    if( password_.getText().toString().length() == 0 )
    {
      message_.setVisibility( View.VISIBLE );
      message_.setText( "Skriv inn passord" );
      password_.requestFocus();
      return;
    }
    
    message_.setVisibility( View.GONE );
    showDialog("Logger på og henter oppsett...");
    // Works only because onLoadFinished destroys the loader; an existing loader with this id would
    // be reused and no new login would run.
    getSupportLoaderManager().initLoader( LOADER_LOGIN, null, this );
  }

  /**
   * Launch background thread to send local data to server.
   */
  protected void sendToServer()
  {
    showDialog("Sender data til server...");
    getSupportLoaderManager().initLoader( LOADER_SEND_TO_SERVER, null, this );
  }

  @Override
  public Loader<AsyncResult<Integer>> onCreateLoader( final int loaderid, Bundle args )
  {
    // The worker reads the text fields and the captured loader id, so login sends whatever is in
    // the fields when the work runs.
    ServerLoader<Integer> loader = new ServerLoader<Integer>( this, new Worker<Integer>()
    {
      @Override
      public Integer doWork() throws SimaException
      {
        if( loaderid == LOADER_LOGIN )
          return projectManager_.login( serverurl_, username_.getText().toString(),
              password_.getText().toString() );
        else if( loaderid == LOADER_SEND_TO_SERVER )
          return projectManager_.sendToServer( null );

        // Unknown ids give 0, the value of ProjectManager.RESULT_ERROR.
        return 0;
      }
    } );
    
    // forceLoad is called here, so creating the loader is what starts the work.
    loader.forceLoad();
    return loader;
  }
  
  @Override
  public void onLoadFinished( Loader<AsyncResult<Integer>> loader, AsyncResult<Integer> result )
  {
    // Dismissed first so that every outcome below, error or success, removes the progress dialog.
    dismissDialog();
    if( result.getException() != null )
    {      
      SimaException exception = result.getException();           
      // Every exception is reported except a NETWORK one whose id is 6, 7, 52, 55 or 56. Example:
      // NETWORK with id 52 is only shown to the user; NETWORK with id 3, or any other type, is
      // also reported. The message dialog appears in all cases.
      if( exception.getType() != SimaException.type_t.NETWORK 
        || ( exception.getId() != 6
            && exception.getId() != 7
            && exception.getId() != 52
            && exception.getId() != 55
            && exception.getId() != 56 ) )
        ErrorReporter.makeErrorReport( exception );

      MessageDialog.newInstance( "Sima24", String.format( "%s", exception.getMessage() ) )
          .show( getSupportFragmentManager() );
    }
    else if( loader.getId() == LOADER_LOGIN )
    {
      if( result.getData() == ProjectManager.RESULT_OK )
      {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences( this );
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString( "username", username_.getText().toString() );
        // With the box unchecked an empty string is stored, which onCreate's length check treats
        // as no saved password.
        editor.putString( "pasword", savepassword_.isChecked() ? projectManager_.encryptString(
            password_.getText().toString(), CRYPT_KEY ) : "" );
        editor.putBoolean( "savepassword", savepassword_.isChecked() );
        // commit writes synchronously, so the values are saved before finish closes the screen.
        editor.commit();

        setResult( RESULT_OK );
        finish();
      }
      else if( result.getData() == ProjectManager.RESULT_NEW_USER_LOGIN )
      {
        // A login as a different user is not completed here; only a positive answer leads, via
        // onDialogClick, to sendToServer.
        AlertDialogFragment adf = AlertDialogFragment.newInstance( DIALOG_SEND_TO_SERVER,
            "Sima24",
            "Før bytte av bruker må data i den lokale databasen sendes til server.\nVil du sende til server nå?",
            getResources().getString( android.R.string.ok ),
            getResources().getString( android.R.string.cancel ) );
        adf.show( getSupportFragmentManager(), 1 );
      }
      else
      {
        // Any other result, such as RESULT_ERROR or RESULT_VALIDATION_FAILED, is shown as wrong
        // username or password.
        message_.setVisibility( View.VISIBLE );
        message_.setText( "Feil brukernavn eller passord." );
      }
    }
    else if( loader.getId() == LOADER_SEND_TO_SERVER )
    {
      if( result.getData() == ProjectManager.RESULT_OK )
        Toast.makeText( this, "Lagring til server ok", Toast.LENGTH_SHORT ).show();
      else
        MessageDialog.newInstance( "Sima24", "Feil ved lagring til server, prøv igjen." )
            .show( getSupportFragmentManager() );
    }
    
    // Destroying the loader lets the next initLoader with this id create a new loader instead of
    // redelivering this result.
    getSupportLoaderManager().destroyLoader( loader.getId() );
  }

  @Override
  public void onLoaderReset( Loader<AsyncResult<Integer>> arg0 )
  {

  }

  @Override
  public void onDialogClick( int id, int pos, Bundle data )
  {
    // Only the positive button of the send-to-server dialog acts; cancel and other dialogs are
    // ignored.
    if( id == DIALOG_SEND_TO_SERVER )
      if( pos == DialogInterface.BUTTON_POSITIVE )
        sendToServer();
  }

  void showDialog( String message )
  {
    // The tag "progressdialog" is what dismissDialog searches for, so both must use the same
    // string.
    ProgressDialogFragment
      .newInstance( "Vennligst vent...", message )
      .show( getSupportFragmentManager(), "progressdialog" );
  }

  void dismissDialog()
  {
    // Fragment transactions cannot be committed inside onLoadFinished, so removal is posted to run
    // afterwards; commitAllowingStateLoss avoids an exception if the activity state was already
    // saved.
    mHandler.post( new Runnable()
    {
      public void run()
      {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag( "progressdialog" );
        if ( prev != null )
          ft.remove( prev ).commitAllowingStateLoss();
      }
    } );
  }  
}
