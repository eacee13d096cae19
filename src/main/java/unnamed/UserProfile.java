package unnamed;

/**
 * A contact, with its address on each network.
 */
public final class UserProfile
{
	public String name;
	public int id, x;
	public String email, phone, city, country, region, website;

	public UserProfile(String name, int id, int x)
	{
		this.name = name;
		this.id = id;
		this.x = x;
	}
	/**
	 * Stores the value under a field code: 57 email, 59 phone, 75 city, 77 country, 79 region and
	 * 81 website. Other codes are ignored.
	 */
	public final void setValue(int field, String value)
	{
		// These are the same codes MainScreen.mapType takes. Setting a field again replaces its
		// value.
		switch(field)
		{
			case 57: email = value; break;
			case 59: phone = value; break;
			case 75: city = value; break;
			case 77: country = value; break;
			case 79: region = value; break;
			case 81: website = value; break;
		}
	}
}
