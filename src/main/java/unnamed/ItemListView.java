/*
 * Keeps an ordered list of cached records and shows them as a horizontal strip of tabs on a
 * MainScreen. It tracks the selected index and the contiguous range firstVisible..lastVisible that
 * fits on screen. Records are added, found and updated by type and by profile fields. After each
 * change it recomputes the visible range and the selected row's width, and a selection change
 * stores the matching screen id in MainScreen.tabScreen. Most public methods lock on items, while
 * the thread's own monitor is used only to wake run(), which waits for the selection to settle
 * before asking the host to refresh.
 */
package unnamed;

import com.quavovia.Roshan.MainScreen;
import com.quavovia.Roshan.UiHelper;

import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Extends Thread so run() can hold back host refreshes until the selection stops moving;
 * selectIndex and moveSelection wake it through this object's monitor.
 */
public final class ItemListView extends Thread
{
	/**
	 * Used only by applyUpdate, to look up an existing profile by id before building a new one.
	 */
	private DataIndex store; 
	/**
	 * Holds CachedRecord elements and also serves as the lock for the list, the selection and the
	 * visible range.
	 */
	public Vector items = new Vector(); 			
	private MainScreen host;     
	/**
	 * Index into items of the tab drawn wide with its label; the visible range is always moved so
	 * that it includes this index.
	 */
	public int selected;  
	
	/**
	 * idle is true while run() is blocked in wait(); pendingRedraw is set when a move to a type 1,
	 * 2, 7 or 8 tab is waiting for the delayed refresh, and run() clears it.
	 */
	public boolean idle = true, pendingRedraw = false;
	/**
	 * Per-pixel-line colour tables from loadGradients; the three row tables have screenHeight - 3
	 * entries, and backgroundGradient has one entry per screen line.
	 */
	private int[] selectedGradient, normalGradient, highlightGradient, backgroundGradient;
	
	/**
	 * Inclusive bounds of the tabs on screen; -1 means no tab has been placed yet, as set by
	 * clear.
	 */
	private int firstVisible = -1, lastVisible = -1; 
	
	/**
	 * Set after the full-list alert so it is shown once; removeItem and clear reset it.
	 */
	private boolean limitWarned;                 
	/**
	 * Time of the last info sound; sounds are played only when more than 2000 ms have passed since
	 * this.
	 */
	private long lastAlertTime = System.currentTimeMillis();
	/**
	 * Width in pixels of each unselected tab.
	 */
	private int rowWidth = 21;
	private int defaultSelectedWidth = 61;
	
	/**
	 * The 7-pixel margins on each side hold the hidden-item markers; paint starts the first tab at
	 * x 7.
	 */
	private int visibleCount, selectedWidth, viewWidth = MainScreen.screenWidth - 14;
	/**
	 * Sets the width of the selected row from its label width. When every item fits, the selected
	 * row grows to hold the label but is capped so all rows still fit in viewWidth. For example,
	 * 3 items and textWidth 40 give 40 + 23 + 42 = 105, which is under 162, so the width is 63.
	 * When items overflow, defaultSelectedWidth is used.
	 */
	private void layoutSelected(int textWidth)
	{
		if(items.size() <= this.visibleCount)
		{				
			// When the grown width plus the other rows overshoots the view, the selected row takes
			// exactly the space left over.
			if(textWidth + 12 + 9 + 2 + (items.size() - 1) * this.rowWidth > this.viewWidth)
				this.selectedWidth = this.viewWidth - (items.size() - 1) * this.rowWidth;
			else 
				this.selectedWidth = textWidth + 12 + 9 + 2;
		}
		else 
			this.selectedWidth = defaultSelectedWidth;
	}
	
	public final void loadGradients() // Recreates gradients based on current theme.
	{
		// Row tables stop 3 lines short of the screen height because drawItem fills from y 3 down
		// to the last line.
		selectedGradient = UiHelper.createGradient(UiHelper.getColor(5),UiHelper.getColor(6), MainScreen.screenHeight - 3);
		normalGradient = UiHelper.createGradient(UiHelper.getColor(8),UiHelper.getColor(9), MainScreen.screenHeight - 3);
		highlightGradient = UiHelper.createGradient(UiHelper.getColor(11),UiHelper.getColor(12), MainScreen.screenHeight - 3);
		backgroundGradient = UiHelper.createGradient(UiHelper.getColor(3),UiHelper.getColor(4), MainScreen.screenHeight);
	}

