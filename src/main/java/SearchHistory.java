/*
 * Keeps short string lists in a record store, each list saved as one pipe-joined record whose id
 * is its list number plus one. The static entries vector caches the records by list number and is
 * loaded on first use by hasEntry. List 0 holds three named slots and list 10 holds the entry
 * list. Reads go through parseItems to split a list; pushRecent and storeItem change the list and
 * saveEntries writes back at most maxEntries items, updating both the store and the cache.
 */
import java.util.Vector;

public final class SearchHistory implements AppCommands {

	public static String storeName = "History";
	public static Vector entries;
	public static byte slotZero = 0;
	public static byte slotOne = 1;
	public static byte slotTwo = 2;
	public static byte maxEntries = 8;

	public static String getSlotOne() {
		return readItem(0, slotOne);
	}

	public static void setSlotOne(String value) {
		storeItem(0, slotOne, value);
	}

	public static String getSlotTwo() {
		return readItem(0, slotTwo);
	}

	public static void setSlotTwo(String value) {
		storeItem(0, slotTwo, value);
	}

	public static String getSlotZero() {
		return readItem(0, slotZero);
	}

	public static void setSlotZero(String value) {
		storeItem(0, slotZero, value);
	}

	public static String getEntry(int msgId) {
		return readItem(10, msgId);
	}

	/**
	 * wrapItem is the position written in list 10.
	 */
	public static void setEntry(String entry, byte wrapItem) {
		storeItem(10, wrapItem, entry);
	}

	private static String readItem(int msgId, int index) {
		String item = null;
		Vector items = null;
		if ((items = parseItems(msgId)) != null && items.size() > index)
			item = items.elementAt(index).toString();
		return item;
	}

	/**
	 * Splits on '|': "a||b|" gives [a, "", b], and the empty trailing piece is dropped. A leading
	 * '|' stores " " as the first item.
	 */
	public static Vector parseItems(int msgId) {
		if (!hasEntry(msgId))
			return null;
		int start = 0;
		Vector items = new Vector();
		String list = entries.elementAt(msgId).toString();
		int end;
		while ((end = list.indexOf("|", start)) != -1) {
			if (end == 0)
				items.addElement(" ");
			else
				items.addElement(list.substring(start, end));
			start = end + 1;
		}
		if (list.substring(start).trim().length() > 0)
			items.addElement(list.substring(start));
		return items;
	}

	/**
	 * Moves the trimmed item to the front without duplicates: [x, y] plus y gives [y, x]. Blank
	 * items and items starting with ',' are ignored.
	 */
	public static void pushRecent(int msgId, String newItem) {
		if (newItem != null && newItem.trim().length() > 0) {
			String item = newItem.trim();
			if (item.charAt(0) == ',')
				return;
			Vector items;
			if ((items = parseItems(msgId)) == null)
				items = new Vector();
			if (items.contains(item))
				items.removeElement(item);
			items.insertElementAt(item, 0);
			saveEntries(msgId, items);
		}
	}

	/**
	 * Pads with empty strings up to the index, and any write above slot zero is also copied into
	 * slot zero: an empty list plus index 2 "z" gives ["z", "", "z"].
	 */
	private static void storeItem(int msgId, byte localIdx, String item) {
		if (item == null)
			return;
		Vector items;
		if ((items = parseItems(msgId)) == null)
			items = new Vector();
		int listSize = items.size();
		if (localIdx >= listSize) {
			for (int idx = listSize; idx < localIdx; idx++)
				items.addElement("");

			items.addElement(item);
		} else {
			items.setElementAt(item, localIdx);
		}
		if (localIdx > slotZero)
			items.setElementAt(item, slotZero);
		saveEntries(msgId, items);
	}

	/**
	 * Loads the cache on first use; missing or empty lists count as absent.
	 */
	private static boolean hasEntry(int msgId) {
		if (entries == null)
			loadEntries();
		return entries != null && msgId < entries.size()
				&& entries.elementAt(msgId) != null
				&& entries.elementAt(msgId).toString().length() != 0;
	}

	/**
	 * Only the first maxEntries items (8) are joined and written to record msgId + 1.
	 */
	private static void saveEntries(int msgId, Vector items) {
		StringBuffer history = null;
		int max = items == null ? 0 : items.size();
		for (int idx = 0; idx < max && idx < maxEntries; idx++) {
			if (history == null)
				history = new StringBuffer();
			if (idx > 0)
				history.append("|");
			history.append(items.elementAt(idx));
		}

		SpQueryHelper.writeRecord(storeName, msgId + 1, history.toString());
		if (entries == null || entries.size() < msgId)
			loadEntries();
		// The cache slot is appended when msgId equals the cache size and replaced otherwise,
		// matching the record id.
		if (entries.size() == msgId)
			entries.addElement(history);
		else
			entries.setElementAt(history, msgId);
	}

	private static void loadEntries() {
		entries = SpQueryHelper.readRecords(storeName, true);
	}

}
