/*
 * Collects a name and a drawn signature; onSave writes the pad as a PNG and returns its path with
 * the name and the time. SignatureView gathers every touch stroke into one Path, which isEmpty,
 * getBitmap and onDraw all read, and clear resets it.
 */
package no.syromex;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;

/**
 * A signature pad: the signer's name and a signature drawn with the finger. "Lagre" writes the
 * signature as a PNG picture into the external cache (a FileProvider folder; the work order deletes
 * the file once saved) and returns RESULT_OK with the extras "filename" (absolute path), "name"
 * and "date" (now, packed yyyyMMddHHmmss UTC). "Tøm" clears the pad, "Avbryt" returns
 * RESULT_CANCELED.
 */
public class CaptureSignature extends AppCompatActivity
{
	private EditText name_;
	private SignatureView signature_;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.capture_signature);
		setTitle(R.string.capture_signature_title);

		name_ = (EditText) findViewById(R.id.capture_signature_name);
		signature_ = (SignatureView) findViewById(R.id.capture_signature_pad);
	}

	public void onSave(View v)
	{
		// Both checks run before any file is written, so a missing name or an empty pad only shows
		// a toast and leaves the activity open.
		String name = name_.getText().toString().trim();
		if (name.length() == 0)
		{
			Toast.makeText(this, R.string.capture_signature_name_missing, Toast.LENGTH_LONG).show();
			return;
		}
		if (signature_.isEmpty())
		{
			Toast.makeText(this, R.string.capture_signature_missing, Toast.LENGTH_LONG).show();
			return;
		}

		// One Calendar serves both the file name (milliseconds since 1970) and the date extra, so
		// both name the same moment.
		Calendar now = Calendar.getInstance();
		File file = new File(getExternalCacheDir(), "signature_" + now.getTimeInMillis() + ".png");
		try
		{
			FileOutputStream out = new FileOutputStream(file);
			try
			{
				// PNG is lossless, so the quality value 100 has no effect.
				signature_.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			finally
			{
				// Closed in finally so the stream is released even when compress throws.
				out.close();
			}
		}
		catch (IOException e)
		{
			// No result is set and the activity stays open, so the user can try again.
			e.printStackTrace();
			Toast.makeText(this, R.string.capture_signature_not_saved, Toast.LENGTH_LONG).show();
			return;
		}

		Intent data = new Intent();
		data.putExtra("filename", file.getAbsolutePath());
		data.putExtra("name", name);
		data.putExtra("date", DateTimeHelper.getDateTime(now));
		setResult(RESULT_OK, data);
		finish();
	}

	public void onClear(View v)
	{
		signature_.clear();
	}

	public void onCancel(View v)
	{
		setResult(RESULT_CANCELED);
		finish();
	}

	/**
	 * Draws the finger's strokes in black on white.
	 */
	public static class SignatureView extends View
	{
		/**
		 * Holds all strokes since the last clear; each ACTION_DOWN starts a new subpath in it.
		 */
		private Path path_ = new Path();
		private Paint paint_ = new Paint(Paint.ANTI_ALIAS_FLAG);

		public SignatureView(Context context, AttributeSet attrs)
		{
			super(context, attrs);
			paint_.setColor(Color.BLACK);
			paint_.setStyle(Paint.Style.STROKE);
			paint_.setStrokeJoin(Paint.Join.ROUND);
			paint_.setStrokeCap(Paint.Cap.ROUND);
			// 3 dp: on a screen of density 2 the line is 6 pixels wide.
			paint_.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
			// draw() paints this background too, so the PNG from getBitmap is black on white
			// rather than transparent.
			setBackgroundColor(Color.WHITE);
		}

		public boolean isEmpty()
		{
			return path_.isEmpty();
		}

		public void clear()
		{
			path_.reset();
			invalidate();
		}

		public Bitmap getBitmap()
		{
			// Renders the view at its current size, background included, by calling draw on a
			// canvas over the new bitmap.
			Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
			draw(new Canvas(bitmap));
			return bitmap;
		}

		@Override
		protected void onDraw(Canvas canvas)
		{
			canvas.drawPath(path_, paint_);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event)
		{
			switch (event.getAction())
			{
				case MotionEvent.ACTION_DOWN:
					path_.moveTo(event.getX(), event.getY());
					// A tap alone leaves a dot.
					path_.lineTo(event.getX() + 0.1f, event.getY());
					break;
				case MotionEvent.ACTION_MOVE:
					// Historical points are the moves batched since the last event; a line to each
					// keeps fast strokes smooth instead of angular.
					for (int i = 0; i < event.getHistorySize(); i++)
						path_.lineTo(event.getHistoricalX(i), event.getHistoricalY(i));
					path_.lineTo(event.getX(), event.getY());
					break;
				// ACTION_UP and any other action add nothing to the path and are not consumed.
				default:
					return false;
			}
			invalidate();
			return true;
		}
	}
}