	public ItemListView(MainScreen host, DataIndex store)
	{
		// This is only a starting value; clear() below calls layoutSelected through addItem and
		// sets it again.
		selectedWidth = defaultSelectedWidth;
		// The row count comes from how many unselected rows fit beside one default-width selected
		// row. For example, a 176-pixel screen width gives viewWidth 162, so (162 - 61) / 21 + 1
		// = 5 rows, and defaultSelectedWidth then becomes 162 - 4 * 21 = 78.
		visibleCount = (viewWidth - defaultSelectedWidth) / rowWidth + 1;
		// align the default selected width so the visible items fill the view exactly
		defaultSelectedWidth = viewWidth - (visibleCount - 1) * rowWidth;
		this.host = host;
		this.store = store;
		// clear() runs addItem, so host and store must already be set and visibleCount computed;
		// it leaves the list with its default tabs.
		clear();
		// Must run before the first paint, since paint and drawItem index these tables without a
		// null check.
		loadGradients();
	}
	/**
	 * The screen id that a tab of the item's type shows, or -1 for any type outside 1 to 8.
	 */
	public final int getItemScreen(int index)
	{
		switch(this.getItemType(index))
		{
			case 1: return 10;
			case 2: return 50;
			case 3:
			case 4:
			case 5:
			case 6: return 6;
			case 7: return 48;
			case 8: return 55;
		}
		return -1;
	}
	/**
	 * No lock and no bounds check; an index outside items makes Vector.elementAt throw
	 * ArrayIndexOutOfBoundsException.
	 */
	public final int getItemType(int index)
	{
		return ((CachedRecord)this.items.elementAt(index)).type;
	}
	/**
	 * The page field is what hasActiveFace and indexOfFace read for type 7 tabs.
	 */
	public final PageLoader getItemData(int index)
	{
		return ((CachedRecord)this.items.elementAt(index)).page;
	}
	public final CachedRecord getItemValue(int index) // record held by the item
	{
		return ((CachedRecord)this.items.elementAt(index)).profile;
	}
	public final CachedRecord getItem(int index) //get content of cache associated to index
	{
		return (CachedRecord)this.items.elementAt(index);
	}
	/**
	 * Keeps lastVisible as the right edge. For example, with 8 items, visibleCount 5 and
	 * lastVisible 6, firstVisible becomes 6 - 5 + 1 = 2, so the range is 2 to 6.
	 */
	private void updateFirstVisible() //recompute the first visible element
	{
		if(items.size() <= this.visibleCount || this.lastVisible <= this.visibleCount - 1)
			this.firstVisible = 0;
		else 
			this.firstVisible = (this.lastVisible - this.visibleCount) + 1;
	}
	/**
	 * Keeps firstVisible as the left edge. With firstVisible 2 and visibleCount 5 on an
	 * overflowing list, lastVisible becomes 6; a list that fits shows every item.
	 */
	private void updateLastVisible() //recompute the last visible element
	{
		if(items.size() <= this.visibleCount)
			this.lastVisible = (items.size() - 1);
		else 
			this.lastVisible = (this.firstVisible + this.visibleCount) - 1;
	}
	
	/**
	 * Takes the items lock itself; updateItemValue calls this while already holding that lock,
	 * which Java's reentrant monitors allow.
	 */
	public final void relayout()
	{
		synchronized (items)
		{
			layoutSelected(measureSelectedWidth());
		}
	}
	/**
	 * Stores in MainScreen.tabScreen the same per-type value that getItemScreen returns. Unknown
	 * types leave it unchanged.
	 */
	private void applyItemScreen(int selectedIndex)
	{
		switch(((CachedRecord)this.items.elementAt(selectedIndex)).type)
		{
			case 1: MainScreen.tabScreen = 10; return;
			case 2: MainScreen.tabScreen = 50; return;
			case 3:
			case 4:
			case 5:
			case 6: MainScreen.tabScreen = 6; return;
			case 7: MainScreen.tabScreen = 48; return;
			case 8: MainScreen.tabScreen = 55; return;
		}
	}


	/**
	 * Appends a tab and returns false without adding when the list already holds more than 25
	 * items, so it never grows past 26; the alert for that case is shown once until limitWarned is
	 * reset.
	 */
	public final boolean addItem(int type, CachedRecord content, PageLoader face, boolean selectAdded)
	{
		synchronized (items)
		{
			if(items.size() > 25)
			{
				if(!limitWarned)
				{
					host.showAlert(UiHelper.getString(338), MainScreen.errorTarget, UiHelper.getString(120), MainScreen.tabScreen, 2, -1);
					limitWarned = true;
				}
				return false;
			}
			else 
			{
				// Without a face the record is built from type and content; with a face the given
				// type is ignored and the record comes from the face alone.
				if(face == null)
					items.addElement(new CachedRecord(type, content));
				else 
					items.addElement(new CachedRecord(face));
				// A selected new tab becomes the right edge of the range, sliding the range to the
				// end; otherwise the range is only extended while everything still fits, and stays
				// unchanged once the list overflows.
				if(selectAdded)
				{
					lastVisible = (items.size() - 1);
					selected = lastVisible;
					updateFirstVisible();
				}
				else 
					updateLastVisible();
				// Must follow the selection update, because the width is measured from the
				// selected item's label.
				layoutSelected(measureSelectedWidth());
				if(selectAdded)
					applyItemScreen(selected);
				return true;
			}
		}
	}

