/*
 * Lists the internal GPS first, then each bonded Bluetooth device by name and address, checks the
 * row matching the stored choice, and on a tap stores the picked address and finishes. The list
 * rows and addresses_ are filled in the same order, so a list position is also an index into
 * addresses_.
 */
package no.syromex;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks the GPS receiver: the internal GPS or one of the paired Bluetooth devices. The choice is
 * kept in the prefs "gpsdevice" (the device's address, "" = internal) and "use_bluetooth_gps",
 * which LocationService reads when it starts.
 */
public class BluetoothDialog extends AppCompatActivity
{
	/**
	 * Parallel to the list rows: index 0 is "" for the internal GPS, then one address per bonded
	 * device.
	 */
	private List<String> addresses_ = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bluetooth_dialog);
		setTitle(R.string.bluetooth_dialog_title);

		List<String> names = new ArrayList<String>();
		names.add(getString(R.string.bluetooth_dialog_internal));
		addresses_.add("");
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// On a device without Bluetooth only the internal entry is offered.
		if (adapter != null)
		{
			for (BluetoothDevice device : adapter.getBondedDevices())
			{
				names.add(device.getName() + "\n" + device.getAddress());
				addresses_.add(device.getAddress());
			}
		}

		ListView list = (ListView) findViewById(R.id.bluetooth_dialog_devices);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, names));
		list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// indexOf gives -1 when the stored address belongs to a device that is no longer bonded;
		// then no row is checked.
		int current = addresses_.indexOf(PreferenceManager.getDefaultSharedPreferences(this).getString("gpsdevice", ""));
		if (current >= 0)
			list.setItemChecked(current, true);

		list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				String address = addresses_.get(position);
				SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(BluetoothDialog.this).edit();
				editor.putString("gpsdevice", address);
				// Example: picking the internal entry stores "" and false; picking any device
				// stores its address and true.
				editor.putBoolean("use_bluetooth_gps", address.length() > 0);
				editor.apply();
				finish();
			}
		});
	}
}
