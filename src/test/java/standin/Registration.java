/*
 * Registers an account over HTTP: it fetches a captcha image, reads the token from the
 * X-Captcha-Token header and asks the server object for the code behind that token. It then posts
 * email, password, token and code as a form. The reply must be 200 with a body starting with OK,
 * and the rest is the new id.
 */
package standin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/** Makes an account on the stand-in through its HTTP registration, as NewAccountManager does. */
public final class Registration {

    private Registration() {
    }

    /** Captcha, then the form; returns the new account's id. */
    public static long register(SwitchServer server, int httpPort, String email, String password) throws Exception {
        HttpURLConnection get = (HttpURLConnection) new URL("http://127.0.0.1:" + httpPort + "/register?action=captcha").openConnection();
        assertEquals(200, get.getResponseCode());
        assertEquals("image/png", get.getContentType());
        String token = get.getHeaderField("X-Captcha-Token");
        // Reads the image to the end; only the token header is used.
        get.getInputStream().readAllBytes();
        String form = "email=" + URLEncoder.encode(email, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8")
            + "&token=" + token + "&captcha=" + server.captchaCode(token);
        HttpURLConnection post = (HttpURLConnection) new URL("http://127.0.0.1:" + httpPort + "/register").openConnection();
        post.setDoOutput(true);
        post.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = post.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, post.getResponseCode());
        String body = new String(post.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(body, body.startsWith("OK "));
        // substring(3) drops "OK " and trim removes trailing whitespace, e.g. "OK 57\n" gives 57.
        return Long.parseLong(body.substring(3).trim());
    }
}
