/*
 * Edits one traffic sign on two swipeable tabs and saves it when the user backs out after a
 * change. onCreate restores or reads the type name and calls initialisePaging, which loads the
 * sign by the featureId extra and adds an attributes tab and an attachments tab. The fragments
 * report edits through onChangedData, which sets the changed flag. onBackPressed then starts the
 * save loader, whose worker collects the edited sign and pictures from both tabs. onLoadFinished
 * either reports the error or returns RESULT_OK and finishes.
 */
package no.syromex.mmm;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;

import java.util.List;

import no.syromex.AsyncResult;
import no.syromex.AttachmentsFragment;
import no.syromex.ErrorReporter;
import no.syromex.OnChangedDataListener;
import no.syromex.Picture;
import no.syromex.ProgressDialogFragment;
import no.syromex.R;
import no.syromex.RegistrationManager;
import no.syromex.ServerLoader;
import no.syromex.Sima24Manager;
import no.syromex.SimaException;
import no.syromex.Worker;
import no.syromex.dialog.MessageDialog;
import no.syromex.gps.GpsActivity;
import no.syromex.widgets.PagerAdapter;

public class TrafficSignDialog extends GpsActivity implements LoaderManager.LoaderCallbacks<AsyncResult<Boolean>>,
                                                                          OnChangedDataListener {

    private ViewPager pager_;

    /**
     * Pager position of the attributes tab, set in initialisePaging. The save worker uses it to
     * reach that tab's fragment.
     */
    private int featureindex_;

    /**
     * Pager position of the attachments tab. The save worker and onAddAttachment use it to reach
     * that tab's fragment.
     */
    private int attachmentsindex_;

    /**
     * Set once either tab reports an edit. It decides in onBackPressed whether leaving saves, and
     * it is kept across recreation through the saved instance state.
     */
    private boolean isChanged_;

    private PagerAdapter pageradapter_;

    private Sima24Manager sima24Manager_;

    private String featureTypeName_;

    /**
     * Created together with the activity, so it is bound to that thread's looper. dismissDialog
     * posts its work here.
     */
    private final Handler handler_ = new Handler();

    /**
     * Loader id shared by onCreate, onBackPressed and onLoadFinished.
     */
    private final int LOADER_SAVEDATA = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        super.setContentView(R.layout.viewpager_layout);
        Resources resources = getResources();
        setTitle(resources.getString(R.string.edit));

        pager_ = ( ViewPager ) super.findViewById(R.id.viewpager);

        if (savedInstanceState != null) {
            isChanged_ = savedInstanceState.getBoolean("isChanged");
            featureTypeName_ = savedInstanceState.getString("featureTypeName");
        } else {
            Intent intent = getIntent();
            if (intent != null) {
                featureTypeName_ = intent.getStringExtra("featureTypeName");
                // A missing or empty type name from the intent falls back to the name
                // RegistrationManager gives for the arguments 5, 0, 0. It is used as the title of
                // the attributes tab.
                if (featureTypeName_ == null || featureTypeName_.length() == 0) {
                    RegistrationManager registrationManager = new RegistrationManager();
                    featureTypeName_ = registrationManager.getRegistrationTypeName(5, 0, 0);
                }
            }
        }

        sima24Manager_ = new Sima24Manager();

        initialisePaging();

        LoaderManager loaderManager = getSupportLoaderManager();
        // A loader with this id exists only when a save was started before the activity was
        // recreated. initLoader reconnects this instance to it so the result still reaches
        // onLoadFinished. Otherwise nothing starts here, because saving begins only in
        // onBackPressed.
        Loader<AsyncResult<Boolean>> loader = loaderManager.getLoader(LOADER_SAVEDATA);
        if (loader != null) {
            loaderManager.initLoader(LOADER_SAVEDATA, null, this);
        }
    }

    @Override
    public void onBackPressed() {
        // With unsaved edits, back does not leave: it shows the progress dialog and starts the
        // save. The activity closes only from onLoadFinished.
        if (isChanged_) {
            showDialog();
            getSupportLoaderManager().initLoader(LOADER_SAVEDATA, null, this);
        } else {
            setResult(RESULT_CANCELED);
            super.onBackPressed();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putBoolean("isChanged", isChanged_);
        savedInstanceState.putString("featureTypeName", featureTypeName_);
    }

    public void onFinishSaveRegistration() {
        setResult(RESULT_OK);
        finish();
    }

    private void initialisePaging() {
        pageradapter_ = new PagerAdapter(this, getSupportFragmentManager());
        pager_.setAdapter(pageradapter_);
        setupViewPager(pager_);

        // The sign to edit is chosen by the featureId extra. getInt yields 0 when that key is
        // absent.
        int featureId = getIntent().getExtras().getInt("featureId");
        TrafficSign trafficSign = sima24Manager_.getTrafficSign(featureId);

        // Attribute object to tab
        Bundle bundle = new Bundle();
        bundle.putParcelable("feature", trafficSign);
        // The count taken before addTab is the position the new tab receives. For example, on an
        // empty adapter that is 0 here and 1 for the attachments tab.
        featureindex_ = pageradapter_.getCount();
        pageradapter_.addTab(TrafficSignAttributesFragment.class, bundle, featureTypeName_);

        // Attachment object to tab
        bundle = new Bundle();
        // The picture list becomes an array for the bundle. A sign without a list passes null.
        Picture[] pictures = trafficSign.pictures != null ? trafficSign.pictures.toArray(new Picture[trafficSign.pictures
                .size()]) : null;
        bundle.putParcelableArray("attachments", pictures);
        attachmentsindex_ = pageradapter_.getCount();
        pageradapter_.addTab(AttachmentsFragment.class, bundle, "Vedlegg");

        pageradapter_.notifyDataSetChanged();
    }

    @Override
    public Loader<AsyncResult<Boolean>> onCreateLoader(int arg0, Bundle arg1) {
        ServerLoader<Boolean> loader = new ServerLoader<Boolean>(this, new Worker<Boolean>() {

            @Override
            public Boolean doWork() {
                TrafficSign trafficSign = null;

                // The sign is read from the fragments at save time, so edits made on both tabs are
                // included. The attachments tab's list replaces the sign's pictures.
                if (featureindex_ != -1) {
                    trafficSign = (( TrafficSignAttributesFragment ) pageradapter_.instantiateItem(pager_,
                                                                                                     featureindex_)).getFeature();
                }
                if (attachmentsindex_ != -1) {
                    trafficSign.pictures =(( AttachmentsFragment ) pageradapter_.instantiateItem(pager_,
                                                                                                       attachmentsindex_)).getAttachments();
                }

                boolean success = sima24Manager_.saveTrafficSign(trafficSign);

                return success;
            }
        });

        // forceLoad starts the work as soon as the loader is created, without waiting for a
        // content change.
        loader.forceLoad();
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<AsyncResult<Boolean>> loader, AsyncResult<Boolean> asyncResult) {
        dismissDialog();

        SimaException exception = asyncResult.getException();
        if (exception != null) {
            ErrorReporter.makeErrorReport(exception);
            // On failure the activity stays open with isChanged_ still set, so a later back press
            // tries the save again.
            MessageDialog.newInstance("Sima24", String.format("%s", exception.getMessage())).show(getSupportFragmentManager());
        } else {
            onFinishSaveRegistration();
        }

        // Destroying the loader makes the next back press build a new one through onCreateLoader,
        // instead of getting this finished result delivered again.
        getSupportLoaderManager().destroyLoader(loader.getId());
    }

    @Override
    public void onLoaderReset(Loader<AsyncResult<Boolean>> loader) {
    }

    void showDialog() {
        // The tag must match the lookup in dismissDialog. The screen is kept on while the save
        // runs.
        ProgressDialogFragment.newInstance("Vennligst vent...", "Lagrer registrering...").show(getSupportFragmentManager(),
                                                                                                "progressdialog");
        findViewById(android.R.id.content).setKeepScreenOn(true);
    }

    void dismissDialog() {
        handler_.post(new Runnable() {
            @Override
            public void run() {
                // Make sure the progress dialog goes away (on the ui handler)
                FragmentTransaction txn = getSupportFragmentManager().beginTransaction();
                Fragment prev = getSupportFragmentManager().findFragmentByTag("progressdialog");
                if (prev != null) {
                    txn.remove(prev).commitAllowingStateLoss();
                }
                findViewById(android.R.id.content).setKeepScreenOn(false);
            }
        });
    }

    @Override
    public void onChangedData() {
        isChanged_ = true;
    }

    @Override
    public void onChangedAttachments(List<Picture> pictures) {
        onChangedData();
    }

    @Override
    public void onAddAttachment(Picture picture) {
        // Besides marking the data as changed, the new picture is handed to the attachments tab so
        // it shows up in the list.
        onChangedData();
        if (attachmentsindex_ != -1) {
            (( AttachmentsFragment ) pageradapter_.instantiateItem(pager_, attachmentsindex_)).addAttachment(picture);
        }
    }
}
