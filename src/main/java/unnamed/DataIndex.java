package unnamed;

import java.util.Hashtable;

/**
 * The contact index: one table in memory, shared by every instance.
 */
public final class DataIndex
{
	/**
	 * Static, so a profile added through any instance is seen by all. Id 42 is stored under "42",
	 * and a repeated id replaces the earlier profile.
	 */
	private static Hashtable profiles = new Hashtable();

	public static void processProfile(UserProfile profile)
	{
		profiles.put(toKey(profile.id), profile);
	}
	public static String toKey(int id)
	{
		return Integer.toString(id);
	}
	public final UserProfile getProfile(String key) // the stored profile, or null
	{
		return (UserProfile)profiles.get(key);
	}
}
