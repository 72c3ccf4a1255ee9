/*
 * Checks that DBAdapter's offline command queue gives back saved commands in the order they were
 * inserted, splits off the first word as the command name, and drops one entry chosen by the start
 * of its text.
 */
package ru.talmefen.tadriver.nonmarket;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class DBAdapterTest {
    @Test
    public void offlineQueueKeepsOrderAndRemovesByPrefix() {
        DBAdapter db = new DBAdapter(RuntimeEnvironment.getApplication());
        // The trailing space on this entry is expected to be gone when it is read back, as the
        // commandWithParams assertion below shows.
        db.insertCommand("taximeter mode=full&order_id=7&sum=120 ");
        db.insertCommand("arrived_at_the_boarding 7");
        db.insertCommand("taximeter mode=full&order_id=8&sum=40");

        ArrayList<DBAdapter.SavedCommand> commands = db.get_commands();
        assertEquals(3, commands.size());
        assertEquals("taximeter", commands.get(0).command);
        assertEquals("taximeter mode=full&order_id=7&sum=120", commands.get(0).commandWithParams);
        assertEquals("arrived_at_the_boarding", commands.get(1).command);

        // Only the beginning of the first entry's text is passed, and the order 8 taximeter entry
        // must survive, so removal has to match this prefix and not every taximeter command.
        db.removeCommand("taximeter mode=full&order_id=7");
        commands = db.get_commands();
        assertEquals(2, commands.size());
        assertEquals("arrived_at_the_boarding 7", commands.get(0).commandWithParams);
        assertEquals("taximeter mode=full&order_id=8&sum=40", commands.get(1).commandWithParams);
    }
}
