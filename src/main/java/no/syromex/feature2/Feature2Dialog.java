/*
 * Edits one stored feature record in tabs: a registration tab always, and an attachments tab when
 * the record's type configuration allows it. The record is loaded from the intent's featureId, and
 * edit callbacks set isChanged_. onPause saves quietly. A back press with any change saves through
 * a loader, which may also close the linked workorder and ask for a new version. isChanged_,
 * isChangedOnDisk_, the type name and previousStatus_ survive recreation through the saved-state
 * bundle, and a successful loader save finishes with RESULT_OK.
 */
package no.syromex.feature2;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.util.Calendar;
import java.util.List;

import no.syromex.AlertDialogFragment;
import no.syromex.AsyncResult;
import no.syromex.AttachmentsFragment;
import no.syromex.AttributeTypeConfiguration;
import no.syromex.DateTimeHelper;
import no.syromex.EnumValue;
import no.syromex.ErrorReporter;
import no.syromex.Feature2Struct;
import no.syromex.OnChangedDataListener;
import no.syromex.Picture;
import no.syromex.ProgressDialogFragment;
import no.syromex.R;
import no.syromex.RegistrationDialog;
import no.syromex.RegistrationManager;
import no.syromex.Registrationtype;
import no.syromex.ServerLoader;
import no.syromex.Sima24Manager;
import no.syromex.SimaException;
import no.syromex.Utils.DeviationHelper;
import no.syromex.Worker;
import no.syromex.dialog.MessageDialog;
import no.syromex.gps.GpsActivity;
import no.syromex.registration.DeviationConfig;
import no.syromex.widgets.PagerAdapter;
import no.syromex.workorder.Workorder;

public class Feature2Dialog extends GpsActivity  implements LoaderManager.LoaderCallbacks<AsyncResult<Boolean>>, OnChangedDataListener, AlertDialogFragment.OnDialogClickListener {
	private PagerAdapter pageradapter_;
	private ViewPager pager_;
	/**
	 * Set by the edit callbacks when the tabs hold changes not yet written to storage.
	 */
	private boolean isChanged_;
	/**
	 * Set once any save has succeeded, so a back press still goes through the loader and the
	 * finished activity reports RESULT_OK.
	 */
	private boolean isChangedOnDisk_;
	private String featureTypeName_;
	
	/**
	 * Tab positions in the pager; -1 means that tab was not added, and getFeature and
	 * onAddAttachment check for it.
	 */
	private int featureindex_ = -1;
	private int attachmentsindex_ = -1;
	private Workorder workorder_;
	private DeviationConfig deviationConfig_;
	
	/**
	 * Deviation status at load time; doWork compares the edited status with it to decide on a new
	 * version.
	 */
	private int previousStatus_;
	private Sima24Manager sima24Manager_;
	/**
	 * Built with the activity, so runnables that dismissDialog posts run on that thread.
	 */
	private final Handler handler_ = new Handler();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		super.setContentView(R.layout.viewpager_layout);
		pager_ = (ViewPager)super.findViewById(R.id.viewpager);
		sima24Manager_ = new Sima24Manager();
		
		// Restored before the intent is read, so a type name from saved state wins over the
		// extras.
		if (savedInstanceState != null) {
			isChanged_ = savedInstanceState.getBoolean("isChanged");
			isChangedOnDisk_= savedInstanceState.getBoolean("isChangedOnDisk");
			featureTypeName_ = savedInstanceState.getString("featureTypeName");
			previousStatus_ = savedInstanceState.getInt("previousStatus");
		}

		Intent intent = getIntent();
		if (intent != null) {
			if (featureTypeName_ == null || featureTypeName_.isEmpty()) {
				featureTypeName_ = intent.getStringExtra("featureTypeName");
				// Without a name in the extras, it is looked up from three ids that default to 0
				// when missing.
				if (featureTypeName_ == null || featureTypeName_.length() == 0) {
					int featureTypeId = intent.getIntExtra("featureTypeId", 0);
					int registrationTypeId = intent.getIntExtra("registrationTypeId", 0);
					int registrationTypeValue = intent.getIntExtra("registrationTypeValue", 0);
					
					RegistrationManager ftm = new RegistrationManager();
					featureTypeName_ = ftm.getRegistrationTypeName(featureTypeId, registrationTypeId, registrationTypeValue);
				}
			}
			workorder_ = intent.getParcelableExtra("workorder");
		}
		
		// Runs after the restore because initialisePaging reads isChangedOnDisk_.
		initialisePaging();
		
		// A single tab hides the tab strip and puts the type name in the title instead.
		if (pageradapter_.getCount() == 1) {
			super.findViewById(R.id.tabs).setVisibility(View.GONE);
			this.setTitle(String.format("%s %s", this.getResources().getString(R.string.edit), featureTypeName_));
		} else {
			super.findViewById(R.id.tabs).setVisibility(View.VISIBLE);
			this.setTitle(this.getResources().getString(R.string.edit));
		}
		
