/*
 * Checks the state right after start: the main screen is current, with two tabs of types 1 and 8
 * and the first one selected, and strings are found by id.
 */
package com.quavovia.Roshan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import unnamed.ItemListView;

public class RoshanTest {

    @Test
    public void startShowsMainScreenWithTheDefaultTabs() throws Exception {
        MainScreen screen = Emulator.start();
        assertSame(screen, screen.display.getCurrent());
        ItemListView tabs = screen.itemList;
        assertEquals(2, tabs.items.size());
        assertEquals(1, tabs.getItemType(0));
        assertEquals(8, tabs.getItemType(1));
        assertEquals(0, tabs.selected);
        assertEquals("#128", UiHelper.getString(128));
    }
}
