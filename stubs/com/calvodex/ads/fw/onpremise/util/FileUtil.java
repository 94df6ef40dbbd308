/* Stand-in for the maker's framework class com.calvodex.ads.fw.onpremise.util.FileUtil: reading and deleting local
 * files, and taking a file upload out of a multipart request. An upload is saved to a temporary file and described
 * as {FILE_NAME, FILE_PATH, FILE_SIZE}; the object is empty when the request holds no such file. */
package com.calvodex.ads.fw.onpremise.util;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.Part;

import org.json.JSONObject;

public class FileUtil {

	private static final Logger LOGGER = Logger.getLogger("ADSLogger");

	/** The file's text (UTF-8), or defaultValue when it can't be read. */
	public static String getFileContent(String filePath, String defaultValue) {
		try {
			return new String(Files.readAllBytes(new File(filePath).toPath()), StandardCharsets.UTF_8);
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "FileUtil: " + filePath + " not read", e);
			return defaultValue;
		}
	}

	public static boolean deleteFile(File file) {
		return file != null && file.delete();
	}

	public static JSONObject getFileFromRequest(HttpServletRequest request, String paramName) {
		try {
			String contentType = request.getContentType();
			if (contentType != null && contentType.toLowerCase().startsWith("multipart/")) {
				return save(request.getPart(paramName));
			}
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "FileUtil: no upload " + paramName, e);
		}
		return new JSONObject();
	}

	/** The upload named paramName among the request's parts (javax.servlet.http.Part). */
	public static JSONObject getFileFromMultipartRequest(List items, String paramName) {
		try {
			for (Object item : items) {
				if (item instanceof Part && paramName.equals(((Part) item).getName())) {
					return save((Part) item);
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "FileUtil: no upload " + paramName, e);
		}
		return new JSONObject();
	}

	private static JSONObject save(Part part) throws Exception {
		JSONObject file = new JSONObject();
		if (part == null || part.getSubmittedFileName() == null || part.getSubmittedFileName().isEmpty()) {
			return file;
		}
		String fileName = new File(part.getSubmittedFileName()).getName();
		Path target = Files.createTempFile("upload-", "-" + fileName);
		try (InputStream in = part.getInputStream()) {
			Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
		}
		file.put("FILE_NAME", fileName);
		file.put("FILE_PATH", target.toString());
		file.put("FILE_SIZE", Files.size(target));
		return file;
	}
}
