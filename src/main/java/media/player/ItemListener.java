/*
 * Callback through which VideoListAdapter's cells report their item.
 */
package media.player;

/**
 * Receives the item of a tapped or long-pressed cell.
 */
public interface ItemListener {

	void onItemClick(String item);

	void onItemLongClick(String item);
}
