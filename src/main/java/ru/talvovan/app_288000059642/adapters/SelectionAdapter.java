/*
 * ArrayAdapter with a public set of selected string keys that starts empty, for callers to read
 * and change.
 */
package ru.talvovan.app_288000059642.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.HashSet;

public class SelectionAdapter extends ArrayAdapter
{
	public HashSet<String> selectedItems;

	public SelectionAdapter(Context context, int layout)
	{
		super(context, layout);
		this.selectedItems = new HashSet<String>();
		this.selectedItems.clear();
	}
}
