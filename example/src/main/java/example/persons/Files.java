// Part of the example application of the beanweb library.
package example.persons;

import ips.servlet.http.FileServer;

import java.io.File;
import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Serves the files of the folder WEB-INF/files (byte ranges included), e.g. /files/hello.txt. */
public class Files extends FileServer {
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
        String name = req.getPathInfo();
        String dir = getServletContext().getRealPath("/WEB-INF/files");
        if (name == null || dir == null) {
            res.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        name = name.substring(1);
        File file = new File(dir, name);
        if (name.isEmpty() || name.contains("/") || name.contains("\\") || name.equals("..") || !file.isFile()) {
            res.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        serve(file, null, req, res);
    }
}