		// Reattaches only to a save loader that already exists, for example after rotation, so its
		// result still reaches onLoadFinished without a new save starting.
		LoaderManager lm = this.getSupportLoaderManager();
		Loader<AsyncResult<Boolean>> loader = lm.getLoader(LOADER_SAVEDATA);
		if (loader != null) {
			lm.initLoader(LOADER_SAVEDATA, null, this);
		}
	}
	
	@Override
	public void onBackPressed() {
		if (isChanged_ || isChangedOnDisk_) {
			// The progress dialog is shown before initLoader, which starts the save through
			// onCreateLoader.
			showDialog();
			this.getSupportLoaderManager().initLoader(LOADER_SAVEDATA, null, this);
		} else {
			// Reached only when nothing was changed or saved by an earlier onPause.
			this.setResult(isChangedOnDisk_ ? Activity.RESULT_OK : Activity.RESULT_CANCELED);
			super.onBackPressed();
		}		
	}
	
	@Override 
	protected void onPause() {
		// After a successful save, isChangedOnDisk_ still makes a later back press save through
		// the loader.
		if (isChanged_) {
			Feature2Struct feature2 = getFeature();
			if (feature2 != null && sima24Manager_.saveFeature2(feature2)) {
				isChanged_ = false;
				isChangedOnDisk_ = true;
			}
		}
		
		super.onPause();
	}
	
	/**
	 * Builds the feature from the registration tab, then replaces its pictures with the
	 * attachments tab's list; returns null when there is no registration tab.
	 */
	protected Feature2Struct getFeature() {
		Feature2Struct feature2 = null;
		if (featureindex_ != -1) {
			RegistrationDialog rd = (RegistrationDialog)pageradapter_.instantiateItem(pager_, featureindex_);
			feature2 = rd.getFeature();
		}		
		if (attachmentsindex_ != -1 && feature2 != null) {
			AttachmentsFragment af = (AttachmentsFragment)pageradapter_.instantiateItem(pager_, attachmentsindex_);
			feature2.pictures = af.getAttachments();
		}
		
		return feature2;
	}
	
	@Override 
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		
		savedInstanceState.putBoolean("isChanged", isChanged_);
		savedInstanceState.putBoolean("isChangedOnDisk", isChangedOnDisk_);
		savedInstanceState.putString("featureTypeName", featureTypeName_);
		savedInstanceState.putParcelable("deviationConfig", deviationConfig_);
		savedInstanceState.putInt("previousStatus", previousStatus_);		
	}
	
	/**
	 * Called after a successful loader save.
	 */
	public void onFinishSaveRegistration() {
		setResult(Activity.RESULT_OK);
		finish();
	}
	
	private void initialisePaging() {
		pageradapter_ = new PagerAdapter(this, getSupportFragmentManager());
		pager_.setAdapter(pageradapter_);
		setupViewPager(pager_);
		
		Bundle b = getIntent().getExtras();
		// Bundle.getInt gives 0 when featureId is missing.
		int featureid = b.getInt("featureId");

		Feature2Struct feature2 = sima24Manager_.getFeature2(featureid);
		
		// A null config means the type has no deviation handling, which turns off status tracking
		// and workorder closing.
		deviationConfig_ = new DeviationHelper(this).getDeviationConfig(feature2.registrationTypeValue);
		
		RegistrationManager tm = new RegistrationManager();
		AttributeTypeConfiguration configs[] = tm.getFeatureTypeConfiguration(new Registrationtype(2, 51, feature2.registrationTypeValue, null));
		// Attribute type 30 enables the attachments tab
		boolean hasAttachments = false;
		for (AttributeTypeConfiguration c : configs) {
			if (c.attributeTypeId == 30) {
				hasAttachments = true;
				break;
			}
		}
		
		// Skipped once edits were saved to disk, so a previousStatus_ restored from saved state
		// is kept.
		if (deviationConfig_ != null && !isChangedOnDisk_) {
			for (RegistrationAttribute a : feature2.attributes) {
				if (a.attributeTypeId == deviationConfig_.status_field) {
					previousStatus_ = a.value_int;
					break;
				}
			}
		}
		
		Bundle bundle = new Bundle();
		bundle.putParcelable("feature", feature2);

		// The count is read before addTab, so it is the new tab's position: with an empty adapter
		// featureindex_ becomes 0 and attachmentsindex_ becomes 1.
		featureindex_ = pageradapter_.getCount();
		pageradapter_.addTab(RegistrationDialog.class, bundle, featureTypeName_);
		
		if (hasAttachments) {
			Bundle bun = new Bundle();
			// A feature without pictures passes a null array.
			bun.putParcelableArray("attachments", feature2.pictures != null ? feature2.pictures.toArray(new Picture[feature2.pictures.size()]) : null);
			
			attachmentsindex_ = pageradapter_.getCount();
			pageradapter_.addTab(AttachmentsFragment.class, bun, "Vedlegg");
		}
		pageradapter_.notifyDataSetChanged();
	}
	
	/**
	 * Loader id shared by onCreate, onBackPressed and onLoadFinished.
	 */
	private final int LOADER_SAVEDATA = 1;
	
    @Override 
    public Loader<AsyncResult<Boolean>> onCreateLoader(int id, Bundle args) {
    		// The worker saves the assembled feature. For deviations, when the developer
    		// preference is on or a workorder was passed in, it finds the status attribute. A new
    		// version is asked for only when the preference is on and the status changed:
    		// previousStatus_ 3 and edited value 5 give true, while equal values give false. If no
    		// status attribute matches, it falls through to a plain save.
    		ServerLoader<Boolean> serverLoader = new ServerLoader<Boolean>(this, new Worker<Boolean>() {
        		@Override
        		public Boolean doWork() {
        			Feature2Struct feature2 = getFeature();
        			if (feature2 != null) {
        				if (deviationConfig_ != null) {
        					SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(Feature2Dialog.this);
        					boolean forceNewVersionIfRejected = settings.getBoolean("developer_deviation_versions", false);				
        					if (forceNewVersionIfRejected || workorder_ != null) {					
        						for (RegistrationAttribute a : feature2.attributes) {
        							if (a.attributeTypeId == deviationConfig_.status_field) {
        								boolean isNewVersion = forceNewVersionIfRejected && a.value_int != previousStatus_;
        								if (workorder_ != null) {
        									// A closing deviation status also closes the workorder
        									for (Integer s : deviationConfig_.close_status) {
        										// Any status in close_status also updates the
        										// workorder before the feature is saved.
        										if (a.value_int == s) {
        											EnumValue values[] = sima24Manager_.getEnumValues(19, 194);
        											EnumValue value = null;
        											// If no entry has id 937, value stays null and that
        											// is what the workorder status is set to.
        											for (int i = 0; i < values.length; i++) {
        												if (values[i].id == 937) {
        													value = values[i];
        													break;
        												}								
        											}
        											workorder_.status = value;
        											// One timestamp is used, so the status, start and
        											// end dates are all set to the same moment.
        											long value_datetime = DateTimeHelper.getDateTime(Calendar.getInstance());
        											workorder_.statusDate = value_datetime;
        											workorder_.actualStartDate = value_datetime;
        											workorder_.actualEndDate = value_datetime;
        											sima24Manager_.saveWorkorder(workorder_);
        										}
        									}
        								}				
        								// Returns at the first matching status attribute.
        								return sima24Manager_.saveFeature2(feature2, isNewVersion);
        							}
        						}
        					}
        				}
         				return sima24Manager_.saveFeature2(feature2, false);
        			}
        			// With no feature, nothing is saved and onLoadFinished leaves the activity
        			// open.
        			return false;
        		}
    		});
    		serverLoader.forceLoad();
    		return serverLoader;
    } 

    @Override 
    public void onLoadFinished(Loader<AsyncResult<Boolean>> loader, AsyncResult<Boolean> result) {
    	// Dismissed first, so the dialog closes on error, on success and on a false result.
    	dismissDialog();
		
		SimaException serverException = result.getException();
		if (serverException != null) {
        	ErrorReporter.makeErrorReport(serverException);
			MessageDialog.newInstance("Sima24", String.format("%s", serverException.getMessage())).show(getSupportFragmentManager());
		} else if (result.getData()) {
			isChanged_ = false;
			isChangedOnDisk_ = true;
			onFinishSaveRegistration();
		}
		// Destroying the loader makes the next back press build a new loader and run doWork again,
		// instead of getting this result back.
		getSupportLoaderManager().destroyLoader(loader.getId());
    } 

    @Override 
    public void onLoaderReset(Loader<AsyncResult<Boolean>> data) {
    }

	void showDialog() {
    	ProgressDialogFragment.newInstance("Vennligst vent...", "Lagrer registrering...").show(getSupportFragmentManager(), "progressdialog");
        // Keeps the screen on while the save runs; dismissDialog turns this off.
        findViewById(android.R.id.content).setKeepScreenOn(true);
	}

	void dismissDialog() {
		// Posted rather than run directly because onLoadFinished may not commit fragment
		// transactions, and commitAllowingStateLoss still works after state was saved.
		handler_.post(new Runnable() {

			@Override
			public void run() {
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				Fragment prev = getSupportFragmentManager().findFragmentByTag("progressdialog");
				if (prev != null) {
					ft.remove(prev).commitAllowingStateLoss();
				}
		        findViewById(android.R.id.content).setKeepScreenOn(false);
			}
			
		});
	}
	
    @Override
    public void onChangedData() {
    	isChanged_ = true;
    }
    
    /**
     * Any change to the attachment list only marks the dialog as changed.
     */
    @Override
    public void onChangedAttachments(List<Picture> attachments) {
    	onChangedData();
    }
    
    @Override
    public void onAddAttachment(Picture attachment) {
    	this.onChangedData();
    	// The picture is passed on only when an attachments tab exists; the change flag is set
    	// either way.
    	if (attachmentsindex_ != -1) {
    		AttachmentsFragment af = (AttachmentsFragment)pageradapter_.instantiateItem(pager_, attachmentsindex_);
    		af.addAttachment(attachment);
    	}
    }

	@Override
	public void onDialogClick(int which, int button, Bundle args) {
	}	

}
