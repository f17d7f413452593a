/*
 * Serves a file's bytes over HTTP and honours the Range request header. serve checks that the file
 * exists and picks a content type, then parses a "bytes=" range list into ByteRange objects.
 * Several ranges give a 206 multipart/byteranges body, a single partial range gives a 206 with
 * Content-range, and every other case falls through to a plain copy of the whole file. sendStream
 * copies one range for both partial paths, and bufSize sets the chunk size of every copy. The two
 * shorter serve overloads pass no request, so they always send the whole file.
 */
package ips.servlet.http;

import ipsk.io.EditInputStream;
import ipsk.net.http.Utils;
import ipsk.text.StringTokenizer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The <code>FileServer</code> class can be extended for serving files.
 */
public class FileServer extends HttpServlet {

	protected final boolean DEBUG = false;

	private static final int DEF_BUF_SIZE = 4096;

	/**
	 * Chunk size for each read from the file, in sendStream and in the whole-file copy alike.
	 */
	private int bufSize = DEF_BUF_SIZE;

	private static final Charset ASCII_CHARSET = Charset.forName("US-ASCII");

	/**
	 * Inclusive range of zero-based byte offsets, so 0-99 has a length of 100.
	 */
	public class ByteRange {
		private long start;

		private long end;

		public ByteRange(long brStart, long brEnd) {
			start = brStart;
			end = brEnd;
		}

		public long getStart() {
			return start;
		}

		public long getEnd() {
			return end;
		}

		public long getLength() {
			return end - start + 1;
		}
	}

	@Override
	public void init() throws ServletException {
		super.init();
	}

	/**
	 * Reads the file through an EditInputStream given the range start and length, and copies
	 * whatever it yields to out in bufSize chunks until end of stream. An exception thrown on
	 * close is swallowed, so it cannot hide the outcome of the copy.
	 */
	private void sendStream(File file,OutputStream out,long start,long length) throws IOException{
		FileInputStream fis=new FileInputStream(file);
		EditInputStream editInputStream=new EditInputStream(fis,start, length);
		try {
			byte[] buf = new byte[bufSize];
			int read = 0;
			
			while ((read = editInputStream.read(buf)) != -1) {
				out.write(buf, 0, read);
			}
			
		} catch (IOException e) {
			throw e;
		} finally {
			try {
				if(editInputStream!=null){
					editInputStream.close();
				}
			} catch (IOException ex) {
				
			}
		}
	}
	
