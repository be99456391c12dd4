/*
 * Checks three helpers: JsonMapper filling and writing nested objects, lists and maps;
 * ConfigHelper.needRefresh against the stored config version and time; and
 * CommonUtils.matchDomain.
 */
package cn.jiguang.jmlinksdk;

import static org.junit.Assert.*;

import cn.jiguang.jmlinksdk.core.JMlinkInterfaceImpl;
import cn.jiguang.jmlinksdk.models.report.JMLinkEvent;
import cn.jiguang.jmlinksdk.models.response.DplsConfigResponse;
import cn.jiguang.jmlinksdk.models.response.SdkConfigResponse;
import cn.jiguang.jmlinksdk.utils.CommonUtils;
import cn.jiguang.jmlinksdk.utils.ConfigHelper;
import cn.jiguang.jmlinksdk.utils.JsonMapper;
import cn.jiguang.jmlinksdk.utils.LocalStorage;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void jsonMapperFillsNestedListsAndMaps() throws Exception {
        // The second dpls entry lacks dp and is still expected to map, with k=b.
        DplsConfigResponse dpls = JsonMapper.fromJson(new JSONObject(
                "{\"code\":0,\"dpls\":[{\"k\":\"a\",\"dp\":\"d://1\"},{\"k\":\"b\"}]}"), DplsConfigResponse.class);
        assertEquals("d://1", dpls.getDPLs().get(0).dp);
        assertEquals("b", dpls.getDPLs().get(1).k);

        JMLinkEvent event = JsonMapper.fromJson(new JSONObject(
                "{\"ps\":{\"id\":\"42\"},\"fsApp\":1,\"deviceInfo\":{\"localIP\":[\"10.0.0.2\"],\"dpr\":2.5}}"),
                JMLinkEvent.class);
        assertEquals(Map.of("id", "42"), event.ps);
        assertEquals(List.of("10.0.0.2"), event.deviceInfo.localIP);
        // dpr arrives as a JSON double and is expected as the float 2.5.
        assertEquals(2.5f, event.deviceInfo.dpr, 0f);

        JSONObject back = new JSONObject(JsonMapper.toJson(event));
        assertEquals("42", back.getJSONObject("ps").getString("id"));
        assertEquals("10.0.0.2", back.getJSONObject("deviceInfo").getJSONArray("localIP").getString(0));
        // ot was never given, so toJson is expected to leave the key out rather than write it.
        assertFalse(back.has("ot"));
    }

    @Test
    public void configNeedsRefreshWhenMissingOfAnotherVersionOrADayOld() {
        // Set as storeConfig does before LocalStorage is used.
        JMlinkInterfaceImpl.appContext = SdkTestSupport.app();
        SdkConfigResponse config = ConfigHelper.defaultConfig();
        LocalStorage.getInstance().setConfigVersion("1.2.3");
        LocalStorage.getInstance().setConfigTime(CommonUtils.currentTime());
        // A stored version of 1.2.3 with a time of now needs no refresh, and each check after this
        // breaks one of those conditions.
        assertFalse(ConfigHelper.needRefresh(config));
        assertTrue(ConfigHelper.needRefresh(null));
        // 24*60*60 = 86400 back, the day of the test's name, which takes currentTime in seconds.
        LocalStorage.getInstance().setConfigTime(CommonUtils.currentTime() - 24 * 60 * 60);
        assertTrue(ConfigHelper.needRefresh(config));
        LocalStorage.getInstance().setConfigTime(CommonUtils.currentTime());
        // A stored version of 1.2.2 also needs a refresh.
        LocalStorage.getInstance().setConfigVersion("1.2.2");
        assertTrue(ConfigHelper.needRefresh(config));
    }

    @Test
    public void matchDomainTakesTheDomainAndItsSubdomains() {
        assertTrue(CommonUtils.matchDomain("shop.com", "shop.com"));
        assertTrue(CommonUtils.matchDomain("go.shop.com", "shop.com"));
        // A subdomain must end in a dot plus the domain. So myshop.com fails, and
        // shop.com.evil.org fails because it only starts with the domain.
        assertFalse(CommonUtils.matchDomain("myshop.com", "shop.com"));
        assertFalse(CommonUtils.matchDomain("shop.com.evil.org", "shop.com"));
    }
}
