/*
 * Checks JMlinkInterfaceImpl before and after init, with the app key given as manifest meta-data.
 * It also checks that setDebugMode decides whether Logger.debug lines reach the log.
 */
package cn.jiguang.jmlinksdk;

import static cn.jiguang.jmlinksdk.SdkTestSupport.app;
import static org.junit.Assert.*;

import cn.jiguang.jmlinksdk.api.JMLinkResponseObj;
import cn.jiguang.jmlinksdk.core.JMlinkInterfaceImpl;
import cn.jiguang.jmlinksdk.log.Logger;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SdkStartTest {

    @Test
    public void initWithAndWithoutAppKey() {
        JMlinkInterfaceImpl sdk = new JMlinkInterfaceImpl();
        List<JMLinkResponseObj> answers = new ArrayList<>();
        sdk.register(answers::add);
        // Before init, registering a listener already delivers one response, with source UNKNOWN.
        assertEquals(JMLinkResponseObj.Source.UNKNOWN, answers.get(0).source);
        assertNull(sdk.getParams());
        assertFalse(sdk.needRouter());
        assertFalse(sdk.init(null));

        SdkTestSupport.giveAppKey("key-1");
        assertTrue(sdk.init(app()));
        assertEquals("key-1", Logger.getInstance().getAppKey());
        assertTrue(sdk.needRouter());
        assertNotNull(sdk.getParams());
        // A second init with another key still returns true, but Logger keeps the first key.
        SdkTestSupport.giveAppKey("key-2");
        assertTrue(sdk.init(app()));
        assertEquals("key-1", Logger.getInstance().getAppKey());

        // Without a key, init still returns true, Logger's key is null and the first Logger line
        // names JMLINK_APPKEY.
        SdkTestSupport.giveAppKey(null);
        JMlinkInterfaceImpl noKey = new JMlinkInterfaceImpl();
        assertTrue(noKey.init(app()));
        assertNull(Logger.getInstance().getAppKey());
        assertTrue(ShadowLog.getLogsForTag("Logger").get(0).msg.contains("JMLINK_APPKEY"));
    }

    @Test
    public void debugModeSwitchesDebugLines() {
        JMlinkInterfaceImpl sdk = new JMlinkInterfaceImpl();
        sdk.setDebugMode(true);
        Logger.getInstance().debug("T", "shown", null);
        sdk.setDebugMode(false);
        Logger.getInstance().debug("T", "hidden", null);
        // Only the line written while debug mode was on is expected in the log.
        assertEquals(1, ShadowLog.getLogsForTag("T").size());
        assertEquals("shown", ShadowLog.getLogsForTag("T").get(0).msg);
    }
}
