/*
 * Shows one feature's data as swipeable tabs, reading the feature by type id and feature id from
 * the launching intent and building the tabs once in onCreate. Traffic signs get a quick-edit tab
 * first, then every feature gets an attribute tab, then an attachments tab when the feature type
 * allows attachments. Child fragments report saved edits through onChangedData, which rereads the
 * feature, refreshes the attachments tab and sets the changed flag. That flag survives recreation
 * through the saved state and becomes the result code when the user goes back.
 */
package no.syromex;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.util.List;

import no.syromex.core.Feature;
import no.syromex.gps.GpsActivity;
import no.syromex.mmm.QuickEditFragment;
import no.syromex.mmm.TrafficSign;
import no.syromex.widgets.PagerAdapter;

public class AttributesDialog extends GpsActivity implements OnChangedDataListener {

	private Sima24Manager sima24Manager_;

	private int featureTypeId_;
	private int featureId_;
	private String featureTypeName_;
	private boolean isChanged_;
	
	private ViewPager pager_;
	private PagerAdapter pageradapter_;
	private int attachmentsindex_ = -1;

	private Feature feature_;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.viewpager_layout);

		// Restoring the flag means an edit made before a rotation still yields RESULT_OK on back.
		if (savedInstanceState != null) {
			isChanged_ = savedInstanceState.getBoolean("isChanged");
		}

		pager_ = (ViewPager) super.findViewById(R.id.viewpager);

		sima24Manager_ = new Sima24Manager();

		Bundle bundle = getIntent().getExtras();
		featureTypeId_ = bundle.getInt("featureTypeId");
		featureId_ = bundle.getInt("featureId");
		featureTypeName_ = bundle.getString("registrationTypeName");
		
		// initialisePaging reads feature_, so the feature must be loaded before paging is set up.
		feature_ = readFeature();
		
		initialisePaging();

		// A single tab means only the attribute tab exists, so the tab strip is hidden and the
		// type name moves into the title.
		if (pageradapter_.getCount() == 1) {
			super.findViewById(R.id.tabs).setVisibility(View.GONE);
			setTitle(String.format("%s %s", getResources().getString(R.string.show), featureTypeName_));
		} else {
			super.findViewById(R.id.tabs).setVisibility(View.VISIBLE);
			setTitle(getResources().getString(R.string.show));
		}
	}
	
	/**
	 * Returns null for any type id other than 2 or 5; onChangedData calls it again to pick up
	 * values saved by an edit dialog.
	 */
	protected Feature readFeature() {
		// 2 = feature2, 5 = traffic sign
		if (featureTypeId_ == 2)
			return sima24Manager_.getFeature2(featureId_);
		else if (featureTypeId_ == 5)
			return sima24Manager_.getTrafficSign(featureId_);
		else
			return null;
	}
	
	@Override
	public void onBackPressed() {
		// RESULT_OK is sent only after at least one onChangedData call, so the caller knows the
		// feature was edited.
		setResult(isChanged_ ? RESULT_OK : RESULT_CANCELED);
		super.onBackPressed();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("isChanged", isChanged_);
	}


	private void initialisePaging() {
		pageradapter_ = new PagerAdapter(this, getSupportFragmentManager());
		pager_.setAdapter(pageradapter_);
		setupViewPager(pager_);
		
		if (feature_ instanceof TrafficSign) {
			Bundle addArgs = new Bundle();
			addArgs.putParcelable("feature", feature_);
			pageradapter_.addTab(QuickEditFragment.class, addArgs, "Tilstand");
		}
		
		Bundle args3 = new Bundle();
		args3.putInt("featureTypeId", featureTypeId_);
		args3.putInt("featureId", featureId_);
		args3.putParcelable("gpsposition", feature_.getPosition());
		pageradapter_.addTab(AttributesFragment.class, args3, featureTypeName_);
		
		Bundle args2 = new Bundle();
		// Starts true so a traffic sign always gets the attachments tab; a feature2 depends on its
		// type configuration, and any other feature gets none.
		boolean hasAttachments = true;
		args2.putBoolean("isReadonly", true);
		if (feature_ instanceof Feature2Struct) {
			Feature2Struct feature = (Feature2Struct)feature_;
			int registrationTypeValue = feature.registrationTypeValue;
		    RegistrationManager registrationManager = new RegistrationManager();
		    // Looks up the attribute configuration for registration type 51 with the feature's own
		    // registration type value.
		    AttributeTypeConfiguration[] attributeTypeConfiguration = registrationManager.getFeatureTypeConfiguration(new Registrationtype(2, 51, registrationTypeValue, null));
			// The attachments tab is only shown when the feature type has an attachments attribute (30)
			hasAttachments = false;
			for (AttributeTypeConfiguration atc : attributeTypeConfiguration) {
				if (atc.attributeTypeId == 30) {
					hasAttachments = true;
					break;
				}
			}
			
			// A null picture list is passed as a null array rather than an empty one.
			args2.putParcelableArray("attachments", feature.pictures != null ? feature.pictures.toArray(new Picture[feature.pictures.size()]) : null);
		} else if (feature_ instanceof TrafficSign) {
			TrafficSign feature = (TrafficSign)feature_;
			args2.putParcelableArray("attachments", feature.pictures != null ? feature.pictures.toArray(new Picture[feature.pictures.size()]) : null);
		} else {
			hasAttachments = false;
		}

		if (hasAttachments) {
			// The index is the tab count before adding, e.g. a traffic sign has quick edit at 0,
			// attributes at 1 and attachments at 2; it stays -1 when no attachments tab is added,
			// and onChangedData then skips the refresh.
			attachmentsindex_ = pageradapter_.getCount();
			pageradapter_.addTab(AttachmentsFragment.class, args2, "Vedlegg");
		}
		
		pageradapter_.notifyDataSetChanged();

	}
	
	@Override
	public void onChangedData() {
		isChanged_ = true;

		feature_ = readFeature();
		
		if (attachmentsindex_ != -1) {
	    	// Gets the attachments fragment at the recorded tab position from the adapter so its
	    	// pictures can be replaced in place.
	    	AttachmentsFragment fragment = (AttachmentsFragment)pageradapter_.instantiateItem(pager_, attachmentsindex_);
			if (fragment != null) {
				if (feature_ instanceof Feature2Struct) {
					Feature2Struct feature = (Feature2Struct)feature_;
					fragment.setAttachments(feature.pictures);
				}
				else if (feature_ instanceof TrafficSign) {
					TrafficSign feature = (TrafficSign)feature_;
					fragment.setAttachments(feature.pictures);
				}
			}
		}
	}

	/**
	 * Both attachment callbacks are left empty here; only onChangedData acts on changes.
	 */
	@Override
	public void onAddAttachment(Picture picture) {
	}

	@Override
	public void onChangedAttachments(List<Picture> pictures) {
	}
	
}
