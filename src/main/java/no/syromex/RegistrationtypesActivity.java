/*
 * Shows the registration types handed over in the intent and turns a chosen one into a new
 * feature. createRegistration creates the feature through Sima24Manager, attaches the GPS
 * position, road reference and picture file when they are present, and opens Feature2Dialog; its
 * return is forwarded to the caller with the feature's ids. When the activity is started with a
 * media file, a loader processes the picture in the background first. Clicks and back presses
 * during that run wait behind a progress dialog and are replayed in onLoadFinished. featureid_,
 * registrationtype_, mediafile_ and isProcessing_ survive recreation through the saved instance
 * state.
 */
package no.syromex;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import java.io.File;
import java.util.ArrayList;

import no.syromex.Utils.Utils;
import no.syromex.dialog.MessageDialog;
import no.syromex.feature2.Feature2Dialog;
import no.syromex.gps.GpsListActivity;

public class RegistrationtypesActivity extends GpsListActivity implements
        LoaderManager.LoaderCallbacks<AsyncResult<Boolean>>, AdapterView.OnItemClickListener

{
    private static final int LOADER_PROCESS_PICTURE = 1;

    private final Handler          handler_             = new Handler();

    protected ArrayAdapter<Registrationtype> adapter_;
    protected int                  featureid_;
    /**
     * Type chosen by the last createRegistration call; onActivityResult reads its ids, so it must
     * be set before Feature2Dialog returns.
     */
    protected Registrationtype     registrationtype_;
    private Location               location_;
    protected String               mediafile_;
    /**
     * True while the picture loader runs; createRegistration and onBackPressed check it to defer
     * their work.
     */
    protected boolean              isProcessing_        = false;
    protected boolean              backButtonPressed_   = false;
    /**
     * Requests deferred while processing. onLoadFinished replays them, and a second click before
     * then replaces the first.
     */
    protected Registrationtype     clickedRegistrationtype_ = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.listview);
        ProjectManager prman = new ProjectManager(this);
        setTitle(prman.getConfigurationValue("registration", "name", "Registrer"));

        // After a restore mediafile_ and isProcessing_ come from the saved state; otherwise
        // mediafile_ is read from the intent extras below, and is null if the extra is absent.
        if (savedInstanceState != null)
        {
            featureid_ = savedInstanceState.getInt("featureid");
            registrationtype_ = savedInstanceState.getParcelable("registrationtype");
            mediafile_ = savedInstanceState.getString("mediafile");
            isProcessing_ = savedInstanceState.getBoolean("isprocessing");
        }

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null)
        {
            location_ = extras.getParcelable("location");
            // numSatellitesInFix_ is not declared in this class but inherited, and is passed on to
            // convertGpsPosition.
            numSatellitesInFix_ = extras.getInt("numsatellitesinfix");
            if (savedInstanceState == null)
            {
                mediafile_ = extras.getString("mediafile");
                isProcessing_ = mediafile_ != null && !mediafile_.isEmpty();
            }
            ArrayList<Registrationtype> list = extras.getParcelableArrayList("registrationtypes");

            // With one type the choice is made at once through createRegistration, which defers if
            // a picture is still processing. Neither this branch nor finish below returns from
            // onCreate, so the adapter is still created.
            if (list.size() == 1)
            {
                // Denne burde aldri skje, men den kan skje dersom man trykker
                // back-tasten på eneliggende Feature2Dialog
                createRegistration(list.get(0));
            }
            else if (list.size() == 0)
            {
                finish();
            }

            adapter_ = new ArrayAdapter<Registrationtype>(this, R.layout.list_items_center_large, list);
        }

        setListAdapter(adapter_);
        getListView().setOnItemClickListener(this);

        // isProcessing_ is set with mediafile_, before the loader starts, so clicks and back presses
        // in the meantime are deferred. initLoader reuses a running loader with the same id after
        // a configuration change.
        if (isProcessing_)
        {
            getSupportLoaderManager().initLoader(LOADER_PROCESS_PICTURE, null, this);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putInt("featureid", featureid_);
        outState.putParcelable("registrationtype", registrationtype_);
        outState.putString("mediafile", mediafile_);
        outState.putBoolean("isprocessing", isProcessing_);
    }

    @Override
    public void onBackPressed()
    {
        // A back press during processing only records the press; once the picture is done,
        // onLoadFinished deletes the file and cancels.
        if(isProcessing_)
        {
            backButtonPressed_ = true;
            // Vis en dialog og avbryt
            showDialog();
            return;
        }

        // Outside processing the picture was never attached to a feature, so its file is removed
        // before cancelling.
        if (mediafile_ != null)
        {
            new File(mediafile_).delete();
        }

        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id)
    {
        createRegistration(adapter_.getItem(position));
    }

    void createRegistration(Registrationtype type)
    {
        // The type is stored rather than ignored, so the registration happens after the loader
        // finishes.
        if (isProcessing_)
        {
            showDialog();
            clickedRegistrationtype_ = type;
            return;
        }

        Bundle bundle = new Bundle();
        Sima24Manager smgr = new Sima24Manager();
        RegistrationManager rmgr = new RegistrationManager();
        RoadrefManager rrmgr = RoadrefManager.getInstance();
        LicenceManager lmgr = new LicenceManager(this);

        registrationtype_ = type;
        // featureid_ identifies the feature that getFeature2 and saveFeature2 update below, and it
        // is passed on to Feature2Dialog.
        featureid_ = smgr.createRegistration(registrationtype_);
        AttributeTypeConfiguration[] config = rmgr.getFeatureTypeConfiguration(registrationtype_);

        boolean hasPosition = false;
        // A position is attached only when the type's configuration includes an attribute with id
        // 9 and a location arrived in the intent.
        for (AttributeTypeConfiguration cfg : config)
        {
            if (cfg.attributeTypeId == 9)
            {
                hasPosition = true;
                break;
            }
        }

        // The feature is read and saved again only when there is a position or a picture to add;
        // otherwise it is left as created.
        if ((hasPosition && location_ != null) || mediafile_ != null)
        {
            Feature2Struct fs = smgr.getFeature2(featureid_);

            if (hasPosition && location_ != null)
            {
                fs.startPosition = rrmgr.convertGpsPosition(location_, numSatellitesInFix_);
                // The road reference is looked up only when the licence check for 8 passes; the
                // GPS position is stored either way.
                if(lmgr.isEnabled(8L))
                {
                    fs.startRoadRef = rrmgr.convertRoadRef(location_);
                }
            }

            if (mediafile_ != null)
            {
                Picture pic = new Picture();
                pic.filename = mediafile_;

                // A new feature may have no picture list yet, so the list is created before
                // adding.
                if (fs.pictures == null)
                {
                    fs.pictures = new ArrayList<Picture>();
                }
                fs.pictures.add(pic);
            }

            smgr.saveFeature2(fs);

            // The file is removed only after saveFeature2 has stored the feature that names it.
            if (mediafile_ != null)
            {
                new File(mediafile_).delete();
            }
        }

        bundle.putInt("featureId", featureid_);
        bundle.putInt("featureTypeId", registrationtype_.featureTypeId);
        bundle.putInt("registrationTypeId", registrationtype_.registrationTypeId);
        bundle.putInt("registrationTypeValue", registrationtype_.registrationTypeValue);
        bundle.putString("registrationTypeName", registrationtype_.registrationTypeName);

        Intent intent = new Intent(this, Feature2Dialog.class);
        intent.putExtras(bundle);

        // onActivityResult does not check request code 0 and handles every result the same way.
        startActivityForResult(intent, 0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result, cancelled or not, is returned to the caller as RESULT_OK with the ids added.
        // A null data intent is replaced by an empty one.
        Intent intent = (data == null) ? new Intent() : data;

        intent.putExtra("featureid", featureid_);
        intent.putExtra("featuretypeid", registrationtype_.featureTypeId);
        intent.putExtra("registrationtypeid", registrationtype_.registrationTypeId);
        intent.putExtra("registrationtypevalue", registrationtype_.registrationTypeValue);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public Loader<AsyncResult<Boolean>> onCreateLoader(final int loaderid, Bundle bundle)
    {
        ServerLoader<Boolean> loader = new ServerLoader<Boolean>(this, new Worker<Boolean>()
                {
                    @Override
                    public Boolean doWork()
                    {
                        // Runs on the loader's background thread. Only LOADER_PROCESS_PICTURE does
                        // work; any other id yields null data.
                        if (loaderid == LOADER_PROCESS_PICTURE)
                        {
                            Utils.processPicture(RegistrationtypesActivity.this,
                                                 getSupportFragmentManager(),
                                                 mediafile_,
                                                 location_);
                            return true;
                        }
                        return null;
                    }
                });
                // ServerLoader.onStartLoading only redelivers a cached result, so the work is
                // started here.
                loader.forceLoad();
                return loader;
    }

    @Override
    public void onLoadFinished(Loader<AsyncResult<Boolean>> loader, AsyncResult<Boolean> result)
    {
        int loaderid = loader.getId();

        // Destroying the loader right away means a later initLoader with the same id runs a fresh
        // load instead of redelivering this result.
        getSupportLoaderManager().destroyLoader(loader.getId());
        SimaException e = result.getException();
        // On failure the dialog closes and the message is shown; the deferred-click and back-press
        // branches below are skipped.
        if (e != null)
        {
            dismissDialog();
            isProcessing_ = false;
            ErrorReporter.makeErrorReport(e);
            MessageDialog mdlg = MessageDialog.newInstance("Sima24", String.format("%s", e.getMessage()));
            mdlg.show(getSupportFragmentManager());
        }
        else if(loaderid == LOADER_PROCESS_PICTURE)
        {
            dismissDialog();
            isProcessing_ = false;

            // isProcessing_ is already false here, so this call proceeds instead of deferring
            // again.
            if(clickedRegistrationtype_ != null)
            {
                // Opprett registreringen som ble klikket pa.
                createRegistration(clickedRegistrationtype_);
            }

            if(backButtonPressed_)
            {
                // Brukeren trykket back.
                if (mediafile_ != null)
                {
                    new File(mediafile_).delete();
                }

                setResult(RESULT_CANCELED);
                this.finish();
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<AsyncResult<Boolean>> arg0)
    {
    }

    void showDialog()
    {
        // The tag check keeps a click followed by a back press from stacking two dialogs.
        // executePendingTransactions makes the new fragment findable at once for the next check.
        if (getSupportFragmentManager().findFragmentByTag("progressdialog") != null)
        {
            return;
        }
        ProgressDialogFragment pdf = ProgressDialogFragment.newInstance("Vennligst vent...", "Behandler bilde");
        pdf.show(getSupportFragmentManager(), "progressdialog");
        getSupportFragmentManager().executePendingTransactions();
    }

    void dismissDialog()
    {
        // Posting moves the removal out of the current callback to a later pass of the main
        // thread. commitAllowingStateLoss lets it commit even after the activity state has been
        // saved.
        handler_.post(new Runnable()
        {
            @Override
            public void run()
            {
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                Fragment prev = getSupportFragmentManager().findFragmentByTag("progressdialog");
                if (prev != null)
                {
                    ft.remove(prev).commitAllowingStateLoss();
                }
            }
        });
    }

}
