/*
 * Hosts the screen for creating or editing one work order, showing it across tabbed fragments in a
 * ViewPager and saving it through Sima24Manager. onCreate builds the work order from saved state,
 * from a stored feature id, or as a new record prefilled from an associated feature or GPS
 * position, then hands it to the tabs. Edits from the fragments arrive through the listener
 * callbacks and set isChanged_. Saving runs in a loader that merges the fragments' data, creates
 * or updates the record and deletes local picture files afterwards; onLoadFinished then finishes
 * the activity. onPause saves existing work orders directly.
 */
package no.syromex.workorder;

import android.content.DialogInterface;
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

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import no.syromex.AlertDialogFragment;
import no.syromex.AsyncResult;
import no.syromex.AttachmentsFragment;
import no.syromex.DateTimeDialog;
import no.syromex.DateTimeHelper;
import no.syromex.EnumValue;
import no.syromex.ErrorReporter;
import no.syromex.Feature2Struct;
import no.syromex.OnChangedDataListener;
import no.syromex.Picture;
import no.syromex.ProgressDialogFragment;
import no.syromex.ProjectManager;
import no.syromex.R;
import no.syromex.ServerLoader;
import no.syromex.Sima24Manager;
import no.syromex.SimaException;
import no.syromex.Utils.Utils;
import no.syromex.Worker;
import no.syromex.core.Feature;
import no.syromex.core.FeatureQuery;
import no.syromex.core.FeatureRequest;
import no.syromex.dialog.MessageDialog;
import no.syromex.gps.GpsActivity;
import no.syromex.gps.GpsPosition;
import no.syromex.roadref.RoadRef;
import no.syromex.widgets.PagerAdapter;