	/**
	 * Marks or clears an item's flag. Passing checked for the selected index falls into the
	 * clearing branch, so the selected tab never keeps a check. The host is told only when the
	 * flag actually changes, and index -1 is ignored.
	 */
	public final void setItemChecked(int index, boolean checked)
	{
		synchronized (items) 
		{
			if(index != -1)
			{
				if(checked && index != selected)
				{
					if(!((CachedRecord)items.elementAt(index)).isChecked())
					{
						((CachedRecord)items.elementAt(index)).setChecked(true);
						host.updateSelection();
					}
				}
				else
					if(((CachedRecord)items.elementAt(index)).isChecked()) 
					{
						((CachedRecord)items.elementAt(index)).setChecked(false);
						host.refreshMenu();
					}
			}
		}		
	}
	
	/**
	 * Removing at or before the selection decrements it, so the same record stays selected;
	 * removing the selected item itself selects the one before it, for example 3 becomes 2.
	 */
	public final void removeItem(int index)       // Removes an item from list.
	{
		synchronized (items) 
		{
			if(index == -1)
				return;
			items.removeElementAt(index);
			limitWarned = false;
			if(index <= selected)
				selected -= 1;
			// The range slides one step left whenever it does not start at 0, and lastVisible is
			// then rebuilt from the new left edge.
			if(firstVisible > 0)
				firstVisible -= 1;
			updateLastVisible();
			applyItemScreen(selected);
			layoutSelected(measureSelectedWidth());
		}
	}
	

	/**
	 * Resetting the bounds to -1 first lets the first addItem call, with selectAdded true, place
	 * the range at 0..0.
	 */
	public final void clear() //   Removes all items from list and adds the default ones.
	{
		synchronized (items)
		{
			items.removeAllElements();
			limitWarned = false;
			firstVisible = -1;
			lastVisible = -1; 
			selected = 0;
			// Order matters: the type 1 tab is added selected at index 0, and the later tabs only
			// extend lastVisible, so the list ends with two or three tabs.
			addItem(1, null, null, true);
			addItem(8, null, null, false);
			if(MainScreen.getSetting(17) == 1)
				addItem(2, null, null, false);
		}
	}
	// Lets the selected face process its queue; if that did nothing, returns whether any face does.
	public final boolean hasActiveFace()
	{
		synchronized (items)
		{
			boolean hasFace = false;
			if(getItemType(selected) == 7)
				hasFace = getItem(selected).page.processQueue();
			if(!hasFace)
				for(int i = 0; i < items.size(); i++)
					if(((CachedRecord)items.elementAt(i)).type == 7 && ((CachedRecord)items.elementAt(i)).page.processQueue())
						return true;
			return hasFace;
		}
	}

	public final int indexOfItem(int type, String identifier) // Returns the index of an item with type and header or contact name specified.
	{
		synchronized (items)
		{
			// Only types 3 and 6 are checked through getContactName; type 4 compares the header field
			// directly. Other types never match.
			for(int i = 0; i < items.size(); i++)
				if(((CachedRecord)items.elementAt(i)).type == type)
				{
					if(((CachedRecord)items.elementAt(i)).type == 3 || ((CachedRecord)items.elementAt(i)).type == 6)
					{
						if(((CachedRecord)items.elementAt(i)).profile.getContactName().equals(identifier))
							return i;
					}
					else 
						if(((CachedRecord)items.elementAt(i)).type == 4 && ((CachedRecord)items.elementAt(i)).profile.header.equals(identifier))
							return i;
				}
			// Returned when no tab has the type, or when none of its type matches the identifier.
			return -1;
		}
	}
	/**
	 * Matches only type 5 tabs by header; the first match wins. cmdIndex plays no part in the
	 * search.
	 */
	public final int indexOfKey(String key, int cmdIndex)
	{
		synchronized (items)
		{

			for(int i = 0; i < items.size(); i++)
			{
				if(((CachedRecord)items.elementAt(i)).type == 5 && ((CachedRecord)items.elementAt(i)).profile.header.equals(key))
					return i;
			}
		}
		return -1;
	}
	public final boolean updateKeyItem(String key, int kind, String text, int colour) // Adds text to the type 5 item with the given key.
	{
		synchronized (items)
		{
			int index;
			// When no type 5 tab has this key, nothing is changed and false is returned.
			if((index = indexOfKey(key, 5)) != -1)
			{
				((CachedRecord)items.elementAt(index)).profile.update(kind, null, text, null, (short)6, -1, colour, null);
				return true;
			}
			return false;
		}
	}
	/**
	 * Compares pages with equals, and only on type 7 tabs, so a face held by another type is not
	 * found.
	 */
	public final int indexOfFace(PageLoader face) // Returns the index of a face.
	{
		synchronized (items)
		{
			for(int i = 0; i < items.size(); i++)
				if(((CachedRecord)items.elementAt(i)).type == 7 && ((CachedRecord)items.elementAt(i)).page.equals(face))
					return i;
		}	
		return -1;
	}


