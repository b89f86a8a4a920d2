/*
 * List adapter for Feature rows in which a null entry stands for a loading row. addProgressbar
 * appends that null, removeProgressbar drops it from the end, and getView inflates
 * R.layout.items_loading for it. Every other row is inflated from resource_ and shows the
 * feature's description. getItemId gives 0 for the loading row.
 */
package no.syromex.widgets;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import no.syromex.R;
import no.syromex.core.Feature;

public class FeatureAdapter extends BaseAdapter {
	String constraint_;
	int offset_;
	int limit_ = 25;
	protected Context context_;
	protected ArrayList<Feature> items_;
	protected int resource_;

	public FeatureAdapter(Context context, int resourceId, ArrayList<Feature> items) {
		context_ = context;
		resource_ = resourceId;
		items_ = items == null ? new ArrayList<Feature> () : items;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new view is inflated on every call; convertView is not reused.
		LayoutInflater inflater = (LayoutInflater) context_.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view;
		// Checks if it's showing loading item or normal item
		if (items_.get(position) == null) {
			view = inflater.inflate(R.layout.items_loading, null);
			return view;
		} else {
			view = inflater.inflate(resource_, null);

			((TextView) view.findViewById(R.id.value)).setText(items_.get(position).description);
			return view;
		}
	}

	public void addProgressbar() {
		items_.add(null);
	}

	public void removeProgressbar() {
		// size is the last index. Because of size >= 0, a loading row that is the only item is
		// also removed.
		int size =  getCount() - 1;
		if (size >= 0 && getItem(size) == null)
			items_.remove(getItem(size));
	}

	boolean hasProgressbar() {
		int size = getCount() - 1;
		// Unlike removeProgressbar, this requires size > 0. A single null item gives size 0 and
		// reports false.
		if (size > 0 && getItem(size) == null) {
			return true;
		}
		return false;
	}

	@Override
	public int getCount() {
		return items_.size();
	}

	@Override
	public Feature getItem(int position) {
		return items_.get(position);
	}
	
	public ArrayList<Feature> getItems() {
		return items_;
	}

	public void clear() {
		items_.clear();
	}

	public void add(Feature item) {
		items_.add(item);
	}

	public void addAll(List<Feature> items) {
		items_.addAll(items);
	}

	public void remove(Feature item) {
		items_.remove(item);
	}
		
	public void remove(int position) {
		items_.remove(position);
	}
	
	@Override
	public long getItemId(int location) {
		// A null entry is the loading row, so it gets id 0 instead of a feature id.
		return items_.get(location) != null ? items_.get(location).id : 0;
	}
	
	public void setItem(int location, Feature item) {
		items_.set(location, item);
	}
	
	ArrayList<Feature> getObjects(CharSequence constraint) {
		return null;
	}		
}
