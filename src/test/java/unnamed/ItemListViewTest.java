/*
 * Tests for ItemListView, the tab list of conversations, groups, rooms and pages on the main
 * screen. Each test starts a new emulated screen and drives its tab list through updates, upserts,
 * the background worker, messages, selection moves, removals and page loads. It then checks the
 * tabs' count, types, values, selection and visible window. Static state shared across tests is
 * restored afterwards: MainScreen.settings[17], and Resources.baseUrl in the page test.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import javax.microedition.lcdui.Alert;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.quavovia.Roshan.Emulator;
import com.quavovia.Roshan.MainScreen;
import com.quavovia.Roshan.Resources;
import com.quavovia.Roshan.UiHelper;
import com.sun.net.httpserver.HttpServer;

public class ItemListViewTest {

    private MainScreen screen;
    /**
     * Taken from the screen rather than built alone, so selection and alerts act on the display
     * the screen owns.
     */
    private ItemListView tabs;

    @Before
    public void start() throws Exception {
        // The tests expect two tabs before any update, so the first new tab lands at index 2.
        screen = Emulator.start();
        tabs = screen.itemList;
    }

    @After
    public void restoreSettings() {
        // settings is a static array that outlives each screen;
        // theTabWindowFollowsAddsMovesAndRemoves sets this entry to 1, and resetting it keeps
        // later tests on the default.
        MainScreen.settings[17] = 0;
    }

    /** A one-to-one update on network 1 (email) or 4 (phone), or a group (2) or room (3) update. */
    private void update(int network, String address, int identifier, String header, String text) {
        // The text is padded with spaces, yet the assertions read it back bare, so they also check
        // that applyUpdate trims it.
        tabs.applyUpdate(1, -1, " " + text + " ", network, address, "from", identifier, header, null, (short) 0, -1, -1, null);
    }

    private static String lastText(CachedRecord conversation) {
        // Each line is an Object[]: slot 0 holds an Integer, slot 1 a string such as "#135", and
        // slot 2 the text.
        return (String) ((Object[]) conversation.lines.lastElement())[2];
    }

    private int field(String name) throws Exception {
        // Reads a private int field by reflection; getInt throws if the field is missing or not an
        // int.
        java.lang.reflect.Field field = ItemListView.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.getInt(tabs);
    }

    @Test
    public void updatesOpenATabAConversationAndMarkItUnread() throws Exception {
        update(1, "ann@example.org", 1, null, "hi");
        // Identifier 0 still joins ann's email tab, which ends with two lines.
        update(1, "ann@example.org", 0, null, "again");
        update(4, "ann@example.org", 1, null, "sms");
        update(0, null, 2, "team", "group");
        update(0, null, 3, "lobby", "room");
        // Two starting tabs plus ann by email (3), ann by phone (6), the group (4) and the room
        // (5) make six.
        assertEquals(6, tabs.items.size());
        assertEquals(3, tabs.getItemType(2));
        assertEquals(6, tabs.getItemType(3));
        assertEquals(4, tabs.getItemType(4));
        assertEquals(5, tabs.getItemType(5));
        CachedRecord ann = tabs.getItemValue(2);
        assertEquals("ann@example.org", ann.getContactName());
        assertEquals(2, ann.lines.size());
        assertEquals("again", lastText(ann));
        // Ann's tab stays checked (unread) because the update did not select it.
        assertTrue(tabs.getItem(2).isChecked());
        assertEquals(2, tabs.getItemValue(4).getKind());
        // only a room update moves the selection to its new tab
        assertEquals(5, tabs.selected);
        assertFalse(tabs.getItem(5).isChecked());
        assertEquals(2, tabs.indexOfName("ann@example.org"));
        assertEquals(3, tabs.indexOfItem(6, "ann@example.org"));
        assertEquals(4, tabs.indexOfItem(4, "team"));
        assertEquals(5, tabs.indexOfKey("lobby", 5));
        assertEquals(-1, tabs.indexOfType(2));
        // a known header adds to its tab; a header equal to the value is a notice
        tabs.applyUpdate(1, -1, "left", 0, null, "team", 2, "team", null, (short) 0, -1, -1, null);
        assertEquals(6, tabs.items.size());
        assertEquals(new Integer(3), ((Object[]) tabs.getItemValue(4).lines.lastElement())[0]);
        assertEquals("#135", ((Object[]) tabs.getItemValue(4).lines.lastElement())[1]);
    }

    @Test
    public void upsertSelectsTheContactOnItsNetworkOrOpensATab() throws Exception {
        update(1, "ann@example.org", 1, null, "hi");
        UserProfile ann = new UserProfile("Ann", 3, -1);
        ann.setValue(57, "ann@example.org");
        ann.setValue(59, "555");
        // Network 1 finds the email tab already at index 2, so no tab is added and selecting it
        // clears its check.
        tabs.upsertItem(ann, 1);
        assertEquals(3, tabs.items.size());
        assertEquals(2, tabs.selected);
        assertFalse(tabs.getItem(2).isChecked());
        // the same contact on another network is another conversation
        tabs.upsertItem(ann, 4);
        assertEquals(4, tabs.items.size());
        assertEquals(6, tabs.getItemType(3));
        assertEquals(3, tabs.selected);
        assertEquals("555", tabs.getItemValue(3).getKey());
    }

    @Test
    public void workerMakesContactsKnownAndRegistersRecordStores() throws Exception {
        UserProfile bob = new UserProfile("Bob", 7, -1);
        screen.worker.enqueue(bob);
        RecordStore2 record = new RecordStore2();
        record.put((short) 1, new Integer(12));
        record.put((short) 2, new Long(99));
        screen.worker.enqueue(record);
        // the worker takes the profile before the record, and saves the index right after
        for (int i = 0; i < 100 && Resources.storeNames.get(new Long(99)) == null; i++) {
            Thread.sleep(50);
        }
        Thread.sleep(300);
        // Contact id 7 matches Bob's profile, so the tab shows "Bob" rather than the address.
        tabs.applyUpdate(1, 7, "hi", 1, "bob@example.org", "bob@example.org", 1, null, null, (short) 0, -1, -1, null);
        CachedRecord conversation = tabs.getItemValue(2);
        assertEquals("Bob", conversation.getContactName());
        // The record mapped key 1 to 12 and key 2 to 99; the store name for 99 is "e12".
        assertEquals("e12", Resources.storeNames.get(new Long(99)));
        RecordStore index = RecordStore.openRecordStore(UiHelper.RECORDSTORE_URLS, false);
        assertEquals(Resources.storeNames.size(), index.getNumRecords());
        index.closeRecordStore();
        // Types 2 and 5 give the same notice.
        String[] notices = { "#166 Bob", "#165 Bob", "#164 Bob", "#163 Bob", "#165 Bob" };
        for (int type = 1; type <= 5; type++) {
            tabs.postStatusNotice(7, type);
            assertEquals(notices[type - 1], lastText(conversation));
        }
        assertEquals("#152", ((Object[]) conversation.lines.lastElement())[1]);
    }

    @Test
    public void messagesReachTheirTabsByKindAndKey() throws Exception {
        update(1, "ann@example.org", 1, null, "hi");
        update(0, null, 3, "lobby", "room");
        // Kind 0 reaches the email tab; the room tab keeps its single line.
        tabs.sendTextToItems("offline", 0);
        assertEquals("offline", lastText(tabs.getItemValue(2)));
        assertEquals(1, tabs.getItemValue(3).lines.size());
        // Returns true only when a tab with that key exists, so "hall" fails.
        assertTrue(tabs.updateKeyItem("lobby", 1, "topic", 0));
        assertEquals("topic", lastText(tabs.getItemValue(3)));
        assertFalse(tabs.updateKeyItem("hall", 1, "topic", 0));
        tabs.reloadFlags();
        assertEquals(Boolean.TRUE, screen.expanded.get("lobby"));
        // a field code is mapped to its network before the match; the tab becomes a group
        tabs.updateItemValue("team", "ann@example.org", (byte) 57);
        assertEquals(4, tabs.getItemType(2));
        assertEquals("team", tabs.getItemValue(2).header);
        assertEquals(2, tabs.getItemValue(2).getKind());
        assertEquals(2, tabs.indexOfItem(4, "team"));
    }

    @Test
    public void theTabWindowFollowsAddsMovesAndRemoves() throws Exception {
        // Five room tabs make seven in all; the last one added is selected and the window spans
        // indices 2 to 6.
        for (int i = 0; i < 5; i++) {
            update(0, null, 3, "room" + i, "hi");
        }
        assertEquals(6, tabs.selected);
        assertEquals(2, field("firstVisible"));
        assertEquals(6, field("lastVisible"));
        // Direction 2 from the last tab wraps to 0, and direction 1 from 0 wraps back to 6, each
        // time moving the five-tab window to include the selection.
        tabs.moveSelection(2);
        assertEquals(0, tabs.selected);
        assertEquals(0, field("firstVisible"));
        assertEquals(4, field("lastVisible"));
        tabs.moveSelection(1);
        assertEquals(6, tabs.selected);
        assertEquals(2, field("firstVisible"));
        tabs.selectIndex(4);
        // Removing a tab before the selected one shifts the selection from 4 to 3 and the window
        // from 2–6 to 1–5.
        tabs.removeItem(2);
        assertEquals(3, tabs.selected);
        assertEquals("room2", tabs.getItemValue(3).header);
        assertEquals(1, field("firstVisible"));
        assertEquals(5, field("lastVisible"));
        // Index -1 removes nothing.
        tabs.removeItem(-1);
        assertEquals(6, tabs.items.size());
        MainScreen.settings[17] = 1;
        // With settings[17] set to 1, clear leaves three tabs, the third of type 2.
        tabs.clear();
        assertEquals(3, tabs.items.size());
        assertEquals(2, tabs.getItemType(2));
    }

    @Test
    public void theTwentySeventhTabIsRefusedWithOneAlert() throws Exception {
        // Indices 2 through 25 add 24 tabs, reaching 26; the next one is refused.
        for (int i = 2; i < 26; i++) {
            assertTrue(tabs.addItem(5, null, null, false));
        }
        assertFalse(tabs.addItem(5, null, null, false));
        assertTrue(Emulator.shown(screen.display) instanceof Alert);
        screen.display.setCurrent(screen);
        // Resets what the emulator reports as shown, so the next check sees whether a second alert
        // appears.
        Emulator.shown(screen.display);
        assertFalse(tabs.addItem(5, null, null, false));
        assertSame(screen, Emulator.shown(screen.display));
        // Freeing one slot lets a tab be added again.
        tabs.removeItem(25);
        assertTrue(tabs.addItem(5, null, null, false));
    }

    @Test
    public void aPageTabShowsItsUrlThenThePageTitle() throws Exception {
        // Port 0 on loopback lets the system pick a free port.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] page = "<html><head>\n<title>Front page</title></head><body>hi</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        String baseUrl = Resources.baseUrl;
        try {
            Resources.baseUrl = "http://localhost:" + server.getAddress().getPort();
            PageLoader page = new PageLoader("news/index.html");
            tabs.addItem(7, null, page, false);
            // Until the page loads, its title is the full URL built from baseUrl and the path.
            assertEquals(Resources.baseUrl + "/news/index.html", page.getCurrentTitle());
            assertEquals(2, tabs.indexOfFace(page));
            // The first call reports the page as active and leaves the served title in place; the
            // next call finds nothing active.
            assertTrue(tabs.hasActiveFace());
            assertEquals("Front page", page.getCurrentTitle());
            assertFalse(tabs.hasActiveFace());
            // a selected page that handled a URL is active as well
            PageLoader selectedPage = new PageLoader("news/other.html");
            // The last argument selects the tab, and a selected page is reported active again.
            tabs.addItem(7, null, selectedPage, true);
            assertTrue(tabs.hasActiveFace());
            assertEquals("Front page", selectedPage.getCurrentTitle());
        } finally {
            // baseUrl is static, so it is restored even when an assertion fails.
            Resources.baseUrl = baseUrl;
            server.stop(0);
        }
    }
}