	public final int indexOfType(int type) // Returns the index of an item with a certain type.
	{
		synchronized (items)
		{
			for(int i = 0; i < items.size(); i++)
				if(((CachedRecord)items.elementAt(i)).type == type)
					return i;
		}
		return -1;
	}
	/**
	 * Matches only type 3 tabs, using the profile key rather than the display name.
	 */
	public final int indexOfName(String userName) //Returns the index of an item with a certain user name.
	{
		synchronized (items)
		{
			for(int i = 0; i < items.size(); i++)
				if(((CachedRecord)items.elementAt(i)).type == 3 && ((CachedRecord)items.elementAt(i)).profile.getKey().equals(userName))
					return i;
		}
		return -1;
	}
	/**
	 * Finds the first record whose profile setValue accepts the mapped field and value, then turns
	 * it into a type 4 tab headed by name with its note cleared; if none accepts, nothing changes.
	 */
	public final void updateItemValue(String name, String value, byte predefined)
	{
		synchronized (items)
		{
			int index = -1; 
			// The incoming code is translated by MainScreen.mapType before any profile sees it.
			predefined = MainScreen.mapType(predefined);
			for(int i = 0; i < items.size(); i++)
				if(((CachedRecord)items.elementAt(i)).profile != null && ((CachedRecord)items.elementAt(i)).profile.setValue(predefined, value))
				{
					index = i;
					break;
				}
			if(index != -1)
			{
				CachedRecord newData = ((CachedRecord)items.elementAt(index)).profile;
				newData.header = name;
				newData.note = null;
				newData.refresh();
				((CachedRecord)items.elementAt(index)).type = 4;
				// The tab's label source has changed with its type, so the selected width is
				// measured again.
				relayout();
			}
		}
	}
	public final void sendTextToItems(String text, int setting) // adds the text to every type 3 item
	{
		synchronized (items)
		{
			for(int i = 0; i < items.size(); i++)
				switch(((CachedRecord)items.elementAt(i)).type)
				{
					case 3: ((CachedRecord)items.elementAt(i)).profile.update(3, null, text, null, (short)6, -1, 16711680, null); break;
				}
		}
	}

