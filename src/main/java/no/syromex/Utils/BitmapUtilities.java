package no.syromex.Utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.location.Location;
import android.media.ExifInterface;

import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import no.syromex.RoadrefManager;
import no.syromex.roadref.RoadRef;

/**
 * Reads, scales, turns, stamps and writes the pictures the camera jobs take.
 */
public class BitmapUtilities {

  /**
   * FIT keeps the whole picture inside the given width and height, keeping its proportions.
   */
  public enum ScalingLogic {
    FIT
  }

  /**
   * Decodes the file at a power-of-two sample size no larger than needed for the given size. The
   * result is mutable, so it can be written on. Null if the file can't be decoded.
   */
  public static Bitmap decodeFile(String path, int dstWidth, int dstHeight, ScalingLogic scalingLogic) {
    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inJustDecodeBounds = true;
    BitmapFactory.decodeFile(path, options);
    options.inJustDecodeBounds = false;
    options.inSampleSize = calculateSampleSize(options.outWidth, options.outHeight, dstWidth, dstHeight);
    options.inMutable = true;
    return BitmapFactory.decodeFile(path, options);
  }

  /**
   * The largest power of two by which the picture can shrink and still cover the fitted size.
   */
  private static int calculateSampleSize(int srcWidth, int srcHeight, int dstWidth, int dstHeight) {
    float ratio = Math.max((float) srcWidth / dstWidth, (float) srcHeight / dstHeight);
    int sampleSize = 1;
    while (sampleSize * 2 <= ratio)
      sampleSize *= 2;
    return sampleSize;
  }

  /**
   * The clockwise rotation in degrees (0, 90, 180 or 270) that the file's EXIF orientation asks
   * for; 0 when there is none or the file can't be read.
   */
  public static int getRotation(String path) {
    try {
      ExifInterface exif = new ExifInterface(path);
      switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
        case ExifInterface.ORIENTATION_ROTATE_90:
          return 90;
        case ExifInterface.ORIENTATION_ROTATE_180:
          return 180;
        case ExifInterface.ORIENTATION_ROTATE_270:
          return 270;
        default:
          return 0;
      }
    } catch (IOException e) {
      e.printStackTrace();
      return 0;
    }
  }

  /**
   * Turns the bitmap by rotation degrees and shrinks it to fit inside dstWidth x dstHeight (never
   * enlarges it). Returns the bitmap itself when there is nothing to do, else a new mutable one.
   */
  public static Bitmap createScaledBitmap(Bitmap bitmap, int dstWidth, int dstHeight, int rotation, ScalingLogic scalingLogic) {
    boolean turned = rotation == 90 || rotation == 270;
    int width = turned ? bitmap.getHeight() : bitmap.getWidth();
    int height = turned ? bitmap.getWidth() : bitmap.getHeight();
    float scale = Math.min(1.0f, Math.min((float) dstWidth / width, (float) dstHeight / height));
    if (scale == 1.0f && rotation == 0)
      return bitmap;

    int scaledWidth = Math.max(1, Math.round(width * scale));
    int scaledHeight = Math.max(1, Math.round(height * scale));
    Matrix matrix = new Matrix();
    // Turn about the picture's centre, then scale, then move the centre to the new centre.
    matrix.postTranslate(-bitmap.getWidth() / 2.0f, -bitmap.getHeight() / 2.0f);
    matrix.postRotate(rotation);
    matrix.postScale(scale, scale);
    matrix.postTranslate(scaledWidth / 2.0f, scaledHeight / 2.0f);

    Bitmap result = Bitmap.createBitmap(scaledWidth, scaledHeight, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(result);
    canvas.drawBitmap(bitmap, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
    return result;
  }

  /**
   * Writes the date and/or the road reference of the location (with the street name) in the lower
   * left corner, white on a dark band. The road reference is left out when there is no location or
   * no road near it. The bitmap must be mutable.
   */
  public static void writeOnBitmap(Context context, Bitmap bitmap, boolean writeDate, boolean writeRoadref, Location location) {
    List<String> lines = new ArrayList<String>();
    if (writeDate)
      lines.add(new SimpleDateFormat("dd.MM.yyyy HH:mm").format(new Date()));
    if (writeRoadref && location != null) {
      RoadRef roadRef = RoadrefManager.getInstance().getRoadref(location.getLatitude(), location.getLongitude());
      String text = RoadrefManager.formatRoadRefStreetname(roadRef);
      if (text.length() > 0)
        lines.add(text);
    }
    if (lines.isEmpty())
      return;

    Canvas canvas = new Canvas(bitmap);
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    paint.setTextSize(Math.max(12.0f, Math.min(bitmap.getWidth(), bitmap.getHeight()) / 25.0f));
    float lineHeight = paint.getFontSpacing();
    float margin = lineHeight / 3.0f;
    float textWidth = 0;
    for (String line : lines)
      textWidth = Math.max(textWidth, paint.measureText(line));

    float top = bitmap.getHeight() - lines.size() * lineHeight - 2 * margin;
    paint.setColor(Color.argb(160, 0, 0, 0));
    canvas.drawRect(new RectF(0, top, textWidth + 2 * margin, bitmap.getHeight()), paint);
    paint.setColor(Color.WHITE);
    float baseline = top + margin - paint.ascent();
    for (String line : lines) {
      canvas.drawText(line, margin, baseline, paint);
      baseline += lineHeight;
    }
  }

  /**
   * Writes the bitmap as JPEG over the file at path.
   */
  public static void saveBitmap(Bitmap bitmap, String path) throws IOException {
    FileOutputStream out = new FileOutputStream(path);
    try {
      if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out))
        throw new IOException("Kunne ikke skrive bildet " + path);
    } finally {
      out.close();
    }
  }
}
