/*
 * Checks the whoami endpoint over HTTP, using the request and user helpers inherited from Served.
 * A signed-in user gets back the public URI of their own user resource as UTF-8 plain text, and
 * HEAD returns the same status with no body. It also covers the refusals: no credentials or an
 * unknown user, a write method, and an empty public URI root.
 */
package com.ibm.team.jfs.users.service.internal;

import static org.junit.Assert.assertEquals;

import com.ibm.team.jfs.test.Served;
import com.ibm.team.repository.service.standin.Settings;

import java.net.http.HttpResponse;

import org.junit.Test;

public class WhoamiServiceTest extends Served {

    @Test
    public void answersTheSignedInUsersUri() throws Exception {
        saveUser("ann", "Ann Lee");
        HttpResponse<byte[]> get = send("GET", "whoami", (String) null, "Authorization", basic("ann"));
        assertEquals(200, get.statusCode());
        // The answer is the public root followed by "users/" and the user id, so user "ann" gives
        // the root plus "users/ann".
        assertEquals(publicRoot + "users/ann", text(get));
        assertEquals("text/plain;charset=utf-8", get.headers().firstValue("Content-Type").get().toLowerCase());

        HttpResponse<byte[]> head = send("HEAD", "whoami", (String) null, "Authorization", basic("ann"));
        assertEquals(200, head.statusCode());
        // HEAD keeps the 200 of GET but must send no body bytes.
        assertEquals(0, head.body().length);
    }

    @Test
    public void refusesOthers() throws Exception {
        assertEquals(401, send("GET", "whoami", (String) null).statusCode());
        // A user that was never saved gets the same 401 as a request without credentials.
        assertEquals(401, send("GET", "whoami", (String) null, "Authorization", basic("nobody")).statusCode());
        // These 405s come without any Authorization header, so the method check does not wait for
        // sign-in.
        for (String method : new String[] {"POST", "PUT", "DELETE"})
            assertEquals(405, send(method, "whoami", (String) null).statusCode());
        // An empty public root must turn an authenticated GET into 503; the finally clears the
        // property so later tests see the default root again.
        System.setProperty(Settings.PUBLIC_URI_ROOT, "");
        try {
            assertEquals(503, send("GET", "whoami", (String) null, "Authorization", basic("ann")).statusCode());
        } finally {
            System.clearProperty(Settings.PUBLIC_URI_ROOT);
        }
    }
}
