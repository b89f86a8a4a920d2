/*
 * Hosts a ViewPager that currently holds a single Equipment tab, and titles the window from intent
 * extras or configuration. When a fragment reports a new registration or asks for a refresh,
 * updateFragments calls refreshData on every page that implements GpsFragment.RefreshListener.
 */
package no.syromex;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;

import no.syromex.gps.GpsActivity;
import no.syromex.gps.GpsFragment;
import no.syromex.widgets.PagerAdapter;

public class RegistrationActivity extends GpsActivity implements QuickRegistration.OnNewRegistrationListener, RegistrationListDialog.Callbacks, Equipment.Callbacks {
	private ViewPager pager_;
	private PagerAdapter pageradapter_;
	private ProjectManager projectManager_;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.viewpager_layout);

		final Intent intent = getIntent();
		// A missing selectmode extra counts as true.
		final boolean selectMode = intent.getBooleanExtra("selectmode", true);
		final String windowTitle = intent.getStringExtra("windowTitle");

		projectManager_ = new ProjectManager(this);

		// Title precedence: the windowTitle extra, then the select_object string in select mode,
		// else the configured equipment name with "Utstyr" as the fallback.
		if (windowTitle != null)
			setTitle(windowTitle);
		else if (selectMode)
			setTitle(getResources().getString(R.string.select_object));
		else
			setTitle(projectManager_.getConfigurationValue("equipment", "name", "Utstyr"));

		initialisePaging();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	private void initialisePaging() {
		pageradapter_ = new PagerAdapter(this, super.getSupportFragmentManager());
		
		final Intent intent = getIntent();
		// The activity's own extras, plus hideSyncronizeButton set to true, become the arguments
		// of the Equipment tab.
		Bundle bundle = intent.getExtras();
		bundle.putBoolean("hideSyncronizeButton", true);
		pageradapter_.addTab(Equipment.class, bundle, projectManager_.getConfigurationValue("equipment", "name", "Utstyr"));

		pager_ = (ViewPager) super.findViewById(R.id.viewpager);
		pager_.setAdapter(pageradapter_);
		setupViewPager(pager_);

		View tabs =  super.findViewById(R.id.tabs);
		// The tab strip is hidden when there is only one page, which is the case with the single
		// tab added above.
		tabs.setVisibility(pageradapter_.getCount() == 1 ? View.GONE : View.VISIBLE);

	}


	protected void updateFragments() {
		final int numPages = pageradapter_.getCount();

		for (int i = 0; i < numPages; i++) {
			try {
				// A page that does not implement RefreshListener throws ClassCastException; it is
				// caught so the remaining pages are still refreshed.
				final Object object = pageradapter_.instantiateItem(pager_, i);
				final GpsFragment.RefreshListener listener = (GpsFragment.RefreshListener)object;
				if (listener != null)
					listener.refreshData();
			}
			catch (ClassCastException e) {
			}
		}
	}


	@Override
	public void onNewRegistration() {
		updateFragments();
	}

	@Override
	public void onRefreshData() {
		updateFragments();
	}

	/**
	 * Sending to the server needs no action here.
	 */
	@Override
	public void onSendToServer() {
	}
}
