package com.cymerio.engineermode.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.cymerio.engineermode.MultiDisplayActivity;
import com.cymerio.engineermode.R;
import com.cymerio.engineermode.ringlight.RingLightTest;
import com.cymerio.engineermode.socketcommand.FactoryToolRun;

import org.junit.Test;

/** The factory tool's display commands: the ring light's colours and the second display. */
public class DisplayCommandsTest extends FactoryToolRun {

    @Test
    public void ringLightCommandShowsTheToolsColourUntilItEndsIt() {
        assertEquals("parameter error!", send("ring_light 1 X"));
        assertEquals("ok", send("ring_light 2 G,display_id 0"));
        Activity ring = follow();
        assertTrue(ring instanceof RingLightTest);
        // no controls: the tool, not the keys, picks the colour
        assertEquals(View.INVISIBLE, ring.findViewById(R.id.multi_color_group).getVisibility());
        assertEquals("ok", send("ring_light 0"));
        follow();
        assertTrue(ring.isDestroyed());
    }

    @Test
    public void multiDisplayCommandOpensTheDialerOnTheSecondDisplay() throws Exception {
        assertEquals("ok", reply(sendLater("multi_display 5")));
        assertNotNull(MultiDisplayActivity.sInstance);
        assertNotNull(otherApp("com.android.dialer.TwelveKeyDialer"));
        assertEquals("ok", reply(sendLater("multi_display 0")));
        follow();
        assertNull(MultiDisplayActivity.sInstance);
    }
}
