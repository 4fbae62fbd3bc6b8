/*
 * Backs the video screen's grid. Each cell is a TextView labelled with the last path segment of
 * names at its position, while a tap or long press passes the matching entry of items to the
 * listener.
 */
package media.player;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

/**
 * Grid cells of the video screen, one per file. Each cell shows the file's name and hands its
 * item to the listener on a tap or a long press.
 */
public class VideoListAdapter extends BaseAdapter {

	private final LayoutInflater inflater;
	private final ArrayList<String> items;
	private final ArrayList<String> names;
	/**
	 * May stay null, in which case taps and long presses do nothing.
	 */
	private ItemListener listener;

	/**
	 * items are handed to the listener; names, "file://" paths in the same order, give the
	 * labels.
	 */
	public VideoListAdapter(Context context, ArrayList<String> items, ArrayList<String> names) {
		inflater = LayoutInflater.from(context);
		this.items = items;
		this.names = names;
	}

	public void setListener(ItemListener listener) {
		this.listener = listener;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled cells get both listeners replaced, so a reused view always reports the item at
		// its new position.
		TextView cell = (TextView) (convertView != null ? convertView : inflater.inflate(R.layout.grid_item, parent, false));
		final String item = items.get(position);
		// names must be at least as long as items, since getCount uses items only.
		cell.setText(new File(names.get(position)).getName());
		cell.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onItemClick(item);
				}
			}
		});
		cell.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				if (listener != null) {
					listener.onItemLongClick(item);
				}
				// Returning true even without a listener consumes the long press, so no click
				// follows it.
				return true;
			}
		});
		return cell;
	}
}
