/*
 * Keeps a lazily created item list plus six text fields for one fetched detail, with
 * bounds-checked reads and a reset that blanks the fields and empties the list.
 */
import java.util.Vector;

public final class DetailCache {

	public Vector items;
	public String title;
	public String line2;
	public String line3;
	public String line4;
	public String line5;
	public String line6;

	public final int size() {
		if (items != null)
			return items.size();
		else
			return 0;
	}

	public final void add(Object item) {
		if (items == null)
			items = new Vector();
		items.addElement(item);
	}

	public final Object get(int index) {
		// Returns null instead of throwing when the list was never created or the index is past
		// its end.
		if (items == null || items.size() == 0 || items.size() <= index)
			return null;
		else
			return items.elementAt(index);
	}

	public final void clear() {
		title = null;
		line2 = null;
		line3 = null;
		line4 = null;
		line5 = null;
		line6 = null;
		if (items != null)
			items.removeAllElements();
		System.gc();
	}
}
