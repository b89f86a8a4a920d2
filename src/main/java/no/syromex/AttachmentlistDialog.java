/*
 * Lists the picture attachments of a feature, received as the Parcelable extra "feature", in an
 * Activity with font size scaled from preferences. Tapping a row opens the picture in an external
 * viewer through a FileProvider content URI. A long press offers deletion through Sima24Manager.
 * For pictures with a nonzero id, the file path comes from Sima24Manager under the external cache
 * directory; its URI is kept in pictureUri_, and that file is deleted when the viewer returns.
 */
package no.syromex;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.List;

import no.syromex.Utils.Utils;
import no.syromex.gps.GpsActivity;
import no.syromex.roadref.RoadrefFragment.fontsize_t;

public class AttachmentlistDialog extends GpsActivity implements AdapterView.OnItemClickListener
{	
	/**
	 * Request code used to recognise the viewer's return in onActivityResult.
	 */
	private static final int	 	VIEW_ATTACHMENT_RESULT = Utils.getNextInt();
	
	/**
	 * File to delete once the viewer returns; saved in instance state so it is still known if the
	 * Activity is recreated meanwhile.
	 */
	private static Uri				pictureUri_ = null;

	private fontsize_t				fontsize_ = null;
	private Sima24Manager			sima24Manager_;
	private Feature2Struct			feature_ = null;
	private ListView				attachmentlist_;
	private AttachmentAdapter		adapter_;
	
	private class AttachmentAdapter extends ArrayAdapter<Picture>
	{
		private int				resource_;
		private List<Picture> 	items_;
		/**
		 * Base text size in pixels, captured once from the first row. Re-reading it from recycled
		 * rows would compound the scaling each time.
		 */
		private float			valueFontSize_ = 0.0f;
		
		public AttachmentAdapter(Context context, int layoutResourceId, List<Picture> items)
		{
			super(context, layoutResourceId, items);
			items_ = items; 
			resource_ = layoutResourceId;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View v = convertView;
			if(v == null)
			{
				LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = inflater.inflate(resource_, null);
			}

			TextView tv = (TextView) v.findViewById(R.id.value);
			if(valueFontSize_ == 0.0f)
			{
				valueFontSize_ = tv.getTextSize();
			}
			if(tv != null)
			{
				// Scales the base size by the preference factor. For example, 16 px with a scale
				// of 1.5 gives 24 px.
				tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, (valueFontSize_ * fontsize_.getScale()));
			}
			Picture picture = items_.get(position);
			if((picture != null) && (tv != null))
			{
				String s = picture.filename;
				// Shows only the part after the last '/'. For example, "dir/a.jpg" shows "a.jpg";
				// a name without a slash gives index 0, which keeps the whole name.
				s = s.substring(s.lastIndexOf('/') + 1);
				tv.setText(s);
			}
			return v;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.attachmentlist);
		AttachmentlistDialog.this.setTitle(getResources().getString(R.string.attachment));
		attachmentlist_ = (ListView)findViewById(android.R.id.list);
		
		sima24Manager_ = new Sima24Manager();
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		// The stored preference must be a fontsize_t constant name; it defaults to NORMAL.
		fontsize_ = fontsize_t.valueOf(pref.getString("fontsize", fontsize_t.NORMAL.name()));
		
		Bundle extras = getIntent().getExtras();
		if(extras != null)
		{
			feature_ = extras.getParcelable("feature");
		}
		if(savedInstanceState != null)
		{
			pictureUri_ = savedInstanceState.getParcelable("pictureuri");
		}
		// Without a feature the adapter gets a null list.
		adapter_ = new AttachmentAdapter(this, R.layout.list_items, ((feature_ != null) ? feature_.pictures : null));
		attachmentlist_.setAdapter(adapter_);
		attachmentlist_.setOnItemClickListener(this);
		registerForContextMenu(attachmentlist_);
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putParcelable("pictureuri", pictureUri_);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		Picture picture = (Picture)adapter_.getItem(info.position);
		String title = picture.filename.substring(picture.filename.lastIndexOf('/') + 1);
		menu.setHeaderTitle(title);
		int groupId = 0;
		int itemId = R.id.delete;
		int order = 0;
		// Uses R.id.delete so onContextItemSelected can route the choice to deletePicture.
		menu.add(groupId, itemId, order, "Slett bilde");
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean handled;
		
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		switch(item.getItemId())
		{
			case R.id.delete:
			{
				deletePicture(info.position);
				handled = true;
				break;
			}
			default:
			{
				handled = super.onContextItemSelected(item);
				break;
			}
		}
		return handled;
	}
	
	private void deletePicture(int position)
	{
		Picture picture = (Picture)adapter_.getItem(position);
		// The row is removed from the list only when the manager reports that deletion succeeded.
		if(sima24Manager_.deletePicture(feature_, picture))
		{
			adapter_.remove(picture);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		String pictureFilename;
		
		pictureUri_ = null;
		Picture picture = (Picture)adapter_.getItem(position);
		String cacheDirFilename = getExternalCacheDir().getAbsolutePath();
		// An id of 0 means the stored filename is opened as is; pictureUri_ stays null, so that
		// file is not deleted afterwards.
		if(picture.id == 0)
		{
			pictureFilename = picture.filename;
		}
		else
		{
			pictureFilename = sima24Manager_.getPicturePath(cacheDirFilename, picture);
		}
		File file = new File(pictureFilename);
		if(picture.id != 0)
		{
			// Remembers the file obtained for this viewing so onActivityResult can remove it.
			pictureUri_ = Uri.fromFile(file);
		}
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		// Everything after the last dot, lowercased for the MIME lookup. For example, "a.JPG"
		// gives "jpg".
		String extension = file.getName().substring(file.getName().lastIndexOf(".") + 1);
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
		// The authority is the package name plus ".provider" and has to match a FileProvider
		// declared for the app.
		Uri uri = FileProvider.getUriForFile(AttachmentlistDialog.this, getApplicationContext().getPackageName() + ".provider", file);
		intent.setDataAndType(uri, mimeType);
		// Lets the external viewer read the content URI without storage permission of its own.
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		startActivityForResult(intent, VIEW_ATTACHMENT_RESULT);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent)
	{
		super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
		if(requestCode == VIEW_ATTACHMENT_RESULT)
		{
			// The temporary file is deleted whatever result code the viewer returns.
			if(pictureUri_ != null)
			{
				File file = new File(pictureUri_.getPath());
				file.delete();
				pictureUri_ = null;
			}
		}
	}
}
