/*
 * Runs the SecureDatabase console tool in a child JVM that has this test's classpath. server.home
 * points at a JUnit temporary folder shared by the class. The test reads the ECTag that the first
 * run writes into conf/customer-config.xml. A second run must report that the file exists and must
 * leave the tag unchanged.
 */
package com.calvodex.rmp.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SecureDatabaseTest {

	@TempDir
	static Path home;

	/** One run of the console tool, in its own process, on the product home. */
	static String run() throws Exception {
		Process tool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", System.getProperty("java.class.path"),
				"-Dserver.home=" + home, SecureDatabase.class.getName()).redirectErrorStream(true).start();
		// The output is read to its end before waiting, so a full pipe cannot stall the child
		// process.
		String output = new String(tool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(tool.waitFor(1, TimeUnit.MINUTES));
		// On a non-zero exit, the tool's output becomes the failure message.
		assertEquals(0, tool.exitValue(), output);
		return output;
	}

	static String ecTag() throws Exception {
		Properties configurations = new Properties();
		try (FileInputStream in = new FileInputStream(home.resolve("conf").resolve("customer-config.xml").toFile())) {
			// customer-config.xml is in the Properties XML format, so loadFromXML reads it
			// directly.
			configurations.loadFromXML(in);
		}
		return configurations.getProperty("ECTag");
	}

	@Test
	void theECTagIsMadeOnceAndKept() throws Exception {
		assertTrue(run().contains("SecureDatabase completed"));
		String ecTag = ecTag();
		// A made tag is 16 ASCII letters or digits.
		assertTrue(ecTag.matches("[A-Za-z0-9]{16}"), ecTag);

		assertTrue(run().contains("customer-config.xml already exists"));
		assertEquals(ecTag, ecTag());
	}
}
