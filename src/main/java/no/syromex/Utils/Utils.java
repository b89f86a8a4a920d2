/*
 * Static helpers shared across the app: platform-version and night-mode checks, server URL lookup
 * with fallbacks, photo capture and post-processing, file copy and move, theme attribute lookup, a
 * wrapping id counter, marker hue mapping and duration parsing. Photos follow a path:
 * createCameraIntent hands a FileProvider URI to a camera app, processPicture resizes, rotates,
 * stamps and overwrites that file, and on API 19 and older revokeFileReadPermissions withdraws the
 * grants made for the capture. The only shared state is the counter behind getNextInt.
 */
package no.syromex.Utils;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.util.TypedValue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import no.syromex.ErrorReporter;
import no.syromex.LicenceManager;
import no.syromex.ProjectManager;
import no.syromex.R;
import no.syromex.dialog.MessageDialog;
import no.syromex.dialog.PreferenceMessageDialog;

public class Utils {
  /**
   * Holds the last id handed out by getNextInt; it starts at 0, so the first call returns 1.
   */
  private static AtomicInteger counter_ = new AtomicInteger();

  public static boolean isNightMode(Context context)
  {
    // Keeps only the night bits of uiMode, so both "not night" and "undefined" give false.
    int nightModeFlags =
      context.getResources().getConfiguration().uiMode &
        Configuration.UI_MODE_NIGHT_MASK;
    return nightModeFlags == Configuration.UI_MODE_NIGHT_YES;
  }

