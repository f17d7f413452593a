/*
 * Tests the file server's range handling on a ten-byte temporary file, plus a context redirect, a
 * test servlet and a few helpers. serve writes the file, sends a GET with an optional Range header
 * through an anonymous FileServer subclass, and returns the captured response. The cases cover the
 * whole file, one range, two ranges as a multipart body, open and suffix ranges, an unsatisfiable
 * range, and an unknown unit.
 */
package ips.servlet.http;

import static org.junit.Assert.*;

import ips.servlet.http.test.TestServlet;
import ipsk.io.EditInputStream;
import ipsk.text.StringTokenizer;
import java.io.*;
import java.nio.file.Files;
import java.util.*;
import org.junit.Test;
import org.springframework.mock.web.*;

public class FileServerTest {
    // the mock's own setContentType needs spring-web, which the build does not hold
    static class Res extends MockHttpServletResponse {
        /**
         * Keeps the content type so that a test can read the multipart boundary from it.
         */
        String type;
        public void setContentType(String t) { type = t; }
    }

    Res serve(String range) throws IOException {
        File f = File.createTempFile("range", ".txt");
        f.deleteOnExit();
        // Ten digits make each byte equal its offset, so a range's content shows its bounds.
        Files.write(f.toPath(), "0123456789".getBytes());
        MockHttpServletRequest req = new MockHttpServletRequest("GET", "/f");
        if (range != null) req.addHeader("Range", range);
        Res res = new Res();
        new FileServer() {
            void go() throws IOException { serve(f, "text/plain", req, res); }
        }.go();
        return res;
    }

    @Test
    public void servesWholeFileAndByteRanges() throws Exception {
        // Without a Range header the whole file comes back with status 200 and Accept-Ranges set
        // to bytes.
        Res res = serve(null);
        assertEquals("bytes text/plain", res.getHeader("Accept-Ranges") + " " + res.type);
        assertEquals("0123456789 10 200", res.getContentAsString() + " " + res.getContentLength() + " " + res.getStatus());

        // One range gives 206 with inclusive bounds: 2-4 covers three bytes, 234.
        res = serve("bytes=2-4");
        assertEquals(206, res.getStatus());
        assertEquals("bytes 2-4/10", res.getHeader("Content-range"));
        assertEquals("234 3", res.getContentAsString() + " " + res.getContentLength());

        // Two ranges give a multipart/byteranges body: each part starts with a boundary line, its
        // own content type and range, and the body closes with the boundary followed by two
        // dashes.
        res = serve("bytes=0-1, 4-5");
        assertEquals(206, res.getStatus());
        String b = res.type.replaceFirst("multipart/byteranges; boundary=", "");
        assertEquals("\r\n--" + b + "\r\nContent-Type: text/plain\r\nContent-range: bytes 0-1/10\r\n\r\n01"
                + "\r\n--" + b + "\r\nContent-Type: text/plain\r\nContent-range: bytes 4-5/10\r\n\r\n45\r\n--" + b + "--\r\n",
                res.getContentAsString());

        // A range that covers the whole file, whether open-ended or a ten-byte suffix, is served
        // as a plain 200 instead of 206.
        res = serve("bytes=0-");
        assertEquals("0123456789 200", res.getContentAsString() + " " + res.getStatus());

        // A suffix range of 3 means the last three bytes: 10 - 3 = 7, so bytes 7-9.
        res = serve("bytes=-3");
        assertEquals("bytes 7-9/10 789", res.getHeader("Content-range") + " " + res.getContentAsString());
        res = serve("bytes=-10");
        assertEquals("0123456789 200", res.getContentAsString() + " " + res.getStatus());

        res = serve("bytes=10-");
        assertEquals("416 bytes */10 ", res.getStatus() + " " + res.getHeader("Content-range") + " " + res.getContentAsString());

        // An unknown range unit gives 400 with an empty body.
        res = serve("lines=0-1");
        assertEquals("400 ", res.getStatus() + " " + res.getContentAsString());
    }

    @Test
    public void redirectAndTestServletAnswerGet() throws Exception {
        MockHttpServletRequest req = new MockHttpServletRequest("GET", "/ctx/a");
        req.setContextPath("/ctx");
        MockHttpServletResponse res = new MockHttpServletResponse();
        // The redirect targets the context root with a trailing slash, and plain / for the root
        // context.
        new ContextBaseRedirect().service(req, res);
        assertEquals("/ctx/", res.getRedirectedUrl());
        req.setContextPath("");
        res = new MockHttpServletResponse();
        new ContextBaseRedirect().service(req, res);
        assertEquals("/", res.getRedirectedUrl());

        // After init, the test servlet answers a GET with 200 and no body.
        TestServlet ts = new TestServlet();
        ts.init(new MockServletConfig());
        res = new MockHttpServletResponse();
        ts.service(req, res);
        assertEquals(200, res.getStatus());
        assertEquals(0, res.getContentAsByteArray().length);
    }

    @Test
    public void helpersEdgeCases() throws Exception {
        Map<String, String[]> m = new LinkedHashMap<>();
        // An empty map gives an empty string. Names and values are form-encoded, each value
        // repeats its name, and non-ASCII text is percent-encoded as its UTF-8 bytes.
        assertEquals("", URLEncoder.parameterMapToQueryString(m));
        m.put("a b", new String[] {"1", "2&"});
        m.put("c", new String[] {"\u00fc"});
        assertEquals("a+b=1&a+b=2%26&c=%C3%BC", URLEncoder.parameterMapToQueryString(m));

        // Empty input gives no tokens, while leading and trailing delimiters each give an empty
        // token.
        assertEquals(0, StringTokenizer.split("", '.').length);
        assertArrayEquals(new String[] {"", "a", ""}, StringTokenizer.split(".a.", '.'));

        // With 2 and 5 on four bytes, the stream yields the bytes at offsets 2 and 3 and then
        // ends; with 9 and 1 nothing is read.
        InputStream in = new EditInputStream(new ByteArrayInputStream("0123".getBytes()), 2, 5);
        assertEquals('2', in.read());
        assertEquals('3', in.read());
        assertEquals(-1, in.read());
        assertEquals(-1, new EditInputStream(new ByteArrayInputStream("0123".getBytes()), 9, 1).read());
    }
}