	/**
	 * Looks for a profile that accepts the field picked by predefined (1 email, 4 phone, 6 city, 5
	 * country, 8 region, 7 website). A match is selected and unchecked; otherwise a new selected
	 * tab is added, type 3 for email and type 6 for the rest. Other predefined values never match,
	 * so they always add.
	 */
	public final void upsertItem(UserProfile parsedData, int predefined)
	{
		synchronized (items)
		{
			int index = -1; CachedRecord item = null;
			for(int i = 0; i < items.size(); i++)
			{
				item = ((CachedRecord)items.elementAt(i));
				if(item.profile != null)
				{
					if(predefined == 1 && item.profile.setValue(1, parsedData.email) ||
						predefined == 4 && item.profile.setValue(4, parsedData.phone) || 
						predefined == 6 && item.profile.setValue(6, parsedData.city) ||
						predefined == 5 && item.profile.setValue(5, parsedData.country) ||
						predefined == 8 && item.profile.setValue(8, parsedData.region) ||
						predefined == 7 && item.profile.setValue(7, parsedData.website))
					{
						index = i; 
						break;
					}
				}
			}
			// When the list is full, addItem refuses the new tab and the data is dropped.
			if(index == -1)
				addItem(predefined != 1 ? 6 : 3, new CachedRecord(parsedData, predefined, null, 1, this.host), null, true);
			else
			{
				// item still refers to the matched record because the loop broke on it.
				item.profile.network = predefined;
				selectIndex(index);
				setItemChecked(index, false);
			}
		}
	}
	/**
	 * The notice text depends on noticeType, with 1, 3 and 4 each choosing their own string and
	 * any other value using a fourth. The contact name is inserted into it, the tab is checked
	 * unless selected, and a throttled info sound may play.
	 */
	public final void postStatusNotice(int id, int noticeType) // Adds a status notice to the type 3 or 6 item with the given id.
	{
		synchronized (items)
		{
			int index = -1; CachedRecord item = null;
			for(int i = 0; i < items.size(); i++)
			{
				if((((CachedRecord)items.elementAt(i)).type == 3 || ((CachedRecord)items.elementAt(i)).type == 6)
					&& (item = (CachedRecord)items.elementAt(i)).profile.getId() == id)
				{
					index = i;
					break;
				}
			}
			if(index != -1)
			{
				String title = UiHelper.getString(152);
				String text;
				if(noticeType == 1)
					text = UiHelper.formatPlaceholder(UiHelper.getString(166), item.profile.getContactName());
				else if(noticeType == 3)
					text = UiHelper.formatPlaceholder(UiHelper.getString(164), item.profile.getContactName());
				else if(noticeType == 4)
					text = UiHelper.formatPlaceholder(UiHelper.getString(163), item.profile.getContactName());
				else
					text = UiHelper.formatPlaceholder(UiHelper.getString(165), item.profile.getContactName());
				item.profile.update(3, title, text, null, (short)1, -1, -1, null);
				if(selected != index)
					setItemChecked(index, true);
				// Sound throttle: with alerts at 0 ms and 1500 ms only the first sounds, and
				// another at 2100 ms sounds again.
				if(MainScreen.getSetting(2) == 1 && (System.currentTimeMillis() - lastAlertTime) > 2000)
				{
					lastAlertTime = System.currentTimeMillis();
					AlertType.INFO.playSound(host.display);
				}
			}
		}
	}
	/**
	 * Finds the target item first. When identifier is 1 or less, the match is the first profile
	 * whose setValue accepts the address. Otherwise the match is a type 4 or type 5 item whose header
	 * equals header. When nothing matches, a new item is appended, and if the list is full the
	 * update is dropped.
	 */
	public final void applyUpdate(int kind, int id, String name, int predefined, String address, String value, int identifier, String header, String subHeader, short setting, int url, int urlType, String imageUrl)
	{
		synchronized (items)
		{
			int index = -1;   
			CachedRecord item = null;
			for(int i = 0; i < items.size(); i++)
			{
				item = ((CachedRecord)items.elementAt(i));
				// Only types 3, 4, 5 and 6 take part in the search.
				if(item.type != 2 && item.type != 1 && item.type != 7 && item.type != 8)
				{
					if(identifier <= 1)
					{
						// Since && binds tighter than ||, this matches when setValue accepts the
						// address and the tab is either type 3 with predefined 1 or any type 6.
						// setValue runs first for every candidate.
						if(item.profile.setValue(predefined, address) && (predefined == 1 && item.type == 3 || item.type == 6 ))
						{
							index = i; 
							break;
						}
					}	
					else
						if((item.type == 4 || item.type == 5) && item.profile.header.equals(header))
						{
							index = i;
							break;
						}
				}
			}


			boolean playAlert = false;
			if(index == -1)
			{
				boolean success = false;
				if(identifier <= 1)
				{
					UserProfile addedItem = null;
					// A known id is resolved through the store first; only when that gives null is
					// a profile built from the address, with one field chosen by predefined.
					if(id != -1)
						addedItem = store.getProfile(store.toKey(id));
					if(addedItem == null)
					{
						addedItem = new UserProfile(address, -1, -1);
						switch(predefined)
						{
							case 1: addedItem.setValue(57, address); break;
							case 4: addedItem.setValue(59, address); break;
							case 6: addedItem.setValue(75, address); break;
							case 8: addedItem.setValue(79, address); break;
							case 5: addedItem.setValue(77, address); break;
							case 7: addedItem.setValue(81, address); break;
						}
						// Same type rule as upsertItem: type 3 for predefined 1, type 6 for any
						// other value.
						switch(predefined)
						{
							case 1: success = addItem(3, new CachedRecord(addedItem, predefined, null, identifier, this.host), null, false); break;
							default: success = addItem(6, new CachedRecord(addedItem, predefined, null, identifier, this.host), null, false); break;
						}

					}
					else
					{
						CachedRecord newItem = new CachedRecord(addedItem, predefined, null, identifier, this.host); 
						if(predefined == 1) 
							success = addItem(3, newItem, null, false);
						else 
							success = addItem(6, newItem, null, false);
					}
				}
				else
				{
					// Header-keyed tab: type 4 when identifier is 2, type 5 otherwise. A value
					// equal to the header forces kind 3, and for type 4 the value is swapped for a
					// fixed string.
					CachedRecord newItem = new CachedRecord(null, predefined, header, identifier, this.host);
					if(header.equals(value)) 
					{
						kind = 3; 
						if(identifier == 2)
							value = UiHelper.getString(135);
					}
					success = addItem(identifier == 2 ? 4 : 5, newItem, null, false);
				}
				// A full list ends the update here, before any check flag or sound.
				if(!success)
					return;
				// addItem appends, so the new tab is the last element.
				index = items.size() - 1;
				item = (CachedRecord)items.elementAt(index); 

				// A contact name, when present, replaces the passed value. Without one, kind 3 on
				// a profile of kind 2 uses the fixed string instead.
				String itemValue = item.profile.getContactName();
				if(itemValue == null) 
				{
					if(kind == 3 && item.profile.getKind() == 2)
						value = UiHelper.getString(135);
				}
				else 
					value = itemValue;
				playAlert = item.profile.update(kind, value, name.trim(), subHeader, setting, url, urlType, imageUrl);
				// Only identifier 3 moves the selection to the new tab.
				if(identifier == 3)
					selectIndex(index);
			}
			else
			{	
				if(identifier <= 1) 
				{
					// An address-based update whose value equals the address shows the contact
					// name instead.
					if(address.equals(value))
						value = item.profile.getContactName();	
					playAlert = item.profile.update(kind, value, name.trim(), subHeader, setting, url, urlType, imageUrl);
				}
				else 
				{
					if(header.equals(value))
					{
						kind = 3; 
						if(identifier == 2) 
							value = UiHelper.getString(135);
					}
					playAlert = item.profile.update(kind, value, name.trim(), subHeader, setting, url, urlType, imageUrl);
				}
			}
			// The selected tab is explicitly unchecked and any other updated tab is checked, so
			// new activity is flagged only where the user is not looking.
			if(selected != index)
				setItemChecked(index, true);
			else 
				setItemChecked(index, false);
			if(MainScreen.getSetting(2) == 1 && playAlert && (System.currentTimeMillis() - lastAlertTime) > 2000)
			{
				lastAlertTime = System.currentTimeMillis();
				AlertType.INFO.playSound(host.display);
			}
		}	
	}
	// builds a menu listing the items
	public final CachedRecord buildItemList()            
	{
		synchronized (items)
		{
			// Only types 3 to 6 get entries. Each entry carries its list index i so a choice maps
			// back to the tab, and checked tabs are marked with "*". Every type 4 entry shares the
			// same fixed label.
			CachedRecord parent = new CachedRecord(47, UiHelper.getString(9), (byte)0);
			CachedRecord item;
			for(int i = 0; i < items.size(); i++)
				switch ((item = (CachedRecord)items.elementAt(i)).type)
			{
				case 3: parent.addEntry(58, item.profile.getContactName(), (byte)1, item.isChecked() ? "*" : null, i, false, null); break;
				case 4: parent.addEntry(57, UiHelper.getString(135), (byte)1, item.isChecked()  ? "*" : null, i, false, null); break;
				case 5: parent.addEntry(57, item.profile.header, (byte)1, item.isChecked() ? "*" : null, i, false, null); break;
				case 6: parent.addEntry(58, item.profile.getContactName(), (byte)1, item.isChecked() ? "*" : null, i, false, null); break;
			}
			parent.build();
			return parent;
		}
	}
	
