import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class MainMenuTest {
    @Before
    public void setUp() throws Exception {
        Harness.start();
    }

    @Test
    public void startShowsMainMenu() throws Exception {
        MainMenu menu = (MainMenu) bluelava.topScreen();
        int[] rgb = Harness.screen();
        // the logo's colour, the subtitle's, the entries'
        assertTrue(Harness.count(rgb, 0x2878dc, 0, 40) > 1000);
        assertTrue(Harness.count(rgb, 0xffe060, 30, 50) > 10);
        assertTrue(Harness.count(rgb, 0xb0c0d8, menu.menuY - 85, 160) > 100);
    }
}
