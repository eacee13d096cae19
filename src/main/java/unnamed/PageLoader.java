package unnamed;

import com.quavovia.Roshan.UiHelper;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;

/**
 * A page tab's loader: it queues URLs, loads them over HTTP one at a time and keeps the title of
 * the last page loaded.
 */
public final class PageLoader
{
	private Vector queue = new Vector();
	private String title;

	public PageLoader(String url) // a URL relative to Resources.baseUrl is joined onto it
	{
		// The title starts as the resolved URL, and getCurrentTitle returns it until a page gives
		// a title.
		title = UiHelper.resolveUrl(url, null);
		queue.addElement(title);
	}
	/**
	 * Loads the next queued URL and takes the text after its <title> tag as the current title.
	 * Returns false when the queue was empty, true when it handled a URL, loaded or not.
	 */
	public final boolean processQueue()
	{
		String url;
		// Only taking the head is locked; the load runs outside the lock. The URL leaves the queue
		// before loading starts, so a failed load is not retried.
		synchronized (queue)
		{
			if(queue.isEmpty())
				return false;
			url = (String)queue.elementAt(0);
			queue.removeElementAt(0);
		}
		InputConnection connection = null;
		InputStream in = null;
		try
		{
			connection = (InputConnection)Connector.open(url);
			in = connection.openInputStream();
			Vector tokens = UiHelper.readTokens(new InputStreamReader(in, "UTF-8"));
			// Stops one short because the title is the token after the tag. Only the first <title>
			// counts.
			for(int i = 0; i < tokens.size() - 1; i++)
				if(((String)tokens.elementAt(i)).toLowerCase().startsWith("<title"))
				{
					title = (String)tokens.elementAt(i + 1);
					break;
				}
		}
		catch (Exception e) { }
		finally
		{
			// Either one may be null when opening failed. The exception that then follows is
			// ignored.
			try { in.close(); } catch (Exception e) { }
			try { connection.close(); } catch (Exception e) { }
		}
		return true;
	}
	public final String getCurrentTitle() // the URL until a page gives a title
	{
		return title;
	}
}
