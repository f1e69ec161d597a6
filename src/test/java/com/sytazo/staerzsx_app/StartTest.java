package com.sytazo.staerzsx_app;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends Rig {

    @Test
    public void startLinksToAdapter() throws Exception {
        linked("");
        assertEquals("1.0.0", main.AdapterVersion);
        assertNotNull(main.StopGo);
        assertEquals(4, main.tabLayout.getTabCount());
    }
}
