/*
 * Issues one random token per HTTP session and checks that a request's "_secureRequestToken"
 * parameter matches it. The static generator creates the token lazily and keeps it as a session
 * attribute, so every later call in the same session returns the same value. The instance check
 * reads the token without creating a session or a token, so a request fails the check when no
 * token was issued earlier in its session.
 */
package ipsk.webapps;

import java.security.SecureRandom;
import java.util.Base64;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class SecureRequestTokenProvider {
    /**
     * 64 random bytes encode to 86 URL-safe Base64 characters without padding: 21 full 3-byte
     * groups give 84 characters, and the last byte gives 2.
     */
    public static final int SECURE_REQUEST_TOKEN_BYTE_LEN = 64;

    public static final String SECURE_REQUEST_TOKEN_NAME =
            "_secureRequestToken";

    /**
     * Session attribute key, for example
     * "ipsk.webapps.SecureRequestTokenProvider._secureRequestToken", which keeps it apart from the
     * request parameter name.
     */
    public static final String SECURE_REQUEST_TOKEN_ATTR_KEY =
            SecureRequestTokenProvider.class.getName()+"."+SECURE_REQUEST_TOKEN_NAME;

    /**
     * Always creates the session and the token when they are missing, so it never returns null.
     */
    public static String generateSecureRequestToken(HttpServletRequest req) {
        return generateSecureRequestToken(req,true);
    }

    /**
     * Returns the session's token. Only with create a session and a token are made where none
     * exists; otherwise null is returned for them.
     */
    public static String generateSecureRequestToken(HttpServletRequest req, boolean create) {
        String secureToken = null;
        // With create false, getSession returns null when the request has no session, and then
        // null is returned.
        HttpSession sess = req.getSession(create);
        if(sess != null) {
            Object secToksSetObj = sess.getAttribute(SECURE_REQUEST_TOKEN_ATTR_KEY);
            // A non-String value under the key is treated as absent (and replaced when creating).
            if(secToksSetObj != null && secToksSetObj instanceof String)
                secureToken = (String) secToksSetObj;
            if(secureToken == null && create) {
                SecureRandom sr = new SecureRandom();
                byte [] bytes = new byte[SECURE_REQUEST_TOKEN_BYTE_LEN];
                sr.nextBytes(bytes);
                // The URL-safe alphabet without padding lets the token go into query strings and
                // form fields without escaping.
                Base64.Encoder b64Enc = Base64.getUrlEncoder().withoutPadding();
                secureToken = b64Enc.encodeToString(bytes);
                // Stored once and then reused for the rest of the session's lifetime.
                sess.setAttribute(SECURE_REQUEST_TOKEN_ATTR_KEY, secureToken);
            }
        }
        return secureToken;
    }

    /**
     * False when the parameter is missing, when there is no session, or when no token was ever
     * issued for it; otherwise the result is an exact string comparison.
     */
    private boolean _checkSecureRequestToken(HttpServletRequest req) {
        String secReqTokSent = req.getParameter(SECURE_REQUEST_TOKEN_NAME);
        if(secReqTokSent != null) {
            String secureToken = generateSecureRequestToken(req,false);
            if(secureToken != null) {
                return secureToken.equals(secReqTokSent);
            }
        }
        return false;
    }

    public void checkSecureRequestToken(HttpServletRequest req)
            throws ControllerException {
        boolean res = _checkSecureRequestToken(req);
        // The caller gets a generic ControllerException and is not told which of these cases
        // applied.
        if(!res)
            throw new ControllerException("Invalid request!");
    }
}
