/*
 * Starts the MIDlet through Host and checks that, past the splash, the main menu shows its title
 * and its four entries in order.
 */
package tests;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.List;

import org.junit.Test;

public class StartTest {
    @Test
    public void startsThroughTheSplashToTheMainMenu() throws Exception {
        Host.start();
        List menu = (List) Host.current();
        assertEquals("Mini Race Series", menu.getTitle());
        assertEquals(4, menu.size());
        assertEquals("New game", menu.getString(0));
        assertEquals("Top scores", menu.getString(1));
        assertEquals("Choose racer", menu.getString(2));
        assertEquals("Instructions", menu.getString(3));
    }
}
