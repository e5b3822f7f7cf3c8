/*
 * Calls NetUtil directly against the server field from AppTest, with no screens. The tests cover
 * the home layout data, query and form encoding including null values, attaching a stored or
 * passed token, failures returning null, and caching of hint responses that stays readable after
 * the server stops.
 */
package com.sollerix.fanli.android;

import com.sollerix.fanli.android.account.AccountManager;
import com.sollerix.fanli.android.network.NetUtil;

import org.json.JSONObject;
import org.junit.Test;

import java.util.TreeMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class NetUtilTest extends AppTest {

    @Test
    public void homeLayoutComesFromTheStandIn() throws Exception {
        JSONObject data = new JSONObject(NetUtil.httpGet(context, "/api/home/indexV2", null)).getJSONObject("data");
        assertEquals(0, data.getJSONArray("classifications").getJSONObject(0).getInt("id"));
        assertTrue(data.getJSONArray("subjects").length() >= 3);
        assertTrue(data.getJSONArray("banners").length() > 0);
    }

    @Test
    public void queryAndFormFieldsAreEncoded() throws Exception {
        TreeMap<String, String> params = new TreeMap<>();
        params.put("keyword", "连衣裙");
        params.put("page", "1");
        params.put("order", "desc");
        // A null value in the query map still gives a search answer with goods.
        params.put("coupon", null);
        JSONObject search = new JSONObject(NetUtil.httpGet(context, "/api/search/taobao", params));
        assertTrue(search.getJSONObject("data").getJSONArray("goods").length() > 0);

        TreeMap<String, String> form = new TreeMap<>();
        form.put("phone", SEED_PHONE);
        form.put("code", "000000");
        form.put("device", "d1");
        // A null form gives a response whose message starts with "缺少参数".
        String empty = NetUtil.httpPost(context, "/api/phone/signin", null);
        assertTrue(new JSONObject(empty).getString("message").startsWith("缺少参数"));
        JSONObject signin = new JSONObject(NetUtil.httpPost(context, "/api/phone/signin", form));
        assertEquals("验证码错误或已过期", signin.getString("message"));
    }

    @Test
    public void storedTokenIsAttachedAndPassedTokenIsUsed() throws Exception {
        // Before sign-in there is no stored token, and the detail request answers state 401.
        assertEquals(401, new JSONObject(NetUtil.httpGet(context, "/api/account/detail", null)).getInt("state"));
        String token = signIn().getAccessToken();
        JSONObject detail = new JSONObject(NetUtil.httpGet(context, "/api/account/detail", null));
        assertEquals("FANLI001", detail.getJSONObject("data").getString("code"));

        // Logout removes the stored token, so any success of the bind request below must come from
        // the token passed to httpPostWithToken.
        AccountManager.getInstance(context).logout();
        TreeMap<String, String> params = new TreeMap<>();
        params.put("code", "wx-other");
        JSONObject bind = new JSONObject(NetUtil.httpPostWithToken(context, "/api/wechat/bind", params, token));
        assertTrue(bind.getInt("state") != 401);
    }

    @Test
    public void failureGivesNull() {
        // An unknown path and a stopped server both give null rather than throwing.
        assertNull(NetUtil.httpGet(context, "/api/no/such/path", null));
        server.stop();
        assertNull(NetUtil.httpGet(context, "/api/home/indexV2", null));
    }

    @Test
    public void hintsAreCachedByGetRequest() throws Exception {
        assertNull(NetUtil.getCachedHints(context, "连衣裙"));
        TreeMap<String, String> params = new TreeMap<>();
        params.put("keyword", "连衣裙");
        // getRequest stores the hint body. Once the server is stopped, getCachedHints can only
        // return it from the cache. Hot words were never requested, so they stay null.
        String body = NetUtil.getRequest(context, "/api/search/hint", params);
        assertNotNull(body);
        server.stop();
        assertEquals(body, NetUtil.getCachedHints(context, "连衣裙"));
        assertNull(NetUtil.getCachedHotWords(context));
    }
}