	/**
	 * Draws one tab at x ox and returns its width so paint can advance. For an unselected tab at
	 * ox 7 with width 21, the left edge is at 7, the right edge at 26 and the fill spans 8 to 25.
	 * Only the selected tab gets a label.
	 */
	private int drawItem(int ox, int index, boolean selected, Graphics screen)
	{
		int width = !selected ? rowWidth : selectedWidth;
		
		if(selected)
			screen.setColor(UiHelper.getColor(14));
		else 
			screen.setColor(UiHelper.getColor(15));
		screen.drawLine(ox, 2, ox, MainScreen.screenHeight - 1); 
		screen.drawLine(ox + 1, 1, ox + width - 1 - 2, 1); 
		screen.drawLine(ox + width - 1 - 1, 2, ox + width - 1 - 1, MainScreen.screenHeight - 1); 
		
		
		if(selected)
			screen.setColor(UiHelper.getColor(7));
		else 
			screen.setColor(UiHelper.getColor(10));
		// This top line is drawn over again in colour 13 when the tab is checked in check mode.
		screen.drawLine(ox + 1, 2, ox + width - 1 - 2, 2); 
		
		
		if(!selected)
		{
			// The checked highlight shows only while host.checkMode is on; otherwise a checked tab
			// looks like a normal one.
			if(((CachedRecord)items.elementAt(index)).isChecked() && host.checkMode)
			{
				screen.setColor(UiHelper.getColor(13));
				screen.drawLine(ox + 1, 2, ox + width - 1 - 2, 2); 
				for(int i = 0; i < MainScreen.screenHeight - 3; i++)
				{
					screen.setColor(highlightGradient[i]);
					screen.drawLine(ox + 1, i + 3, ox + width - 1 - 2, i + 3); 
				}
			}
			else 
				for(int i = 0; i < MainScreen.screenHeight - 3; i++)
				{
					screen.setColor(normalGradient[i]);
					screen.drawLine(ox + 1, i + 3, ox + width - 1 - 2, i + 3); 
				}
		}
		else 
		{
			for(int i = 0; i < MainScreen.screenHeight - 3; i++)
			{
				screen.setColor(selectedGradient[i]);
				screen.drawLine(ox + 1, i + 3, ox + width - 1 - 2, i + 3); 
			}
		}
		
		
		// The baseline is drawn on both sides of the selected tab but not under it, leaving a gap
		// as wide as the tab.
		if(selected)
		{
			screen.setColor(UiHelper.getColor(14));
			screen.drawLine(0, MainScreen.screenHeight - 1, ox, MainScreen.screenHeight - 1); 
			screen.drawLine(ox + width - 1, MainScreen.screenHeight - 1, MainScreen.screenWidth, MainScreen.screenHeight - 1); 
		}
		
		// These defaults remain for any type outside 1 to 8.
		int imageIndex = 0; String value = UiHelper.getString(128);
		switch(((CachedRecord)items.elementAt(index)).type)
		{
			case 1:         imageIndex = 52; value = UiHelper.getString(128); break;
			case 2:         imageIndex = 53; value = UiHelper.getString(324); break;
			case 3:
			case 6:         imageIndex = 58; value = ((CachedRecord)items.elementAt(index)).profile.getContactName(); break;
			case 4:         imageIndex = 57; value = UiHelper.getString(135); break;
			case 5:         imageIndex = 57; value = ((CachedRecord)items.elementAt(index)).profile != null ? ((CachedRecord)items.elementAt(index)).profile.header : UiHelper.getString(66); break;
			case 7:         imageIndex = 56; value = getItemData(index).getCurrentTitle(); break;
			case 8:         imageIndex = 54; value = ((CachedRecord)items.elementAt(index)).profile != null ? ((CachedRecord)items.elementAt(index)).profile.header : UiHelper.getString(66); break;
		}
		
		UiHelper.drawIcon(screen, imageIndex, ox + 1 + 3, 4); //draw the icon
		
		if(selected) //draw the text
		{
			screen.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
			// The label starts at ox + 19, right of the icon drawn at ox + 4, and is cut to width
			// - 22 pixels so it stays inside the right edge.
			value = UiHelper.ellipsize(value, width - 12 - 1 - 9, screen);
			screen.setColor(UiHelper.getColor(17));
			screen.drawString(value, ox + 1 + 6 + 12, 3, (Graphics.TOP | Graphics.LEFT));
		}
		return width;
	}
	
