package unnamed;

import com.quavovia.Roshan.MainScreen;

import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * One class in four roles: a cached record (UiHelper.saveRecord and loadRecord), a tab item of
 * ItemListView, the conversation a tab holds, and the menu that buildItemList makes.
 */
public final class CachedRecord
{
	// cached record; the type is also a tab's type and a menu's icon
	public int type;
	public String key, altKey, name;
	public Image image;
	public Image[] images;
	public byte[] data;
	// tab item: the conversation or the page it shows, and the unread mark
	public CachedRecord profile;
	public PageLoader page;
	private boolean checked;
	// conversation: header is the room name (null for a one-to-one chat)
	public String header, note;
	public int network;
	public Vector lines = new Vector(); // conversation lines, or menu entries
	private UserProfile contact;
	private int identifier;
	// menu, once built: the entries' labels and values
	public String[] labels;
	public int[] values;

	/**
	 * All fields keep their defaults, and lines starts empty.
	 */
	public CachedRecord(char defaults)
	{
	}
	public CachedRecord(int type, String key, String altKey, String name, Image image, Image[] images, byte[] data)
	{
		this.type = type;
		this.key = key;
		this.altKey = altKey;
		this.name = name;
		this.image = image;
		this.images = images;
		this.data = data;
	}
	public CachedRecord(int type, CachedRecord content)
	{
		this.type = type;
		this.profile = content;
	}
	public CachedRecord(PageLoader face)
	{
		// Type 7 is a page tab.
		this.type = 7;
		this.page = face;
	}
	public CachedRecord(UserProfile contact, int network, String header, int identifier, MainScreen host)
	{
		this.contact = contact;
		this.network = network;
		this.header = header;
		this.identifier = identifier;
	}
	/**
	 * The kind is kept where getKind reads it, so a menu answers getKind too.
	 */
	public CachedRecord(int icon, String title, byte kind)
	{
		this.type = icon;
		this.name = title;
		this.identifier = kind;
	}

	public final boolean isChecked()
	{
		return checked;
	}
	public final void setChecked(boolean checked)
	{
		this.checked = checked;
	}
	public final String getContactName() // the contact's name
	{
		return contact != null ? contact.name : null;
	}
	public final String getKey() // the contact's address on the conversation's network
	{
		return getAddress(network);
	}
	public final int getId()
	{
		// Needs a contact; unlike getContactName, this has no null check.
		return contact.id;
	}
	/**
	 * 1 or less for a one-to-one chat, 2 for a group (type 4) and 3 for a room (type 5).
	 */
	public final int getKind()
	{
		return identifier;
	}
	private String getAddress(int network)
	{
		if(contact == null)
			return null;
		// The networks are MainScreen.mapType's results. Any other network gives null.
		switch(network)
		{
			case 1: return contact.email;
			case 4: return contact.phone;
			case 5: return contact.country;
			case 6: return contact.city;
			case 7: return contact.website;
			case 8: return contact.region;
		}
		return null;
	}
	/**
	 * True when the contact's address on the network equals value; false with no contact.
	 */
	public final boolean setValue(int network, String value)
	{
		String address = getAddress(network);
		return address != null && address.equals(value);
	}
	/**
	 * Appends one line to the conversation. Answers whether the alert sound may play, which is
	 * for every line but a kind 3 notice.
	 */
	public final boolean update(int kind, String from, String text, String subHeader, short style, int url, int colour, String imageUrl)
	{
		// Readers take the fields by position: 0 kind, 1 sender, 2 text, 3 sub-header, 4 style, 5
		// url, 6 colour, 7 image URL.
		lines.addElement(new Object[] { new Integer(kind), from, text, subHeader, new Short(style), new Integer(url), new Integer(colour), imageUrl });
		return kind != 3;
	}
	public final void refresh() // a conversation that got a room name is a group
	{
		// This only ever raises a conversation to a group; it never lowers it.
		if(header != null)
			identifier = 2;
	}
	public final void addEntry(int icon, String label, byte kind, String mark, int value, boolean flag, CachedRecord submenu)
	{
		// Layout read by build: 0 label, 1 mark, 2 value.
		lines.addElement(new Object[] { label, mark, new Integer(value) });
	}
	public final void build() // the labels, each after its mark, and the values of the entries
	{
		// Run after the last addEntry; entries added later are left out of labels until build runs
		// again. A mark "*" with the label "555" gives "* 555", and a null mark gives the label
		// alone.
		labels = new String[lines.size()];
		values = new int[lines.size()];
		for(int i = 0; i < lines.size(); i++)
		{
			Object[] entry = (Object[])lines.elementAt(i);
			labels[i] = entry[1] != null ? entry[1] + " " + entry[0] : (String)entry[0];
			// The tabs menu hands values[i] to selectIndex when list row i is chosen.
			values[i] = ((Integer)entry[2]).intValue();
		}
	}
}
