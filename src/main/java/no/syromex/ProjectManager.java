/*
 * Java side of the native sima24api library that holds project data, login, server sync and
 * configuration. The library is loaded when the class is loaded, and each constructor call passes
 * the project folder path to native init. That path is static and computed by the first instance
 * from the external storage root and the package name. login adds device, program and licence
 * fields before calling the native login.
 */
package no.syromex;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

import java.util.ArrayList;

public class ProjectManager
{
  /**
   * Runs once at class load, before any instance exists, so every native method is bound before it
   * can be called.
   */
  static
  {
    System.loadLibrary( "sima24api" );
  }

  public static class NameValuePair
  {
    public String name;
    public String value;

    public NameValuePair()
    {
    }

    public NameValuePair( String name, String value )
    {
      this.name = name;
      this.value = value;
    }
  }

  /**
   * Result codes of login and sendToServer; LoginDialog compares against RESULT_OK and
   * RESULT_NEW_USER_LOGIN.
   */
  public static final int RESULT_ERROR = 0;
  public static final int RESULT_OK = 1;
  public static final int RESULT_NEW_USER_LOGIN = 2;
  public static final int RESULT_VALIDATION_FAILED = 3;

//
//                 Methods
//
  private Context context_;
  /**
   * Static, so the path is computed once per process and shared by every instance.
   */
  private static String projectPath_;

  public ProjectManager( Context context )
  {
    if( context == null )
      throw new NullPointerException();

    context_ = context;

    if( projectPath_ == null || projectPath_.isEmpty() )
    {
      String packageName = context_.getPackageName();
      // project path = <external storage>/Sima/<upper case package name suffix, or FDV>
      projectPath_ = Environment.getExternalStorageDirectory().getAbsolutePath()
          + "/Sima/";
      // Example: package "no.syromex.abc" gives "<external storage>/Sima/ABC". Exactly "no.syromex"
      // gives ".../Sima/FDV".
      if( packageName.length() > "no.syromex".length() )
        projectPath_ += packageName.substring( "no.syromex".length() + 1 ).toUpperCase();
      else
        projectPath_ += "FDV";
    }

    // Native init runs on each construction, each time with the same path.
    init( projectPath_ );
  }

  public String getProjectPath()
  {
    return projectPath_;
  }

  public int login( String url, String username, String password ) throws SimaException
  {
    // Device, program and licence fields are sent along with the credentials to the native login.
    ArrayList<NameValuePair> nameValuePairs = new ArrayList<>();
    nameValuePairs.add( new NameValuePair( "platform", "Android" ) );
    nameValuePairs.add( new NameValuePair( "platformversion", Build.VERSION.RELEASE ) );
    nameValuePairs.add( new NameValuePair( "devicename", Build.MODEL ) );
    nameValuePairs.add( new NameValuePair( "program", context_.getString( R.string.app_name ) ) );
    LicenceManager licence = new LicenceManager( context_ );
    nameValuePairs.add( new NameValuePair( "deviceid", licence.getDeviceId() ) );
    nameValuePairs.add( new NameValuePair( "licence", licence.getLicenceNumber() ) );

    // Add version name
    try
    {
      // If the version name lookup fails, programversion is left out and login still goes ahead.
      nameValuePairs.add( new NameValuePair( "programversion", context_.getPackageManager()
          .getPackageInfo( context_.getPackageName(), 0 ).versionName ) );
    }
    catch( PackageManager.NameNotFoundException e )
    {
      e.printStackTrace();
    }

    return login( url, username, password, nameValuePairs );
  }

//
//  Native methods
// 
  protected native int login( String url, String username, String password, ArrayList<NameValuePair> fields )
      throws SimaException;

  public native boolean isSyncronizeMode();

  public native void setSyncronizeMode();

  public native String getUrl();

  public native int syncronize( ArrayList<Integer> features );

  public native boolean getDataFromServer();

  public native int sendToServer( ArrayList<Integer> features );

  public native boolean isLocallyModified();

  public native int getUserId();

  public native String getUserName();

  public native boolean isLoggedIn();

  public native String getConfigurationValue( String section, String key, String defaultValue );

  public native boolean checkConfigurationValue( String section, String keys );

  public native boolean getConfigurationFromServer();

  public native String encryptString( String content, String key );

  public native String decryptString( String content, String key );

  public native String getSyncTime();

  public native boolean trackPosition( long trackpointId, double latitude, double longitude,
      int accuracy );

  private native void init( String path );
}
