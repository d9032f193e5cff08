/*
 * Tests the background service started at login, partly by talking to the stub server directly
 * over HTTP. The first test checks that the saved token matches the server's user record, and that
 * posting a booking with it raises a notification. It also checks that closing the server's
 * sockets toasts, clears the token and stops the service. The second test saves a wrong token
 * before opening the messages tab and expects the list still to load, through a new service
 * instance and a new token.
 */
package com.ixnelio.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;

import com.ixnelio.user.activity.IndexActivity;
import com.ixnelio.user.service.AiRenService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import apphost.AppRunner;
import apphost.Host;

/** Job 21: the socket service's token, notices, lost connection and the 107 restart with retry. */
@RunWith(AppRunner.class)
public class SocketTest {
    private static final String SERVICE = AiRenService.class.getName();

    /**
     * Sends one request to the stub server's API and parses the reply as JSON; when a body is
     * given, output is switched on and the body is written as UTF-8.
     */
    private static JSONObject call(String method, String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("https://www.service.example/api/v1.0/" + path).openConnection();
        c.setRequestMethod(method);
        if (body != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    @Test
    public void tokenStoredNoticeNotifiedLostConnectionStopsService() throws Exception {
        String phone = Steps.newUser();
        assertNotNull(Steps.loggedIn(phone));
        String token = Steps.prefs("config", "token");
        // GET user/{phone}/{password} returns the user in data[0], holding its token and id.
        JSONObject user = call("GET", "user/" + phone + "/123456", null).getJSONArray("data").getJSONObject(0);
        assertEquals(user.getString("u_token"), token);
        // The booking is posted with the user's own token and id; the server must answer code 100.
        assertEquals("100", call("POST", "bespoke", "{\"u_token\":\"" + token + "\",\"n_objectid\":\""
                + user.getString("u_id") + "\",\"o_w_kind\":\"a\"}").getString("code"));
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification comes through the service, so the manager is polled for one whose text
        // ends with the waiting notice.
        assertTrue(Host.runUntil(20000, () -> shadowOf(manager).getAllNotifications().stream().anyMatch(n ->
                String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)).endsWith("已提交，正在等待工人抢单"))));
        // Dropping the connection from the server side must toast, remove the saved token and stop
        // the service.
        Steps.server().closeSockets(phone);
        assertEquals("网络不可用", Steps.toast("网络不可用"));
        assertNull(Steps.prefs("config", "token"));
        assertFalse(Host.services.containsKey(SERVICE));
    }

    @Test
    public void code107OnMessagesRestartsServiceAndRetries() {
        String phone = Steps.newUser();
        Steps.server().load("{\"notices\":[{\"u_phone\":\"" + phone + "\",\"n_text\":\"欢迎使用\"}]}");
        IndexActivity index = Steps.loggedIn(phone);
        // The running instance is kept to compare against after the restart.
        Object service = Host.services.get(SERVICE).get();
        // With a wrong token saved, the messages list still showing the notice proves the retry;
        // the service instance and the token must both change.
        RuntimeEnvironment.getApplication().getSharedPreferences("config", 0).edit().putString("token", "bogus").apply();
        Steps.click(index.findViewById(R.id.index_rg_msg));
        View list = index.findViewById(R.id.mesg_lv);
        assertTrue(Host.runUntil(20000, () -> Host.texts(list).contains("欢迎使用")));
        assertNotSame(service, Host.services.get(SERVICE).get());
        assertFalse(Steps.prefs("config", "token").equals("bogus"));
    }
}
