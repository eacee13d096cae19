package unnamed;

import java.util.Hashtable;

/**
 * A table of values keyed by short: colours as Integer, images as byte[], strings, and the
 * record id and time stamp of a cache record that the worker registers.
 */
public final class RecordStore2
{
	private Hashtable values = new Hashtable();

	public final void put(short id, Object value)
	{
		// Keys are boxed as Short, and lookup boxes the same way, so equal ids find the same
		// value.
		values.put(new Short(id), value);
	}
	public final Object lookup(short id) // the value, or null
	{
		return values.get(new Short(id));
	}
	public final int getInteger(short id)
	{
		// An absent id throws NullPointerException here, and a value of another type throws
		// ClassCastException. getString and getBytes return null when the id is absent.
		return ((Integer)lookup(id)).intValue();
	}
	public final long getLong(short id)
	{
		return ((Long)lookup(id)).longValue();
	}
	public final String getString(short id)
	{
		return (String)lookup(id);
	}
	public final byte[] getBytes(short id)
	{
		return (byte[])lookup(id);
	}
}
