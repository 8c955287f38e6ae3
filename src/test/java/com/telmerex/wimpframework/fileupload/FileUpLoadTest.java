/*
 * Checks FileUpLoad in two ways: upLoad moves a local file into a target folder under a new base
 * name, and init saves the file parts of a multipart request. The local files live in a JUnit
 * temporary folder that is removed after each test.
 */
package com.telmerex.wimpframework.fileupload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class FileUpLoadTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void upLoadMovesFileAndRefusesOtherSuffix() throws Exception {
		File target = folder.newFolder("target");
		FileUpLoad upload = new FileUpLoad(new MockHttpServletRequest(), new MockHttpServletResponse());
		upload.setMaxSize(1024);
		upload.setPath(target.getPath() + File.separator);
		upload.setFilterSuffix(Arrays.asList("txt"));

		File text = folder.newFile("a.txt");
		FileUtils.writeStringToFile(text, "hi");
		// The base name b keeps the source's suffix, so the result is b.txt.
		upload.upLoad(text, "b");
		assertEquals("hi", FileUtils.readFileToString(new File(target, "b.txt")));
		// The file is moved, not copied, so the source is gone.
		assertFalse(text.exists());
		assertEquals(FileUpLoad.UPLOAD_STATUS_NORMAL, upload.getStatus());

		File program = folder.newFile("c.exe");
		FileUtils.writeStringToFile(program, "x");
		// exe is not in the suffix filter, so the status turns to error and the file stays where
		// it was.
		upload.upLoad(program, "d");
		assertEquals(FileUpLoad.UPLOAD_STATUS_ERROR, upload.getStatus());
		assertTrue(program.exists());
		assertFalse(new File(target, "d.exe").exists());

		File small = folder.newFile("e.txt");
		FileUtils.writeStringToFile(small, "e");
		// A second uploader without setMaxSize or setFilterSuffix still takes a small txt file
		// with its own defaults.
		FileUpLoad withDefaultSize = new FileUpLoad(new MockHttpServletRequest(), new MockHttpServletResponse());
		withDefaultSize.setPath(target.getPath() + File.separator);
		withDefaultSize.upLoad(small, "f");
		assertEquals("e", FileUtils.readFileToString(new File(target, "f.txt")));
	}

	@Test
	public void initKeepsEachUploadOfTheSameField() throws Exception {
		List<File> saved = new ArrayList<File>();
		// Both requests send the same field and file name; each saved file must keep its own
		// content instead of the second overwriting the first.
		for (String text : new String[] { "one", "two" }) {
			MockHttpServletRequest request = new MockHttpServletRequest("POST", "/service");
			request.setContentType("multipart/form-data; boundary=b");
			request.setContent(("--b\r\nContent-Disposition: form-data; name=\"f\"; filename=\"a.txt\"\r\n\r\n" + text + "\r\n--b--\r\n").getBytes("UTF-8"));
			FileUpLoad upload = new FileUpLoad(request, new MockHttpServletResponse());
			upload.init();
			saved.addAll(upload.getFiles());
		}
		assertEquals("one", FileUtils.readFileToString(saved.get(0)));
		assertEquals("two", FileUtils.readFileToString(saved.get(1)));
		// init chose where these files went, so the test removes them itself through deleteFile.
		for (File file : saved) {
			FileUpLoad.deleteFile(file.getPath());
		}
	}
}