	/**
	 * Serve file.
	 * 
	 * @param file
	 * @param contentType if null try to guess content type
	 * @param req
	 * @param res
	 * @throws IOException
	 */
	protected void serve(File file, String contentType, HttpServletRequest req, HttpServletResponse res) throws IOException {
		// Fails before any status or header is set.
		if (!file.exists()) {
			throw new FileNotFoundException(file.getAbsolutePath() + " not found");
		}
		long contentLength = file.length();
		
		// The servlet context guesses the type from the file path, and the result may still be
		// null.
		if (contentType == null) {
			ServletContext servletContext = getServletContext();
			contentType = servletContext.getMimeType(file.getAbsolutePath());
		}
		// A null request skips range handling entirely.
		if (req != null) {
			String rangeStr = req.getHeader("Range");
			if (rangeStr != null) {
				List<ByteRange> byteRanges = new ArrayList<>();
				
				// Index of the last byte; this is -1 for an empty file.
				long maxIdx=contentLength-1;
				
				rangeStr = rangeStr.trim();
				int ies = rangeStr.indexOf('=');
				// The unit must come before '='. A header without '=', or one that starts with it,
				// gets the whole file with status 200.
				if (ies > 0) {
					String unit = rangeStr.substring(0, ies);
					if ("bytes".equals(unit)) {
						String valueStr = rangeStr.substring(ies + 1);
						String[] brStrs = StringTokenizer.split(valueStr, ',', true);
						int multiRangeContentLength = 0;
						for (String brStr : brStrs) {
							int brD = brStr.indexOf('-');
							// Tokens without '-' are skipped.
							if (brD >= 0) {
								long brStart = 0;
								long brEnd = maxIdx;
								String brStartStr = brStr.substring(0, brD);
								String brEndStr = brStr.substring(brD + 1);
								// Negative starts are raised to 0. An empty start asks for the last N
								// bytes (a suffix range): "-5" on a 99-byte file gives 94-98, and an N
								// at or past the length gives the whole file.
								if (!"".equals(brStartStr)) {
									brStart = Long.parseLong(brStartStr);
									if(brStart<0){
										brStart=0;
									}
								} else if (!"".equals(brEndStr)) {
									brStart = Math.max(0, contentLength - Long.parseLong(brEndStr));
									brEndStr = "";
								}
								// The end is clamped to the last byte, so "10-500" on a 100-byte
								// file gives 10-99.
								if (!"".equals(brEndStr)) {
									brEnd = Long.parseLong(brEndStr);
									if(brEnd>maxIdx){
										brEnd=maxIdx;
									}
								}
								ByteRange br = new ByteRange(brStart, brEnd);
								byteRanges.add(br);
								multiRangeContentLength += br.getLength();
							}
						}
						// If no token produced a range, the code falls through to the whole file.
						if (byteRanges.size() > 0) {
							if (byteRanges.size() != 1) {
								UUID uuid = UUID.randomUUID();
								// The boundary is a random UUID with its dashes turned into
								// underscores and cut to 22 characters.
								String boundary = uuid.toString().replace('-','_').substring(0, 22);
								// calculate content length
								multiRangeContentLength += (boundary.length() + 2) * byteRanges.size();
								multiRangeContentLength += (boundary.length() + 2);
								res.setContentType("multipart/byteranges; boundary=" + boundary);
								OutputStream out = res.getOutputStream();

								String rangeContentHeader = "Content-Type: " + contentType;
								
								res.setStatus(HttpServletResponse.SC_PARTIAL_CONTENT); // 206
								for (ByteRange br : byteRanges) {
									long brStart = br.getStart();
									long brLength = br.getLength();
									
									StringBuffer sb=new StringBuffer();
									// Each part is a boundary line, the file's Content-Type,
									// Content-range and a blank line, followed by the raw bytes.
									// Lines end in CRLF (RFC 2046).
									sb.append("\r\n--" + boundary   + "\r\n");
									sb.append(rangeContentHeader + "\r\n");
									String rangeHeader = "bytes " + br.getStart() + "-" + br.getEnd() + "/" + contentLength;
									sb.append("Content-range: " + rangeHeader + "\r\n" + "\r\n");
									byte[] bb=sb.toString().getBytes(ASCII_CHARSET);
									out.write(bb);
									
									sendStream(file,out,brStart, brLength);
								}
							
								// The closing delimiter ends with "--" after the boundary.
								String fs="\r\n--" + boundary + "--\r\n";
								out.write(fs.getBytes(ASCII_CHARSET));
								
								return;
							} else {
								ByteRange br = byteRanges.get(0);
								long brLength = br.getLength();
								long brStart = br.getStart();
								long brEnd = br.getEnd();
								// A single range covering the whole file is answered as a normal
								// full response: "bytes=0-" on 100 bytes gives 0-99 with length
								// 100, which falls through.
								if (brStart != 0 || brLength != contentLength) {
									// A start past the last byte cannot be satisfied: 416 and no body.
									if (brStart > maxIdx) {
										res.setHeader("Content-range", "bytes */" + contentLength);
										res.setStatus(HttpServletResponse.SC_REQUESTED_RANGE_NOT_SATISFIABLE);
										return;
									}
									res.setContentType(contentType);
									Utils.responseSetContentLength(res, brLength);
									String rangeHeader = "bytes " + brStart + "-" + brEnd + "/" + contentLength;
									res.setHeader("Content-range", rangeHeader);
									res.setStatus(HttpServletResponse.SC_PARTIAL_CONTENT); // 206
									OutputStream out = res.getOutputStream();
									
									sendStream(file,out,brStart, brLength);
									
									return;
								}
							}
						}
					} else {
						// An unknown range unit ends the answer with 400 and no body.
						res.setStatus(HttpServletResponse.SC_BAD_REQUEST);
						return;
					}
				}
			} else {
				// The server advertises range support only when the request carries no Range
				// header.
				res.setHeader("Accept-Ranges", "bytes");
			}
		}
		// Whole-file path; the output is flushed after every chunk.
		OutputStream out = res.getOutputStream();
		res.setContentType(contentType);
		Utils.responseSetContentLength(res, contentLength);
		FileInputStream fis = new FileInputStream(file);
		try {
			byte[] buf = new byte[bufSize];
			int read = 0;

			while ((read = fis.read(buf)) != -1) {
				out.write(buf, 0, read);

				out.flush();
			}
			
		} catch (IOException e) {
			throw e;
		} finally {
			try {
				if (fis != null) {
					fis.close();
				}

			} catch (IOException ex) {

			}
		}

	}

	/**
	 * Serve file.
	 * 
	 * @param file
	 * @param contentType if null try to guess content type
	 * @param res
	 * @throws IOException
	 */
	protected void serve(File file,String contentType, HttpServletResponse res)
			throws IOException {
		// With no request, ranges are ignored and the whole file is sent.
		serve(file, contentType, null, res);
	}

	protected void serve(File file, HttpServletResponse res)
			throws IOException {
		// With a null content type, the type is guessed from the file path.
		serve(file, null, res);
	}
}
