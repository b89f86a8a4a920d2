/*
 * Shows a list of picture attachments and lets the user add pictures from the camera or from a
 * picked file, open one in an external viewer, delete one through a context menu, and fetch from
 * the server the entries that have no local filename. The list attachments_ is the single store:
 * the adapter is built on it, and adds, deletes and server fetches change it in place before the
 * adapter is refreshed. Each change sets isChanged_ and is reported to the host activity through
 * the OnChangedDataListener taken in onAttach, so onAttach must run before any add or delete.
 * Camera and file results come back through onActivityResult, told apart by request code, while
 * server fetches run in a loader whose completion dismisses the progress dialog.
 */
package no.syromex;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.FileProvider;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import no.syromex.Utils.Utils;
import no.syromex.dialog.MessageDialog;
import no.syromex.gps.GpsFragment;
import no.syromex.roadref.RoadrefFragment;

/**
 * Extends GpsFragment so a camera shot can take currentLocation_, and is its own loader callback
 * for the server fetch and its own list click listener.
 */
public class AttachmentsFragment extends GpsFragment implements
		LoaderManager.LoaderCallbacks<AsyncResult<Boolean>>,
		AdapterView.OnItemClickListener {

	/**
	 * Each request code comes from its own Utils.getNextInt call, and onActivityResult compares
	 * against these three values to pick its branch.
	 */
	private static final int PICTURE_FROM_CAMERA_RESULT = Utils
			.getNextInt();
	private static final int PICTURE_FROM_FILE_RESULT = Utils.getNextInt();
	private static final int VIEW_ATTACHMENT_RESULT = Utils
			.getNextInt();

    /**
     * Read from preferences in onCreateView; the adapter multiplies each row's base text size by
     * its getScale().
     */
    private RoadrefFragment.fontsize_t fontsize_ = null;
    private AttachmentAdapter adapter_;
    /**
     * Static and also saved in the instance state, so the path of a pending camera shot or of a
     * viewed server picture is still known when onActivityResult uses and deletes that file.
     */
    private static Uri pictureUri_;
    /**
     * Backing list of the adapter; an entry with an empty filename stands for a picture still on
     * the server and is later replaced by the loader.
     */
    List<Picture> attachments_;
    OnChangedDataListener mListener;
    /**
     * Set to true on every add or delete and never reset in this class; callers read it through
     * isChanged().
     */
    private boolean isChanged_;
    private boolean isReadOnly_;
    /**
     * Location at the moment the camera was started, handed to Utils.processPicture and then
     * cleared.
     */
    private Location cameraLocation_;
    private Sima24Manager sima24Manager_;

    private Activity activity_;
    private View view_;
    private ListView attachmentlist_;
    private Button cameraButton_;
    private Button fileButton_;

    /**
     * Used by dismissDialog to post the dialog removal as a later message instead of running it
     * inside the loader callback.
     */
    private final Handler handler_ = new Handler();
    private final int LOADER_GET_PICTURES = 1;
    private Button getAttachmentsButton_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sima24Manager_ = new Sima24Manager();

        // Saved state takes precedence; arguments are only read on a first creation.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("attachments"))
                attachments_ = savedInstanceState.getParcelableArrayList("attachments");
            isChanged_ = savedInstanceState.getBoolean("isChanged");
            isReadOnly_ = savedInstanceState.getBoolean("isReadOnly");
            pictureUri_ = savedInstanceState.getParcelable("pictureuri");
            cameraLocation_ = savedInstanceState.getParcelable("cameraLocation");
        }
        else if (getArguments() != null) {
            // The argument is an array; wrapping Arrays.asList in a new ArrayList gives a list
            // that can grow and shrink, which adds and deletes need.
            Picture[] tmp = (Picture[]) getArguments().getParcelableArray("attachments");
            attachments_ = tmp != null ?
                    new ArrayList<Picture>(Arrays.asList(tmp)) : null;
            isReadOnly_ = getArguments().getBoolean("isReadonly", false);
        }

        // Reattaches only to a loader that already exists under this id, such as a fetch still
        // running when the fragment is recreated, so its result reaches this instance; no new
        // fetch is started here.
        LoaderManager loaderManager = getLoaderManager();
        Loader<AsyncResult<Boolean>> getPicturesLoader = loaderManager.getLoader(LOADER_GET_PICTURES);
        if (getPicturesLoader != null)
            loaderManager.initLoader(LOADER_GET_PICTURES, null, this);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            // The cast fails for a host that does not implement the interface, and the rethrow
            // names that activity in the message.
            mListener = (OnChangedDataListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnChangedDataListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Without a container there is nothing to show, so no views, adapter or listeners are set
        // up.
        if (container == null)
            return null;

        activity_ = super.getActivity();

        view_ = inflater.inflate(R.layout.attachmentlist, container, false);

        attachmentlist_ = (ListView) view_.findViewById(android.R.id.list);

        cameraButton_ = (Button) view_.findViewById(R.id.camera);
        fileButton_ = (Button) view_.findViewById(R.id.add_attachment);
        getAttachmentsButton_ = (Button) view_.findViewById(R.id.get_attachments);

        cameraButton_.setOnClickListener(cameraButtonListener_);
        fileButton_.setOnClickListener(fileButtonListener_);
        getAttachmentsButton_.setOnClickListener(getAttachmentsButtonListener_);

        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(activity_);
        // A stored name that matches no constant makes valueOf throw IllegalArgumentException.
        fontsize_ = RoadrefFragment.fontsize_t.valueOf(prefs.getString(
                "fontsize", RoadrefFragment.fontsize_t.NORMAL.name()));

        // Creating the list here means the adapter and every later add share one list object.
        if (attachments_ == null)
            attachments_ = new ArrayList<Picture>();

        adapter_ = new AttachmentAdapter(activity_, R.layout.list_items, attachments_);
        attachmentlist_.setAdapter(adapter_);
        attachmentlist_.setOnItemClickListener(this);
        // Long presses on rows open the menu built in onCreateContextMenu.
        registerForContextMenu(attachmentlist_);

        // Read-only mode hides both add buttons but leaves the fetch button, so server pictures
        // can still be downloaded and viewed.
        if (isReadOnly_) {
            cameraButton_.setVisibility(Button.GONE);
            fileButton_.setVisibility(Button.GONE);
        }

        return view_;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (attachments_ != null) {
            // putParcelableArrayList needs an ArrayList, while attachments_ is only typed as a
            // List, so its items are copied into one.
            ArrayList<Picture> tmp = new ArrayList<Picture>();
            tmp.addAll(attachments_);
            outState.putParcelableArrayList("attachments", tmp);
        }
        outState.putBoolean("isChanged", isChanged_);
        outState.putBoolean("isReadOnly", isReadOnly_);
        outState.putParcelable("pictureuri", pictureUri_);
        outState.putParcelable("cameraLocation", cameraLocation_);
    }

    /**
     * Appends a picture from outside this fragment; any failure is logged, sent to ErrorReporter
     * and shown to the user as a dialog rather than thrown.
     */
    public void addAttachment(Picture pic) {
        try {
            if (attachments_ == null)
                attachments_ = new ArrayList<Picture>();

            attachments_.add(pic);
            if (adapter_ != null)
                adapter_.notifyDataSetChanged();

            isChanged_ = true;
            mListener.onChangedData();
        }
        catch (Throwable t) {
            t.printStackTrace();
            ErrorReporter.makeErrorReport(t);
            MessageDialog.newInstance(
                    "Feil",
                    "Det oppstod en feil ved behandling av bilde.")
                    .show(getFragmentManager());
        }
    }

    /**
     * If the view is not built yet (adapter_ is null), only the field is set and onCreateView
     * later builds the adapter from it; a null list leaves the current adapter unchanged.
     */
    public void setAttachments(List<Picture> attachments) {
        attachments_ = attachments;

        // The adapter is rebuilt on attachments_ itself as its backing list, so later additions show.
        if (adapter_ != null && attachments_ != null) {
            adapter_ = new AttachmentAdapter(activity_, R.layout.list_items, attachments_);
            attachmentlist_.setAdapter(adapter_);
        }
    }

    public List<Picture> getAttachments() {
        return attachments_;
    }

    public boolean isChanged() {
        return isChanged_;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuinfo) {
        super.onCreateContextMenu(menu, v, menuinfo);

        // No menu in read-only mode, so nothing can be deleted there.
        if (isReadOnly_)
            return;

        AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuinfo;
        Picture pic = adapter_.getItem(info.position);
        // Only entries with a local filename get a delete item; the header is the text after the
        // last '/', so "/a/b/c.jpg" shows "c.jpg".
        if (pic.filename.length() > 0 && !isReadOnly_) {
            menu.setHeaderTitle(pic.filename.substring(pic.filename
                    .lastIndexOf('/') + 1));
            // The fragment's id as group id lets onContextItemSelected skip menu items that belong
            // to other fragments.
            menu.add(fragmentid_, R.id.delete, Menu.NONE, "Slett vedlegg");
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Returning false lets the framework offer the item to other fragments.
        if (item.getGroupId() != fragmentid_)
            return false;

        AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();

        switch (item.getItemId()) {
            case R.id.delete:
                deletePicture(info.position);
                return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Marks the data changed and tells the host after removing the picture, so the host sees the
     * list without it.
     */
    private void deletePicture(int position) {

        Picture pic = adapter_.getItem(position);

        isChanged_ = true;
        attachments_.remove(pic);
        adapter_.remove(pic);
        mListener.onChangedData();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

        // Cleared first so a URI left from an earlier view is not deleted when this viewer
        // returns.
        pictureUri_ = null;

        Picture picture = adapter_.getItem(position);

        // Rows still on the server (empty filename) do nothing on click until they are fetched.
        if (picture.filename.length() > 0) {

            File path = activity_.getExternalCacheDir();

            // Local pictures (id 0) open from their stored path; server pictures get a path under
            // the external cache dir from sima24Manager_.
            String pathname = picture.id == 0 ?
                    picture.filename : sima24Manager_.getPicturePath(path.getAbsolutePath(), picture);

            File file = new File(pathname);

            // Only server pictures are remembered, so the VIEW_ATTACHMENT_RESULT branch deletes
            // that cached copy and never a local picture.
            if (picture.id != 0)
                pictureUri_ = Uri.fromFile(file);

            Intent intent = new Intent();
            intent.setAction(android.content.Intent.ACTION_VIEW);
            // The extension is whatever follows the last dot, lowercased: "photo.JPG" gives
            // "jpg". A name without a dot is used whole.
            String extension = file.getName().substring(
                    file.getName().lastIndexOf(".") + 1).toLowerCase();
            String mimetype = MimeTypeMap.getSingleton()
                    .getMimeTypeFromExtension(extension);
            // The file is shared through a FileProvider whose authority is the package name plus
            // ".provider", and the read grant lets the viewer open it.
            intent.setDataAndType(FileProvider.getUriForFile(activity_, activity_.getApplicationContext().getPackageName()
                    + ".provider", file), mimetype);

            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            // startActivityForResult throws ActivityNotFoundException when no app can show this
            // type, which is reported with a dialog.
            try {
                startActivityForResult(intent, VIEW_ATTACHMENT_RESULT);
            } catch (Exception e) {
                e.printStackTrace();

                new AlertDialog.Builder(activity_).setTitle("Sima24")
                        .setMessage("Finner ikke program for å vise vedlegg.")
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) { }
                        }).show();
            }
        }
    }

    /**
     * Does nothing while the list is null; otherwise shows the progress dialog and starts the
     * loader, which onLoadFinished destroys so the next call starts a fresh one.
     */
    void getPicturesFromServer() {
        if (attachments_ != null) {
            showDialog();
            getLoaderManager().initLoader(LOADER_GET_PICTURES, null, AttachmentsFragment.this);
        }
    }

    /**
     * Returns the MediaStore DATA column of the first row for the URI, or null when the query
     * gives no cursor.
     */
    public String getRealPathFromURI(Uri contentUri) {
        String[] proj = {MediaStore.Images.Media.DATA};
        Cursor cursor = activity_.managedQuery(contentUri, proj, null, null, null);

        if (cursor == null)
            return null;

        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        return cursor.getString(column_index);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == PICTURE_FROM_CAMERA_RESULT) {
            // The camera's read grant on the output file is revoked whatever the result was.
            Utils.revokeFileReadPermissions(activity_, pictureUri_.getPath());
            if (resultCode == Activity.RESULT_OK) {

                Picture pic = new Picture();
                pic.filename = pictureUri_.getPath();

                // The location taken at the camera click is applied to the file before it is
                // saved.
                Utils.processPicture(activity_, getFragmentManager(), pic.filename, cameraLocation_);
                cameraLocation_ = null;

                if (attachments_ == null)
                    attachments_ = new ArrayList<Picture>();

                // savePicture returns the Picture that is listed in place of the one built here.
                pic = sima24Manager_.savePicture(pic);

                attachments_.add(pic);
                adapter_.notifyDataSetChanged();

                isChanged_ = true;
                mListener.onChangedData();
                mListener.onChangedAttachments(attachments_);

                // Clean up...
                new File(pictureUri_.getPath()).delete();
                pictureUri_ = null;
            }
        }
        else if (requestCode == PICTURE_FROM_FILE_RESULT
                && resultCode == Activity.RESULT_OK) {

            if (data != null) {

                try {
                    Uri selectedImage = data.getData();

                    if (selectedImage == null)
                        return;

                    ContentResolver cContent = activity_.getContentResolver();
                    // The extension comes from the content's MIME type, so a pick of type
                    // image/png gives "png".
                    String type = cContent.getType(selectedImage);
                    String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(type);

                    InputStream in = cContent.openInputStream(selectedImage);
                    Cursor returnCursor =
                            cContent.query(selectedImage, null, null, null, null);

                    // Whichever of the stream and cursor did open is closed before giving up.
                    if (in == null || returnCursor == null) {
                        if (in != null)
                            in.close();
                        if (returnCursor != null)
                            returnCursor.close();
                        return;
                    }

                    returnCursor.moveToFirst();
                    // getName strips any directory part from the display name, so the file cannot
                    // land outside the pictures dir.
                    String imageFilename = returnCursor.getString(returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                    if (imageFilename != null)
                        imageFilename = new File(imageFilename).getName();
                    // An empty name, "." or ".." is replaced by a timestamp in the pattern
                    // yyyyMMdd_HHmmss plus the extension; a name lacking the extension gets it
                    // added, so "scan" of type image/png becomes "scan.png" while "scan.png" stays
                    // as is.
                    if (imageFilename == null || imageFilename.isEmpty()
                            || imageFilename.equals(".") || imageFilename.equals(".."))
                        imageFilename = new SimpleDateFormat("yyyyMMdd_HHmmss")
                                .format(new Date()) + "." + extension;
                    else if (!imageFilename.endsWith("." + extension))
                        imageFilename += "." + extension;

                    // The copy goes into the app's own external Pictures directory.
                    String path = activity_.getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath()
                            + File.separator + imageFilename;

                    // The inner finally closes the output first; the outer one closes the input
                    // and cursor even when the copy throws.
                    try {
                        OutputStream out = new FileOutputStream(path);
                        try {
                            byte[] buffer = new byte[1024];
                            int size = 0;
                            // read returns -1 at end of stream; each chunk of up to 1024 bytes is
                            // written with its actual length.
                            while ((size = in.read(buffer)) != -1) {
                                out.write(buffer, 0, size);
                            }
                            out.flush();
                        }
                        finally {
                            out.close();
                        }
                    }
                    finally {
                        in.close();
                        returnCursor.close();
                    }

                    Picture pic = new Picture();
                    pic.filename = path;
                    // The copied file is saved first and only then deleted, so savePicture still
                    // has the file.
                    pic = sima24Manager_.savePicture(pic);

                    File file = new File(path);
                    file.delete();

                    if (attachments_ == null)
                        attachments_ = new ArrayList<Picture>();

                    attachments_.add(pic);

                    adapter_.notifyDataSetChanged();

                    isChanged_ = true;
                    mListener.onChangedData();
                    mListener.onChangedAttachments(attachments_);
                }
                catch (IOException e) {
                    e.printStackTrace();

                    new AlertDialog.Builder(activity_).setTitle("Sima24")
                            .setMessage("Feil ved lesing av vedlegg.")
                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) { }
                            }).show();
                }
            }
        }
        else if (requestCode == VIEW_ATTACHMENT_RESULT) {
            // Set only by onItemClick for server pictures, so only their cached copies are deleted
            // after viewing.
            if (pictureUri_ != null) {
                // Clean up...
                new File(pictureUri_.getPath()).delete();
                pictureUri_ = null;
            }
        }
    }

    @Override
    public Loader<AsyncResult<Boolean>> onCreateLoader(int id, Bundle args) {

        // The worker walks attachments_ by index and swaps every entry with an empty filename for
        // the picture fetched by its id, keeping list positions unchanged.
        ServerLoader<Boolean> loader = new ServerLoader<Boolean>(activity_, new Worker<Boolean>() {
            @Override
            public Boolean doWork() {
                int size = attachments_.size();
                for (int i = 0 ; i < size ; ++i) {
                    Picture attachment = attachments_.get(i);
                    if (attachment.filename.length() == 0) {
                        Picture pic = sima24Manager_.getPictureFromServer(attachment.id);
                        attachments_.set(i, pic);
                    }
                }
                return true;
            }
        });

        // Forcing the load starts the fetch at once instead of waiting for a content change.
        loader.forceLoad();

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<AsyncResult<Boolean>> loader, AsyncResult<Boolean> result) {
        dismissDialog();

        // An error shows its message to the user; network errors with the ids listed below are
        // shown but not reported, all other errors are also sent to ErrorReporter.
        SimaException se = result.getException();
        if (se != null) {
            if (se.getType() != SimaException.type_t.NETWORK ||
                    (se.getId() != 6 && se.getId() != 7 &&
                            se.getId() != 52 && se.getId() != 55 && se.getId() != 56)) {
                ErrorReporter.makeErrorReport(se);
            }
            MessageDialog.newInstance("Sima24",
                    String.format("%s", se.getMessage())).show(getFragmentManager());
        }
        else {
            boolean success = result.getData();
            if (success) {
                // Disable button since we have now retrieved all pictures
                getAttachmentsButton_.setEnabled(false);
                adapter_.notifyDataSetChanged();
            }
            else {
                MessageDialog.newInstance("Sima24",
                        "Feil ved henting av vedlegg, prøv igjen.")
                        .show(getFragmentManager());
            }
        }

        // Destroying the loader makes the next getPicturesFromServer create a new one instead of
        // getting this finished result again.
        getLoaderManager().destroyLoader(loader.getId());
    }

    @Override
    public void onLoaderReset(Loader<AsyncResult<Boolean>> loader) {
    }

    void showDialog() {

        // The tag "progressdialog" is what dismissDialog looks up to remove this dialog.
        DialogFragment df = ProgressDialogFragment.newInstance("Vennligst vent...",
                "Henter vedlegg...");
        df.show(getFragmentManager(), "progressdialog");

        // The screen stays on while the fetch runs; dismissDialog turns this off again.
        activity_.findViewById(android.R.id.content).setKeepScreenOn(true);
    }

    void dismissDialog() {
        // The removal runs as a later handler message, outside onLoadFinished, and
        // commitAllowingStateLoss lets it go through even after the state has been saved.
        handler_.post(new Runnable() {
            @Override
            public void run() {
                // Dismiss existing DialogFragment if any
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                Fragment newFragment = getFragmentManager().findFragmentByTag("progressdialog");
                if (newFragment != null) {
                    ft.remove(newFragment).commitAllowingStateLoss();
                }
                activity_.findViewById(android.R.id.content).setKeepScreenOn(false);
            }
        });
    }

    /**
     * Shows one row per attachment with the file's name, or a placeholder for server-only
     * pictures.
     */
    private class AttachmentAdapter extends ArrayAdapter<Picture> {

        private float valueFontSize_ = 0;
        private int resource_;

        public AttachmentAdapter(Context context, int resource,
                                 List<Picture> objects) {
            super(context, resource, objects);
            resource_ = resource;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                LayoutInflater vi = (LayoutInflater) activity_.getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
                view = vi.inflate(resource_, null);
            }

            TextView text = (TextView) view.findViewById(R.id.value);

            // The base size is taken once from the first row and kept, so recycled rows that are
            // already scaled are not scaled again: base 30px at scale 1.5 stays 45px on every
            // reuse.
            if (valueFontSize_ == 0)
                valueFontSize_ = text.getTextSize();
            if (text != null)
                text.setTextSize(TypedValue.COMPLEX_UNIT_PX, valueFontSize_
                        * fontsize_.getScale());

            Picture attachment = getItem(position);
            if (attachment != null && text != null) {
                String filename;
                if (attachment.filename.length() > 0)
                    filename = attachment.filename
                            .substring(attachment.filename.lastIndexOf('/') + 1);
                else {
                    filename = "Vedlegg ligger på server";
                    // Any row still on the server turns the fetch button on; onLoadFinished turns
                    // it off after a full fetch.
                    getAttachmentsButton_.setEnabled(true);
                }
                text.setText(filename);
            }
            return view;
        }
    }

    private OnClickListener cameraButtonListener_ = new OnClickListener() {
        public void onClick(View view) {
            // The location is taken when the button is pressed and kept until the camera result
            // arrives.
            cameraLocation_ = currentLocation_;
            // The output URI is kept in pictureUri_ because the camera result does not carry the
            // file path back.
            pictureUri_ = Utils.getOutputMediaFileUri(activity_);
            Intent intent = Utils.createCameraIntent(activity_,
                    pictureUri_.getPath());
            startActivityKeepGpsForResult(intent,
                    PICTURE_FROM_CAMERA_RESULT);
        }
    };

    private OnClickListener fileButtonListener_ = new OnClickListener() {
        public void onClick(View view) {

            // Asks for any openable image content and wraps the request in a chooser so the user
            // picks the source app.
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setAction(Intent.ACTION_GET_CONTENT);

            startActivityForResult(Intent.createChooser(intent,
                    "Fullfør handling med"),
                    PICTURE_FROM_FILE_RESULT);
        }
    };

    private OnClickListener getAttachmentsButtonListener_ = new OnClickListener() {
        public void onClick(View view) {
            getPicturesFromServer();
        }
    };
}