	/**
	 * Picks the label text the same way drawItem does and measures it in MainScreen.smallFont. An
	 * empty list measures the default string. Callers hold the items lock.
	 */
	private int measureSelectedWidth() //width of the selected item's label
	{
		String value = UiHelper.getString(128);
		if(items.size() > 0) switch(((CachedRecord)items.elementAt(selected)).type)
		{
			case 1:         value = UiHelper.getString(128); break;
			case 2:         value = UiHelper.getString(324); break;
			case 3:
			case 6:         value = ((CachedRecord)items.elementAt(selected)).profile.getContactName(); break;
			case 4:         value = UiHelper.getString(135); break;
			case 5:         value = ((CachedRecord)items.elementAt(selected)).profile != null ? ((CachedRecord)items.elementAt(selected)).profile.header : UiHelper.getString(66); break;
			case 7:         value = getItemData(selected).getCurrentTitle(); break;
			case 8:         value = ((CachedRecord)items.elementAt(selected)).profile != null ? ((CachedRecord)items.elementAt(selected)).profile.header : UiHelper.getString(66); break;
		}
		return MainScreen.smallFont.stringWidth(value);
	}
	
	public final void paint(Graphics screen)
	{
		synchronized (items)
		{
			// The background is repainted over every line first, so tabs and markers are drawn on
			// a fresh surface.
			for(int i = 0; i < MainScreen.screenHeight; i++)
			{
				screen.setColor(backgroundGradient[i]);
				screen.drawLine(0, i, MainScreen.screenWidth, i); 
			}
			// left-side indicator for hidden checked items
			if(firstVisible > 0)
			{
				boolean drawn = false;
				for(int i = 0; i < firstVisible; i++) 
					if(((CachedRecord)items.elementAt(i)).isChecked() && selected != i)
					{
						if(host.checkMode)
						{
							UiHelper.drawCheckbox(screen, true, 0, (MainScreen.screenHeight / 2) - 6);
							drawn = true;
						}
						break;
					}
				if(!drawn)
					UiHelper.drawCheckbox(screen, false, 0, (MainScreen.screenHeight / 2) - 6);
			}
			//draw the same on the right side
			if(lastVisible < items.size() - 1)
			{
				boolean drawn = false;
				for(int i = items.size() - 1; i > lastVisible; i--) 
					if(((CachedRecord)items.elementAt(i)).isChecked() && selected != i)
					{
						if(host.checkMode)
						{
							UiHelper.drawRadio(screen, true, MainScreen.screenWidth - 12, (MainScreen.screenHeight / 2) - 6);
							drawn = true;
						}
						break;
					}
				if(!drawn)
					UiHelper.drawRadio(screen, false, MainScreen.screenWidth - 12, (MainScreen.screenHeight / 2) - 6);
			}
			
			// Rows are laid out left to right. Each unselected row takes rowWidth pixels, and the
			// selected row's slot takes selectedWidth. The selected row is drawn last at selectedX
			// so its frame and bottom line sit on top of its neighbours.
			int ox = 7;
			// Works because every tab left of the selection takes rowWidth. For example,
			// firstVisible 2 and selected 4 give 7 + 2 * 21 = 49.
			int selectedX = 7 + (selected - firstVisible) * rowWidth;
			for(int i = firstVisible; i <= lastVisible; i++)
				if(i != selected) 
					ox += drawItem(ox, i, false, screen);
				else 
					ox += selectedWidth;
			drawItem(selectedX, selected, true, screen);
		}
	}
	/**
	 * Selecting outside the range makes the chosen index the new right edge. The width is
	 * recomputed, the screen id stored and the tab unchecked. run() is woken only for types 1, 2,
	 * 7 and 8, and only when the index really changed.
	 */
	public final void selectIndex(int index)
	{
		synchronized (items)
		{
			int oldSelection = selected;
			selected = index;
			// For example, with range 0 to 4, visibleCount 5 and index 7, lastVisible becomes 7
			// and firstVisible 3.
			if(selected > lastVisible || selected < firstVisible)
				lastVisible = selected;
			layoutSelected(measureSelectedWidth()); 
			updateFirstVisible();
			updateLastVisible();
			applyItemScreen(selected);
			setItemChecked(selected, false);
			if(getItemType(selected) == 7 || getItemType(selected) == 8 || getItemType(selected) == 1 || getItemType(selected) == 2)
			{
				if(oldSelection != index)
				{
					pendingRedraw = true;
					// notify must be called while holding this object's monitor, hence the inner
					// synchronized block.
					try { synchronized (this) { this.notify(); } } catch (Exception exception) { }
				}
			}
			else 
				pendingRedraw = false;
		}
	}
	/**
	 * Direction 1 moves left and wraps from 0 to the last tab; direction 2 moves right and wraps
	 * from the last tab to 0. Other values only re-apply the current state.
	 */
	public final void moveSelection(int direction) //move selection in the two directions
	{
		synchronized (items)
		{
			switch(direction)
			{
				case 1:
					if(selected != 0)
					{
						selected -= 1;
						// Scrolling left makes the new selection the left edge, for example
						// firstVisible 3 and selected 3 becoming range 2 to 6 with visibleCount 5.
						if(selected < firstVisible)
						{
							firstVisible = selected;
							updateLastVisible();
						}
					}
					else 
					{
						selected = items.size() - 1;
						lastVisible = selected;
						updateFirstVisible();
					}
				break;
				case 2:
					if(selected != items.size() - 1)
					{
						selected += 1;
						if(selected > lastVisible) 
						{
							lastVisible = selected;
							updateFirstVisible();
						}
					}
					else 
					{
						selected = 0;
						firstVisible = 0;
						updateLastVisible();
					}
				break;
			}
			applyItemScreen(selected);
			layoutSelected(measureSelectedWidth());
			setItemChecked(selected, false);
			// Unlike selectIndex, this wakes run() for types 1, 2, 7 and 8 even when the index
			// ended up unchanged.
			if(getItemType(selected) == 7 || getItemType(selected) == 8 || getItemType(selected) == 1 || getItemType(selected) == 2)
			{
				pendingRedraw = true;
				try { synchronized (this) { this.notify(); } } catch (Exception e) { }
			}
			else 
				pendingRedraw = false;
		// An immediate refresh; the thread adds a second one once the selection settles.
		host.refresh(Integer.MAX_VALUE);
		}
	}
	/**
	 * Tells the host that every type 5 item's room is expanded.
	 */
	public final void reloadFlags()
	{
		synchronized (items)
		{
			for(int i = 0; i < items.size(); i++)
				if(((CachedRecord)items.elementAt(i)).type == 5)
					host.setExpanded(((CachedRecord)items.elementAt(i)).profile.header, true);
		}
	}
	/**
	 * Sleeps until notified, then reads selected every 400 ms until two reads agree. Moves at 0
	 * and 300 ms are seen as a change at 400 and as settled at 800, when pendingRedraw is cleared
	 * and the host refreshed. Any exception, InterruptedException included, is swallowed and the
	 * loop waits again.
	 */
	public void run()
	{
		while (true)
			try
		{
			synchronized(this) 
			{
				idle = true;
				this.wait(); 
			}
			idle = false;
			int previous = this.selected;
			// wait until the selection stops changing
			while (true)
			{
				Thread.sleep(400);
				if(this.selected != previous)
					previous = this.selected;
				else
					break;
			}
			pendingRedraw = false;
			host.refresh(Integer.MAX_VALUE);
		}
		catch (Exception exception) { }
	}
}
