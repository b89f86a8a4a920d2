/*
 * Shows a work-order dashboard: the last sync time, inbox and worklist counts for day, week and
 * month windows, and buttons to accept work orders, open the worklist and create a work order.
 * onAttach requires the host activity to implement Callbacks. onCreate builds the managers, and
 * onCreateView inflates the layout and wires the buttons. onResume and refreshData update the
 * texts. When the accept dialog returns RESULT_OK, the host is asked to send changes to the server
 * in the background.
 */
package no.syromex.workorder;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Locale;

import no.syromex.DateTimeHelper;
import no.syromex.LicenceManager;
import no.syromex.ProjectManager;
import no.syromex.R;
import no.syromex.RoadrefManager;
import no.syromex.Sima24Manager;
import no.syromex.Utils.Utils;
import no.syromex.gps.GpsFragment;
import no.syromex.gps.GpsPosition;
import no.syromex.roadref.RoadRef;

public class WorklistFragment extends GpsFragment implements GpsFragment.RefreshListener
{
	/**
	 * Request code that lets onActivityResult recognise the accept dialog's result.
	 */
	private static final int ACCEPT_WORKORDER_RESULT = Utils.getNextInt();

	private Sima24Manager sima24Manager_;
	private Callbacks listener_;

	private View view_;
	private Activity activity_;
	private TextView synctime_;
	private Button inbox_button_;
	private Button worklist_button_;
	private ProjectManager projectManager_;
	private Button new_workorder_button_;

	private View.OnClickListener inboxButtonListener_ = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			Intent intent = new Intent(activity_, AcceptWorkorderDialog.class);
			startActivityForResult(intent, ACCEPT_WORKORDER_RESULT);
		}
	};

	private View.OnClickListener worklistButtonListener_ = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			Intent intent = new Intent(activity_, WorklistActivity.class);
			startActivity(intent);
		}
	};

	private View.OnClickListener newWorkorderButtonListener_ = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			Intent intent = new Intent(activity_, WorkorderActivity.class);
			// currentLocation_ and numSatellitesInFix_ come from GpsFragment; without a location
			// the new work order starts with no position extras.
			if (currentLocation_ != null)
			{
				RoadrefManager roadrefManager = RoadrefManager.getInstance();
				GpsPosition gpsposition = roadrefManager.convertGpsPosition(currentLocation_, numSatellitesInFix_);
				intent.putExtra("gpsposition", gpsposition);
				LicenceManager licenceManager = new LicenceManager(activity_);
				// Licence item for road references
				if (licenceManager.isEnabled(8L))
				{
					// A road reference is attached only with the licence, while the GPS position
					// is attached whenever a location exists.
					RoadRef roadref = roadrefManager.convertRoadRef(currentLocation_);
					intent.putExtra("roadref", roadref);
				}
			}
			startActivity(intent);
		}
	};

	/**
	 * The host activity must implement this; this class calls only onSendToServerBackground.
	 */
	public interface Callbacks
	{
		void onSyncronize();

		void onSendToServerBackground();
	}

	public WorklistFragment()
	{
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		sima24Manager_ = new Sima24Manager();
		projectManager_ = new ProjectManager(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState)
	{
		// With no parent no view is made, view_ stays null and refreshData returns early.
		if (parent == null)
			return null;

		activity_ = super.getActivity();

		view_ = inflater.inflate(R.layout.worklist, parent, false);

		inbox_button_ = (Button) view_.findViewById(R.id.inbox);
		worklist_button_ = (Button) view_.findViewById(R.id.worklist);
		new_workorder_button_ = (Button) view_.findViewById(R.id.new_workorder);

		synctime_ = (TextView) view_.findViewById(R.id.synctime);

		inbox_button_.setOnClickListener(inboxButtonListener_);
		worklist_button_.setOnClickListener(worklistButtonListener_);
		new_workorder_button_.setOnClickListener(newWorkorderButtonListener_);

		return view_;
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);

		try
		{
			listener_ = (Callbacks) activity;
		}
		catch (ClassCastException e)
		{
			// Rethrown with a message naming the interface the activity lacks.
			throw new ClassCastException(activity.getClass().getName() + " must implement " + this.getClass().getName() + ".Callbacks");
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		refreshData();
	}

	@Override
	public void refreshData()
	{
		// The view may not exist yet or may already have been destroyed
		if (view_ == null)
			return;

		try
		{
			synctime_.setText(projectManager_.getSyncTime());

			// The three upper bounds are computed as for the day, week and month tabs of
			// WorklistActivity, so the counts cover the same windows.
			Calendar startOfTomorrow = DateTimeHelper.addToCalendar(Calendar.DATE, 1);
			startOfTomorrow = DateTimeHelper.resetTime(startOfTomorrow);
			long todate = DateTimeHelper.getDateTime(startOfTomorrow);
			
			Calendar startOfNextWeek = DateTimeHelper.addToCalendar(Calendar.WEEK_OF_YEAR, 1);
			startOfNextWeek = DateTimeHelper.resetTime(startOfNextWeek);
			long todateW = DateTimeHelper.getDateTime(startOfNextWeek);
			
			Calendar startOfNextMonth = DateTimeHelper.addToCalendar(Calendar.MONTH, 1);
			startOfNextMonth = DateTimeHelper.resetTime(startOfNextMonth);
			long todateM = DateTimeHelper.getDateTime(startOfNextMonth);

			long inboxSizeT = sima24Manager_.getInboxSize(0, todate);
			int inboxSizeW= sima24Manager_.getInboxSize(0, todateW);
			long inboxSizeM = sima24Manager_.getInboxSize(0, todateM);
			
			// With counts 2, 5 and 9 the button reads "Innboks", then "dag 2 / uke 5 / mnd 9" on a
			// second line.
			inbox_button_.setText(String.format(Locale.getDefault(),"Innboks\ndag %d / uke %d / mnd %d",inboxSizeT, inboxSizeW, inboxSizeM));
			
			long worklistSizeT = sima24Manager_.getWorklistSize(0, todate);
			long worklistSizeW = sima24Manager_.getWorklistSize(0, todateW);
			long worklistSizeM = sima24Manager_.getWorklistSize(0, todateM);
			worklist_button_.setText(String.format(Locale.getDefault(),"Arbeidsliste\ndag %d / uke %d / mnd %d", worklistSizeT, worklistSizeW, worklistSizeM));
		}
		catch (Exception e)
		{
			// Any failure is logged, and the texts keep whatever they showed before.
			Log.e("WorklistFragment", "Could not refresh sync time or workorder counts", e);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Only an accepted result from the inbox dialog triggers the upload; a cancel does
		// nothing.
		if (requestCode == ACCEPT_WORKORDER_RESULT && resultCode == Activity.RESULT_OK)
		{
			listener_.onSendToServerBackground();
		}
	}

}
