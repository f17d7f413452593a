/*
 * Checks that SecureRequestTokenProvider issues one token per session and accepts a request only
 * when its token parameter matches exactly.
 */
package ipsk.webapps;

import static org.junit.Assert.*;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

public class SecureRequestTokenProviderTest {
    @Test
    public void oneTokenPerSessionIsChecked() throws Exception {
        MockHttpServletRequest q = new MockHttpServletRequest();
        // A second call on the same request returns the same token, while a fresh request gets a
        // different one.
        String t = SecureRequestTokenProvider.generateSecureRequestToken(q);
        assertEquals(t, SecureRequestTokenProvider.generateSecureRequestToken(q));
        assertNotEquals(t, SecureRequestTokenProvider.generateSecureRequestToken(new MockHttpServletRequest()));
        SecureRequestTokenProvider p = new SecureRequestTokenProvider();
        // A missing token and an altered token are both rejected.
        assertThrows(ControllerException.class, () -> p.checkSecureRequestToken(q));
        q.setParameter(SecureRequestTokenProvider.SECURE_REQUEST_TOKEN_NAME, t + "x");
        assertThrows(ControllerException.class, () -> p.checkSecureRequestToken(q));
        q.setParameter(SecureRequestTokenProvider.SECURE_REQUEST_TOKEN_NAME, t);
        p.checkSecureRequestToken(q);

        MockHttpServletRequest none = new MockHttpServletRequest();
        none.setParameter(SecureRequestTokenProvider.SECURE_REQUEST_TOKEN_NAME, t);
        // A request without a session is rejected even with a valid token, and the check does not
        // create a session.
        assertThrows(ControllerException.class, () -> p.checkSecureRequestToken(none));
        assertNull(none.getSession(false));
    }
}