public class WorkorderActivity extends GpsActivity implements
		LoaderManager.LoaderCallbacks<AsyncResult<Integer>>, OnChangedDataListener,
		AlertDialogFragment.OnDialogClickListener, DateTimeDialog.OnDialogClickListener,
		NewWorkorderFragment.OnStartWorkorderListener {

	/**
	 * Attribute type whose enum values are searched in onCreate to find the initial status of a
	 * new work order.
	 */
	private static final int ATTRIBUTETYPE_WO_STATUS = 194;
	/**
	 * Enum value id that a new work order's status is set to when it is found among the
	 * ATTRIBUTETYPE_WO_STATUS values.
	 */
	private static final int ENUMVALUE_WO_STATUS_REGISTERED = 929;

	/**
	 * Dialog id used to recognise, in onDialogClick, the confirmation shown when a new work order
	 * lacks a project or work routine.
	 */
	private static final int DIALOG_WORKORDER_INCOMPLETE = Utils.getNextInt();

	/**
	 * True while the fragments hold edits that are not yet stored. onBackPressed saves instead of
	 * leaving when it is set, and onPause, the save loader and the dialogs clear or read it.
	 */
	private boolean isChanged_;
	/**
	 * True once any save has succeeded during this activity, so leaving reports RESULT_OK to the
	 * caller instead of RESULT_CANCELED.
	 */
	private boolean isChangedOnDisk_;

	private String username_;

	private Sima24Manager sima24Manager_;
	private ProjectManager projectManager_;

	/**
	 * Tab positions recorded by initialisePaging; -1 means that tab does not exist. A new work
	 * order has only the new-order and attachments tabs, an existing one the details, order and
	 * attachments tabs.
	 */
	private int workorderDetailsIndex_ = -1;
	private int workorderFragmentIndex_ = -1;
	private int attachmentsFragmentIndex_ = -1;
	private int newWorkorderIndex_ = -1;

	/**
	 * Loader id shared by saveWorkorder, onCreate and onLoadFinished so a running save can be
	 * found again after the activity is recreated.
	 */
	private final int LOADER_SAVEDATA = 1;

	private PagerAdapter pageradapter_;
	private ViewPager pager_;
	
	/**
	 * Used by dismissDialog to post the dialog removal to the main thread's message queue.
	 */
	private final Handler handler_ = new Handler();
	
	/**
	 * Set by OnStartWorkorder so that onFinishSaveRegistration reopens this activity on the newly
	 * saved work order after finishing.
	 */
	private boolean startNewWorkorder_;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		super.setContentView(R.layout.viewpager_layout);

		pager_ = (ViewPager) super.findViewById(R.id.viewpager);

		projectManager_ = new ProjectManager(this);
		sima24Manager_ = new Sima24Manager();

		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		username_ = preferences.getString("username", "");
		// Zero for either id means none was passed in the intent.
		int featureid = 0;
		int associatedFeatureId = 0;
		GpsPosition gpsPosition = null;
		RoadRef roadRef = null;
		
		
		Bundle bundleExtras = getIntent().getExtras();
		if (bundleExtras != null) {

			featureid = bundleExtras.getInt("featureid", 0);
			associatedFeatureId = bundleExtras.getInt("associated_featureid", 0);

			if (bundleExtras.containsKey("gpsposition"))
				gpsPosition = bundleExtras.getParcelable("gpsposition");

			if (bundleExtras.containsKey("roadref"))
				roadRef = bundleExtras.getParcelable("roadref");

		}
		Workorder workorder = null;

		// A restored instance reuses the flags and the merged work order stored by
		// onSaveInstanceState, and does not build a new record.
		if (savedInstanceState != null) {
			isChanged_ = savedInstanceState.getBoolean("isChanged");
			isChangedOnDisk_ = savedInstanceState.getBoolean("isChangedOnDisk");
			startNewWorkorder_ =  savedInstanceState.getBoolean("startNewWorkorder");
			if (savedInstanceState.containsKey("workorder"))
				workorder = savedInstanceState.getParcelable("workorder");
		} else if (featureid == 0) {

			// Creation path: a new work order gets the current date and time as its earliest
			// start, creation and status dates.
			long currentdate = DateTimeHelper.getDateTime(Calendar
					.getInstance());

			workorder = new Workorder();

			workorder.features = new ArrayList<Feature2Struct>();

			// Dersom arbeidsordren er registrert fra en annen funksjon ...
			if (associatedFeatureId != 0) {
				
				Feature2Struct feature = sima24Manager_.getFeature2(associatedFeatureId);
				
				if (feature != null) {

					workorder.features.add(feature);

					// Each copy setting defaults to "1", so description, position and customer are
					// copied unless the project configuration sets another value.
					String copyDescription = projectManager_.getConfigurationValue("workorder","copyDescription", "1");
					if (copyDescription.compareTo("1") == 0)
						workorder.description = feature.description;

					String copyPosition = projectManager_.getConfigurationValue("workorder", "copyPosition", "1");
					if (copyPosition.compareTo("1") == 0) {
						workorder.startPosition = feature.startPosition;
						workorder.startRoadRef = feature.startRoadRef;
						workorder.endPosition = feature.endPosition;
						workorder.endRoadRef = feature.endRoadRef;
					}

					String copyCustomer = projectManager_.getConfigurationValue("workorder", "copyCustomer", "1");
					if (copyCustomer.compareTo("1") == 0) {
						
						if (feature.attributes != null) {
							
							// Only the first attribute with listid 14 whose lookup gives exactly
							// one feature becomes the customer; zero or several matches leave it
							// unset and the loop goes on to later attributes.
							int length = feature.attributes.size();
							for (int i = 0; i < length; i++) {
								if (feature.attributes.get(i).listid == 14) {
									
									// The query asks for that feature as valid on today's date,
									// using the same date for start and end.
									long currentDate = DateTimeHelper.getDate(Calendar.getInstance());
									
									FeatureQuery query = new FeatureQuery();
									FeatureRequest request = new FeatureRequest();
									request.typeId = feature.attributes.get(i).listid;
									request.id = feature.attributes.get(i).value_int;
									query.startDate = currentDate;
									query.endDate = currentDate;
									query.featurerequests = new ArrayList<FeatureRequest>();
									query.featurerequests.add(request);
									Feature[] features = sima24Manager_.getFeatures(query);
									
									if (features != null && features.length == 1) {
										workorder.customer = new Customer();
										workorder.customer.id = features[0].id;
										workorder.customer.startdate = features[0].startdate;
										workorder.customer.enddate = features[0].enddate;
										workorder.customer.name = features[0].description;
										workorder.customer.description = features[0].description;
										break;
									}
								}
							}
						}
					}
				}
			} else {
				// Without an associated feature, the position and road reference passed in the
				// intent are used as the start, and either may be null.
				workorder.startPosition = gpsPosition;
				workorder.startRoadRef = roadRef;
			}

			workorder.pictures = new ArrayList<Picture>();
			workorder.earliestStartDate = currentdate;
			workorder.createdDate = currentdate;
			workorder.createdBy = username_;
			workorder.statusDate = currentdate;

			// If no enum value has the registered id, status stays null.
			EnumValue[] enumvalues = sima24Manager_.getEnumValues(19, ATTRIBUTETYPE_WO_STATUS);
			EnumValue enumValue = null;
			int length = enumvalues.length;
			for (int i = 0; i < length; i++) {
				if (enumvalues[i].id == ENUMVALUE_WO_STATUS_REGISTERED) {
					enumValue = enumvalues[i];
					break;
				}
			}
			workorder.status = enumValue;

			workorder.assignedTo = projectManager_.getUserId();
		}

		// A given feature id always reloads the work order from the manager, replacing any work
		// order restored from saved state.
		if (featureid != 0)
			workorder = sima24Manager_.getWorkorder(featureid);

		setTitle(getResources().getString(
				featureid == 0 ? R.string.create_workorder
						: R.string.workorder));

		// initialisePaging does nothing for a null work order, so the pager then stays empty.
		initialisePaging(workorder);

		LoaderManager loaderManager = getSupportLoaderManager();
		// A loader with this id exists only if a save was running when the activity was recreated;
		// initLoader then reconnects it to this instance so onLoadFinished still runs.
		Loader<AsyncResult<Integer>> loader = loaderManager
				.getLoader(LOADER_SAVEDATA);
		if (loader != null)
			loaderManager.initLoader(LOADER_SAVEDATA, null, this);
	}

	@Override
	public void onBackPressed() {
		// With unsaved edits, back starts a save rather than leaving; the activity then closes
		// from onLoadFinished or from the discard dialog.
		if (isChanged_) {
			saveWorkorder();
		} else {
			setResult(isChangedOnDisk_ ? RESULT_OK : RESULT_CANCELED);
			super.onBackPressed();
		}
	}
	
	@Override
	protected void onPause() {
		
		// Only existing work orders are saved here, synchronously. A new one is created only
		// through saveWorkorder, because it needs a project and a work routine first.
		if (isChanged_ && newWorkorderIndex_ == -1) {
		
			Workorder workorder = getWorkorderFromFragments();
			
			if (workorder != null) {
			
				boolean result = sima24Manager_.saveWorkorder(workorder);

				// A signature picture with id 0 exists only as a local file; after a successful
				// save the file is deleted and the id set to the work order's id, so later saves
				// do not delete it again.
				if (result && workorder.signature != null && workorder.signature.picture != null && workorder.signature.picture.id == 0) {
					File file = new File(workorder.signature.picture.filename);
					file.delete();
					workorder.signature.picture.id = workorder.id;
				}
				
				if (result) {
					isChanged_ = false;
					isChangedOnDisk_ = true;
				}
			}
		}
		
		super.onPause();
	}

	/**
	 * Does nothing when there are no unsaved edits. For a new work order it first checks project,
	 * then work routine, and shows a discard confirmation instead of saving if either is missing.
	 */
	public void saveWorkorder() {

		if (isChanged_) {

			// Dersom brukeren ikke har valgt rutine eller prosjekt
			if (newWorkorderIndex_ != -1) {

				NewWorkorderFragment fragment = (NewWorkorderFragment) pageradapter_
						.instantiateItem(pager_, newWorkorderIndex_);

				if (fragment.getFeature().project == null) {
					AlertDialogFragment
							.newInstance(
									DIALOG_WORKORDER_INCOMPLETE,
									"Ufullstendig arbeidsordre",
									"Arbeidsordren vil ikke bli opprettet uten at det er valgt et prosjekt.\n\nEr du sikker p\u00e5 at du vil forkaste arbeidsordren?",
									getResources().getString(R.string.yes),
									getResources().getString(R.string.no))
							.show(getSupportFragmentManager(), 0);
					return;
				}

				if (fragment.getWorkroutine() == null) {
					AlertDialogFragment
							.newInstance(
									DIALOG_WORKORDER_INCOMPLETE,
									"Ufullstendig arbeidsordre",
									"Arbeidsordren vil ikke bli opprettet uten at det er valgt en arbeidsrutine.\n\nEr du sikker p\u00e5 at du vil forkaste arbeidsordren?",
									getResources().getString(R.string.yes),
									getResources().getString(R.string.no))
							.show(getSupportFragmentManager(), 0);
					return;
				}
			}

			// The progress dialog shown here is removed by dismissDialog when onLoadFinished runs.
			showDialog();

			// onLoadFinished destroys the loader after each save, so this initLoader creates a
			// fresh loader and runs the save again rather than reusing the previous result.
			getSupportLoaderManager().initLoader(LOADER_SAVEDATA, null, this);
		}
	}

	@Override
	public void onDialogClick(int dialogId, int which, Bundle bundle) {
		if (dialogId == DIALOG_WORKORDER_INCOMPLETE) {
			// Choosing yes calls the base onBackPressed directly, skipping this class's override
			// and so leaving without saving.
			if (which == DialogInterface.BUTTON_POSITIVE)
				super.onBackPressed();
		}

	}

	@Override
	public void onSetDateTime(int dialogId, long position) {
		// Date and time picks are forwarded only to the new work order tab; for an existing work
		// order they are ignored.
		if (newWorkorderIndex_ != -1) {
			NewWorkorderFragment fragment = (NewWorkorderFragment) pageradapter_
					.instantiateItem(pager_, newWorkorderIndex_);
			fragment.setDateTime(dialogId, position);
		}

	}

	/**
	 * Takes the work order object from the new-order or order tab and replaces its features and
	 * pictures with the details and attachments tabs' lists when those are non-null. Returns null
	 * when neither order tab exists.
	 */
	private Workorder getWorkorderFromFragments() {
		// Hent ut arbeidsordren fra fragmentene

		Workorder workorder = null;

		if (newWorkorderIndex_ != -1) {
			workorder = ((NewWorkorderFragment) pageradapter_.instantiateItem(
					pager_, newWorkorderIndex_)).getFeature();

		} else if (workorderFragmentIndex_ != -1) {
			workorder = ((WorkorderFragment) pageradapter_.instantiateItem(
					pager_, workorderFragmentIndex_)).getFeature();
		}

		if (workorder != null) {

			if (workorderDetailsIndex_ != -1) {
				WorkorderDetails fragmentDetails = (WorkorderDetails) pageradapter_
						.instantiateItem(pager_, workorderDetailsIndex_);
				if (fragmentDetails != null
						&& fragmentDetails.getFeatures() != null)
					workorder.features = fragmentDetails.getFeatures();
			}

			if (attachmentsFragmentIndex_ != -1) {
				AttachmentsFragment fragment = (AttachmentsFragment) pageradapter_
						.instantiateItem(pager_, attachmentsFragmentIndex_);
				if (fragment != null && fragment.getAttachments() != null)
					workorder.pictures = fragment.getAttachments();
			}

		}

		return workorder;
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		
		savedInstanceState.putBoolean("isChanged", isChanged_);
		savedInstanceState.putBoolean("isChangedOnDisk", isChangedOnDisk_);

		// The merged work order is stored so that onCreate can rebuild the tabs with the unsaved
		// edits after recreation.
		Workorder workorder = getWorkorderFromFragments();
		if (workorder != null)
			savedInstanceState.putParcelable("workorder", workorder);

		savedInstanceState.putBoolean("startNewWorkorder", startNewWorkorder_);
	}

	private void initialisePaging(Workorder workorder) {

		if (workorder == null)
			return;

		pageradapter_ = new PagerAdapter(this, getSupportFragmentManager());
		pager_.setAdapter(pageradapter_);
		setupViewPager(pager_);

		// Keeps up to two pages on each side of the current one alive, so with at most three tabs
		// every fragment stays created and its data can be read when saving.
		pager_.setOffscreenPageLimit(2);

		Bundle fragmentBundle = new Bundle();

		fragmentBundle.putParcelable("feature", workorder);

		if (workorder.id == 0) {
			// Each index is read from getCount before its addTab, so it equals the new tab's
			// position: for example 0 for details, 1 for order and 2 for attachments on an
			// existing work order.
			newWorkorderIndex_ = pageradapter_.getCount();
			pageradapter_.addTab(NewWorkorderFragment.class, fragmentBundle,
					"Arbeidsordre");
		} else {
			workorderDetailsIndex_ = pageradapter_.getCount();
			pageradapter_.addTab(WorkorderDetails.class, fragmentBundle,
					"Detaljer");
			workorderFragmentIndex_ = pageradapter_.getCount();
			pageradapter_.addTab(WorkorderFragment.class, fragmentBundle,
					"Arbeidsordre");
		}

		// Create Bundle to pass Picture array list to fragment
		Bundle attachmentsBundle = new Bundle();
		// The attachments tab gets the pictures as an array, or null when the work order has no
		// picture list.
		attachmentsBundle
				.putParcelableArray(
						"attachments",
						workorder.pictures != null ? workorder.pictures
								.toArray(new Picture[workorder.pictures.size()])
								: null);

		attachmentsFragmentIndex_ = pageradapter_.getCount();
		pageradapter_.addTab(AttachmentsFragment.class, attachmentsBundle,
				"Vedlegg");

		pageradapter_.notifyDataSetChanged();

		// Set current tab
		pager_.setCurrentItem(workorderFragmentIndex_);
	}

	/**
	 * Called after a save returns a non-zero id. When the save was started from OnStartWorkorder,
	 * a new instance of this activity is opened on that id, so the created order is shown as an
	 * existing one.
	 */
	public void onFinishSaveRegistration(int featureid) {
		
		if (startNewWorkorder_) {

			Intent workorderintent = new Intent(this, WorkorderActivity.class);
			workorderintent.putExtra("featureid", featureid);
			startActivity(workorderintent);
			
		}

		setResult(RESULT_OK);

		finish();

	}

	@Override
	public Loader<AsyncResult<Integer>> onCreateLoader(int id, Bundle args) {

		// The worker returns the saved work order's id, or 0 when nothing was saved; a thrown
		// SimaException reaches onLoadFinished through the AsyncResult.
		ServerLoader<Integer> loader = new ServerLoader<Integer>(this,
				new Worker<Integer>() {
					@Override
					public Integer doWork() throws SimaException {

						Workorder workorder = getWorkorderFromFragments();

						if (workorder != null) {

							workorder.changedBy = username_;
							workorder.changedDate = DateTimeHelper
									.getDateTime(Calendar.getInstance());

							boolean result = false;
							
							// An id of 0 marks a work order not yet created on the server. Project
							// and routine are checked again here because the fragments may have
							// changed since saveWorkorder's check.
							if (workorder.id == 0) {

								if (newWorkorderIndex_ != -1) {

									Workroutine workroutine = ((NewWorkorderFragment) pageradapter_
											.instantiateItem(pager_,
													newWorkorderIndex_))
											.getWorkroutine();

									if (workorder.project == null)
										throw new SimaException(
												"Du m\u00e5 velge et prosjekt for \u00e5 kunne opprette en arbeidsordre");
									else if (workroutine == null)
										throw new SimaException(
												"Du m\u00e5 velge en arbeidsrutine for \u00e5 kunne opprette en arbeidsordre");

									workorder.id = sima24Manager_
											.createWorkorder(workorder,
													workroutine.id);
									
								}
								
								// A new work order counts as saved only if createWorkorder
								// returned a non-zero id; without a new-order tab the id stays 0
								// and the save fails.
								result = workorder.id != 0;
							} else {
								result = sima24Manager_
										.saveWorkorder(workorder);
							}

							if (result) {

								// Slett alle ikke-eksporterte bilder for ordren
								if (workorder.pictures != null) {
									// Pictures with id 0 are local files; once the save succeeds
									// those files are deleted.
									int size = workorder.pictures.size();
									for (int i = 0; i < size; i++) {
										
										// Picture is not imported from server - delete it
										if (workorder.pictures.get(i).id == 0) {
											File file = new File(
													workorder.pictures.get(i).filename);
											file.delete();
										}
										
									}
								}

								if (workorder.signature != null && workorder.signature.picture != null && workorder.signature.picture.id == 0) {
									File file = new File(workorder.signature.picture.filename);
									file.delete();
									workorder.signature.picture.id = workorder.id;
								}
								
							}

							return result ? workorder.id : 0;

						}

						return 0;

					}
				});
		// forceLoad starts the work at once instead of waiting for a content change.
		loader.forceLoad();

		return loader;
	}

	@Override
	public void onLoadFinished(Loader<AsyncResult<Integer>> loader,
			AsyncResult<Integer> asyncresult) {

		dismissDialog();

		// On an exception the message is shown and the activity stays open with its edits; a zero
		// result without an exception also leaves it open and unchanged.
		SimaException exception = asyncresult.getException();
		if (exception != null) {
			ErrorReporter.makeErrorReport(exception);
			MessageDialog
					.newInstance("Sima24",
							String.format("%s", exception.getMessage()))
					.show(getSupportFragmentManager());
		} else {
			int result = asyncresult.getData();
			if (result != 0) {
				isChanged_ = false;
				isChangedOnDisk_ = true;
				onFinishSaveRegistration(result);
			}
		}

		// Destroying the loader lets the next saveWorkorder start a new save, and keeps the
		// finished result from being delivered again after recreation.
		getSupportLoaderManager().destroyLoader(loader.getId());
	}

	@Override
	public void onLoaderReset(Loader<AsyncResult<Integer>> loader) {
	}

	void showDialog() {

		// The "progressdialog" tag is what dismissDialog looks up to remove this dialog.
		ProgressDialogFragment.newInstance("Vennligst vent...",
				"Lagrer arbeidsordre...").show(getSupportFragmentManager(),
				"progressdialog");

		// Ascertain that the screen is kept on
		View content = findViewById(android.R.id.content);
		// The screen is kept on only while the save runs; dismissDialog clears the flag.
		content.setKeepScreenOn(true);

	}

	void dismissDialog() {

		// The removal is posted and committed allowing state loss, so it still runs when the
		// loader finishes after the activity state was saved.
		handler_.post(new Runnable() {
			@Override
			public void run() {
				FragmentTransaction ft = getSupportFragmentManager()
						.beginTransaction();
				Fragment prev = getSupportFragmentManager().findFragmentByTag(
						"progressdialog");
				if (prev != null)
					ft.remove(prev).commitAllowingStateLoss();

				View content = findViewById(android.R.id.content);
				content.setKeepScreenOn(false);
			}
		});

	}

	@Override
	public void onChangedData() {
		// Any edit marks the work order dirty, and the details list is refreshed to show the
		// change.
		isChanged_ = true;

		if (workorderDetailsIndex_ != -1) {
			WorkorderDetails fragment = (WorkorderDetails) pageradapter_
					.instantiateItem(pager_, workorderDetailsIndex_);
			if (fragment != null)
				fragment.refreshList();
		}

	}

	@Override
	public void onChangedAttachments(List<Picture> attachments) {
		// The new list replaces the pictures of the work order object held by the main order tab,
		// the same object getWorkorderFromFragments returns.
		Workorder workorder = null;

		if (newWorkorderIndex_ != -1) {
			workorder = ((NewWorkorderFragment) pageradapter_.instantiateItem(
					pager_, newWorkorderIndex_)).getFeature();

		} else if (workorderFragmentIndex_ != -1) {
			workorder = ((WorkorderFragment) pageradapter_.instantiateItem(
					pager_, workorderFragmentIndex_)).getFeature();
		}
		if (workorder != null)
			workorder.pictures = attachments;
	}

	@Override
	public void onAddAttachment(Picture picture) {
		try {
			// Adding an attachment counts as an edit, so the work order will be saved.
			onChangedData();

			if (attachmentsFragmentIndex_ != -1) {
				AttachmentsFragment fragment = (AttachmentsFragment) pageradapter_
						.instantiateItem(pager_, attachmentsFragmentIndex_);
				// If the attachments tab cannot be obtained, the picture goes straight into the
				// work order's own picture list instead.
				if (fragment != null) {
					fragment.addAttachment(picture);
				} else {
					Workorder workorder = null;
					if (newWorkorderIndex_ != -1) {
						workorder = ((NewWorkorderFragment) pageradapter_
								.instantiateItem(pager_, newWorkorderIndex_))
								.getFeature();

					} else if (workorderFragmentIndex_ != -1) {
						workorder = ((WorkorderFragment) pageradapter_
								.instantiateItem(pager_, workorderFragmentIndex_))
								.getFeature();
					}

					if (workorder != null)
						workorder.pictures.add(picture);
				}
			}

		} catch (Throwable e) {
			e.printStackTrace();
			ErrorReporter.makeErrorReport(e);
			MessageDialog
					.newInstance("Feil",
							"Det oppstod en feil ved behandling av bilde.")
					.show(getSupportFragmentManager());
		}

	}

	@Override
	public void OnStartWorkorder() {
		// The flag must be set before saving, because onFinishSaveRegistration reads it when the
		// save completes. If nothing has changed, saveWorkorder does nothing and no new activity
		// is opened.
		startNewWorkorder_ = true;
		saveWorkorder();
	}

}