  public static boolean hasHoneycomb() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
  }

  public static boolean hasJellyBeanMR2() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
  }

  public static boolean hasKitKat() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
  }

  public static boolean hasLolliPop() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
  }

  public static boolean hasMarshmallow() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
  }

  public static boolean hasOreo() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
  }

  /**
   * Takes the first non-empty source in order: the built-in server_url resource, then the
   * "serverurl" preference, then the URL from ProjectManager, which is returned as is even if it
   * is empty too.
   */
  public static String getServerUrl(Context context){
    String url = context.getString(R.string.server_url);
    if(url.isEmpty()) {
      url = PreferenceManager.getDefaultSharedPreferences(context).getString("serverurl","");
      if(url.isEmpty()) {
        ProjectManager projectManager = new ProjectManager(context);
        url = projectManager.getUrl();
      }
    }
    return url;
  }

  public static void showOnMap(Context context, double lat, double lon, String title, String snippet)
  {
    showOnMap(context, lat, lon, title, snippet, null);
  }

  /**
   * markerHue is passed straight to MapHelper; the five-argument overload passes null.
   */
  public static void showOnMap(Context context, double lat, double lon, String title, String snippet, Float markerHue)
  {
    MapHelper.showOnMap(context, lat, lon, title, snippet, markerHue);
  }

  public static Uri getOutputMediaFileUri(Activity activity){
    return Uri.fromFile(getOutputMediaFile(activity));
  }
  /**
   * Returns the app-specific Pictures folder on external storage, creating it if needed, or null
   * when it cannot be created.
   */
  public static File getOutputMediaPath(Activity activity){

      // To be safe, you should check that the SDCard is mounted
      // using Environment.getExternalStorageState() before doing this.

      File mediaStorageDir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);

      // Create the storage directory if it does not exist
      if (! mediaStorageDir.exists()){
        if (! mediaStorageDir.mkdirs()){
          Log.d("Sima", "failed to create directory");
          return null;
        }
      }

    return mediaStorageDir;
  }
  public static File getOutputMediaFile(Activity activity){

    return new File(getOutputMediaPath(activity), getImageFilename());
  }
  public static File getLocalMediaPath(){
    // Unlike getOutputMediaPath, this is a fixed folder under the external storage root rather
    // than inside the app-specific folder; null when it cannot be created.
    File mediaStorageDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/Sima/Bilder/Sima24 Navigator/");

    // Create the storage directory if it does not exist
    if (! mediaStorageDir.exists()){
      if (! mediaStorageDir.mkdirs()){
        Log.d("Sima", "failed to create directory");
        return null;
      }
    }

    return mediaStorageDir;
  }
  public static File getLocalMediaFile(){

    return new File(getLocalMediaPath(), getImageFilename());
  }
  public static String getImageFilename(){
    // Names files by local time to the second, with Locale.US so the digits stay ASCII; two calls
    // within the same second give the same name.
    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss",Locale.US).format(new Date());
    return "" + timeStamp + ".jpg";
  }
  public static Intent createCameraIntent(Context context,String cachePath) {
    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    // The authority is the package name plus ".provider" and has to match the FileProvider
    // declared for the app, or getUriForFile throws.
    Uri uri = FileProvider.getUriForFile(context, 
      context.getApplicationContext().getPackageName() + ".provider", new File(cachePath));
    intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    // On API 19 and older each activity that can take the picture gets explicit read and write
    // access, because the intent itself only carries the read flag and the camera has to write;
    // revokeFileReadPermissions undoes these grants.
    if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
      List<ResolveInfo> resolvedIntentActivities = context.getPackageManager()
        .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
      for (ResolveInfo resolvedIntentInfo : resolvedIntentActivities) {
        String packageName = resolvedIntentInfo.activityInfo.packageName;
        context.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
      }
    }
    return intent;
  }
  public static void revokeFileReadPermissions(Context context,String cachePath){
    // Builds the same URI as createCameraIntent so the revoke matches the earlier grants; on newer
    // platforms nothing was granted explicitly, so nothing happens.
    if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
      Uri uri = FileProvider.getUriForFile(context,
        context.getApplicationContext().getPackageName() + ".provider", new File(cachePath));
      context.revokeUriPermission(uri,Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }
  }
  // Resizes and stamps the picture, optionally keeping a local copy
  public static void processPicture(Context context,FragmentManager fragmentManager, String filename, Location lastLocation){
    SharedPreferences prefs= PreferenceManager.getDefaultSharedPreferences(context);
    // The size preference is stored as a string and parsed here, so a non-numeric value throws;
    // write_roadref_on_picture fills the stamp argument and write_date_on_picture the logo
    // argument.
    processPicture(context, fragmentManager, filename, lastLocation,
      Integer.parseInt(prefs.getString("max_picture_size", context.getResources().getString(R.string.default_picture_size))),
      prefs.getBoolean("write_roadref_on_picture", false), prefs.getBoolean("write_date_on_picture", false));

    boolean keepLocalPicture = prefs.getBoolean("keep_local_pictures", false);
    // The local copy is made from the file already rewritten above, and only when the preference
    // is on and either licence check passes.
    if(keepLocalPicture){
      LicenceManager licenceManager = new LicenceManager(context);
      if(licenceManager.isEnabled(2L) || licenceManager.isEnabled(4L)) {
        File picture = new File(filename);
        File localMediaPath = Utils.getLocalMediaPath();
        // A null folder and a failed copy both end in the alert below.
        if(localMediaPath != null && Utils.copyFile(picture.getParent(), picture.getName(), localMediaPath.getAbsolutePath())) {
          // save the picture into the media and create a media center entry
          ContentValues image = new ContentValues();

          // Registers the copied file with MediaStore by its absolute path so gallery apps can
          // list it; the returned URI is not used.
          image.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
          image.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
          image.put(MediaStore.Images.Media.DATA, new File(localMediaPath, picture.getName()).getAbsolutePath());
          
          Uri imageURI = context.getContentResolver()
            .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image);
        }
        else{
          AlertDialog.Builder builder = new AlertDialog.Builder(context)
            .setTitle("Sima24")
            .setMessage("Feil ved kopiering av bilde til lokal lagringsplass.")
            .setPositiveButton("Ok",new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
              }
            });
          AlertDialog dialog = builder.show();
        }
      }
    }
  }
  public static void processPicture(Context context,FragmentManager fragmentManager, String filename, Location lastLocation, int maxSize, boolean stamp, boolean logo){
    try {
      // Decodes with down-sampling toward maxSize in both dimensions, then rescales to fit and
      // applies the rotation from BitmapUtilities.getRotation, so the saved image is upright.
      Bitmap photo = BitmapUtilities.decodeFile(filename, maxSize, maxSize, BitmapUtilities.ScalingLogic.FIT);

      Bitmap photo2 = photo;
      photo = BitmapUtilities.createScaledBitmap(photo2, maxSize, maxSize, BitmapUtilities.getRotation(filename), BitmapUtilities.ScalingLogic.FIT);
      // The decoded bitmap is recycled only when a new one was made; if createScaledBitmap
      // returned the same object, recycling it would break the bitmap still in use.
      if (photo != photo2)
        photo2.recycle();


      BitmapUtilities.writeOnBitmap(context, photo, logo, stamp, lastLocation);
      // Overwrites the original file with the processed image.
      BitmapUtilities.saveBitmap(photo, filename);
    }
    catch (OutOfMemoryError e){
      // OutOfMemoryError is handled before the Throwable case so the user is told to restart or
      // lower the size preference; any other failure gets a generic read/write message. Both go to
      // ErrorReporter.
      e.printStackTrace();
      ErrorReporter.makeErrorReport(e);
      PreferenceMessageDialog messageDialog = PreferenceMessageDialog.newInstance();
      messageDialog.setTitle("Enheten gikk tom for minne");
      messageDialog.setMessage("For å prøve å rette opp i problemet kan du restarte enheten. Hvis det ikke hjelper kan du prøve å justere maks størrelse på bilde i oppsett");
      messageDialog.show(fragmentManager);

    } catch (Throwable e) {
            e.printStackTrace();
      ErrorReporter.makeErrorReport(e);
      MessageDialog messageDialog = MessageDialog.newInstance("Lese/Skrive feil","Det oppstod en feil ved behandling av bilde.");
      messageDialog.show(fragmentManager);
    }

  }
  public static int getResIdFromAttribute(final Activity activity, final int attr) {
    // Attribute 0 returns 0 without a theme lookup; an attribute the theme does not resolve also
    // leaves resourceId at the new TypedValue's 0.
    if (attr == 0)
      return 0;
    final TypedValue typedvalueattr = new TypedValue();
    activity.getTheme().resolveAttribute(attr, typedvalueattr, true);
    return typedvalueattr.resourceId;
  }

  public static File getDownloadDirectory(Context context){
    // A folder under the app-specific external files directory; the mkdirs result is not checked,
    // so the returned folder may not exist.
    File dir = new File(context.getExternalFilesDir(null) + File.separator + "Download");
    if (!dir.exists()) {
      dir.mkdirs();
    }
    return dir;
  }

  public static synchronized int getNextInt(){
    int i;
    int j;
    // Retries compareAndSet until no other thread changed the counter in between, giving 1 to
    // 65535 and then wrapping: 65534 gives 65535, and 65535 gives 65535 % 65535 + 1 = 1. Zero is
    // never returned.
    do{
      i = counter_.get();
      j = i%65535 + 1;
    }
    while (!counter_.compareAndSet(i, j));
    return j;
  }

  public static boolean moveFile(String inputPath, String inputFile, String outputPath) {
    // Identical folder strings count as a finished move; only the text is compared, so the same
    // folder spelled differently still goes through copy and delete.
    if (inputPath.contentEquals(outputPath))
      return true;
    if (copyFile(inputPath, inputFile, outputPath)) {
      // When the source cannot be deleted the new copy is removed, so a failed move leaves only
      // the original.
      if (new File(inputPath, inputFile).delete()) {
        return true;
      }
      else{
        new File(outputPath, inputFile).delete();
      }
    }
    return false;
  }

  public static boolean copyFile(String inputPath, String inputFile, String outputPath) {
    // The same folder means the file is already there, so true is returned without touching it.
    if(inputPath.contentEquals(outputPath))
      return true;
    InputStream in = null;
    OutputStream out = null;
    try {

      //create output directory if it doesn't exist
      File dir = new File(outputPath);
      if (!dir.exists()) {
        dir.mkdirs();
      }


      in = new FileInputStream(new File(inputPath, inputFile));
      // The copy keeps inputFile's name inside outputPath and overwrites any file of that name.
      out = new FileOutputStream(new File(outputPath, inputFile));

      // Copies in 1 KB chunks until read returns -1 at the end of the stream.
      byte[] buffer = new byte[1024];
      int read;
      while ((read = in.read(buffer)) != -1) {
        out.write(buffer, 0, read);
      }
      in.close();
      in = null;

      // write the output file (You have now copied the file)
      out.flush();
      out.close();
      // Streams are set to null once closed, so the finally block only closes those left open by
      // an exception.
      out = null;
    } catch (FileNotFoundException fnfe1) {
      fnfe1.printStackTrace();
      return false;
    } catch (IOException e) {
      e.printStackTrace();
      return false;
    } finally {
      try {
        if (in != null)
          in.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
      try {
        if (out != null)
          out.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    return true;
  }
  public static float convertMarkerColor(String color){
    // Maps a color name, ignoring case, to a hue in degrees, e.g. "Azure" gives 210; unknown names
    // fall back to 0, the same as RED.
    if(color.compareToIgnoreCase("RED")==0) {
      return 0.F;
    }
    if(color.compareToIgnoreCase("ORANGE")==0) {
      return 30.F;
    }
    if(color.compareToIgnoreCase("YELLOW")==0) {
      return 60.F;
    }
    if(color.compareToIgnoreCase("GREEN")==0) {
      return 120.F;
    }
    if(color.compareToIgnoreCase("CYAN")==0) {
      return 180.F;
    }
    if(color.compareToIgnoreCase("AZURE")==0) {
      return 210.F;
    }
    if(color.compareToIgnoreCase("BLUE")==0) {
      return 240.F;
    }
    if(color.compareToIgnoreCase("VIOLET")==0) {
      return 270.F;
    }
    if(color.compareToIgnoreCase("MAGENTA")==0) {
      return 300.F;
    }
    if(color.compareToIgnoreCase("ROSE")==0) {
      return 330.F;
    }
    return 0.F;
  }
  public static int parseTime(String duration) { return parseTime(duration,false); }
  /**
   * Tries three forms in order. A digits:digits pair anywhere in the text gives first*60+second,
   * so "1:30" is 90. A decimal with a point or comma is multiplied by 60, so "1,5" is 90. A bare
   * integer is returned as is, or times 60 when minutes is true, so "45" gives 45 or 2700.
   * Anything else gives 0.
   */
  public static int parseTime(String duration, boolean minutes){
    int time=0;
    Pattern p = Pattern.compile("(\\d+):(\\d+)");
    Matcher m = p.matcher(duration);
    if(m.find()) {
      time = Integer.valueOf(m.group(1)) * 60 + Integer.valueOf(m.group(2));
    }
    else{
      p = Pattern.compile("(\\d+)\\.(\\d+)");
      duration = duration.replace(',', '.');
      m = p.matcher(duration);
      if(m.find()) {
        try {
          // The pattern only has to find a decimal somewhere in the text, but the whole string is
          // parsed, so text such as "1.5h" throws and gives 0.
          Double d = Double.valueOf(duration)*60;
          time = d.intValue();
        } catch (NumberFormatException e) {
          time = 0;
        }
      }
      else{
        p = Pattern.compile("^(\\d+)$");
        m = p.matcher(duration);
        if(m.find()) {
          int intval = Integer.valueOf(m.group(1));
          if(minutes)
            time = intval * 60;
          else
            time = intval;
        }
      }
    }
    return time;
  }
}
