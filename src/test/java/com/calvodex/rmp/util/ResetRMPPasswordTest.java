/*
 * Checks that the password-reset console tool puts back the admin account's default password. The
 * test changes admin's password and sets IS_DEFAULT_PASSWORD to "false", then confirms the old
 * password is refused with 401. It then runs ResetRMPPassword in a separate JVM that has this
 * test's classpath and database and server-home properties, and reads that process's combined
 * output. Finally it checks the exit code, the printed message, a 200 login with "admin" and the
 * parameter back at "true".
 */
package com.calvodex.rmp.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.rmp.ProgramUnderTest;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class ResetRMPPasswordTest {

	/**
	 * Opens a fresh session, loads the login page and then posts the admin form to
	 * j_security_check in the local domain; returns the HTTP status, which the test reads as 200
	 * when the password is accepted and 401 when it is refused.
	 */
	static int login(String password) throws Exception {
		ProgramUnderTest.Session session = new ProgramUnderTest.Session();
		session.get("/LoginAction");
		return session.post("/j_security_check", "j_username", "admin", "j_password", password, "domainName", ProgramUnderTest.LOCAL_DOMAIN).statusCode();
	}

	@Test
	void theToolPutsBackTheDefaultAdminPassword() throws Exception {
		ProgramUnderTest.admin();
		AuthUtil.changePasswordForUser("admin", "System", null, "test-Changed-1", ProgramUnderTest.LOCAL_DOMAIN);
		GeneralUtil.setSystemParamsValue("IS_DEFAULT_PASSWORD", "false");
		assertEquals(401, login("admin"));

		// run as the console tool is: its own process, from the product's bin folder
		Process tool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", System.getProperty("java.class.path"),
				"-Ddb.url=" + System.getProperty("db.url"), "-Dserver.home=" + System.getProperty("server.home"), ResetRMPPassword.class.getName())
				.redirectErrorStream(true).start();
		// The output is read to its end before waitFor, so the child cannot stall on a full pipe;
		// stderr is merged into this one stream by redirectErrorStream.
		String output = new String(tool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(tool.waitFor(2, TimeUnit.MINUTES));
		// The tool's whole output is the failure message, so a non-zero exit shows what it
		// printed.
		assertEquals(0, tool.exitValue(), output);
		assertTrue(output.contains("Password Changed to 'admin'"), output);

		assertEquals(200, login("admin"));
		assertEquals("true", GeneralUtil.getSystemParamsValue("IS_DEFAULT_PASSWORD"));
	}
}
