/*
 * Abstract BaseAdapter over a caller-supplied ArrayList, with an empty list used for null.
 * Subclasses supply getView and getItemId, and the mutators change the list in place without
 * calling notifyDataSetChanged.
 */
package no.syromex.widgets;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Arrays;

abstract public class ArrayListAdapter<T> extends BaseAdapter {
	protected ArrayList<T> items_;
	protected int resource_;
		
	public ArrayListAdapter(Context context, int resourceId, ArrayList<T> items) {
		resource_ = resourceId;
		items_ = items == null ? new ArrayList<T>() : items;
	}
	@Override
	public int getCount() {
		return items_.size();
	}
	@Override
	public T getItem(int position) {
		return items_.get(position);
	}
	public void clear() {
		items_.clear();
	}
	public boolean add(T item) {
		return items_.add(item);
	}
	public void add(int location, T item) {
		items_.add(location, item);
	}
	public T remove(int location) {
		return items_.remove(location);
	}
	public void remove (int front, int back) {
		// Half-open range: remove(2, 5) drops indices 2, 3 and 4.
		items_.subList(front, back).clear();
	}
	public void addAll(T[] items) {
		items_.addAll(Arrays.asList(items));
	}
	public void addAll(int location, T[] items) {
		items_.addAll(location, Arrays.asList(items));
	}
	public ArrayList<T> getItems() {
		return items_;
	}
}
