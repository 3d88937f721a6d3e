/*
 * Starts each command-line main class in a fresh JVM with the test's own java binary and class
 * path, after writing its input file under the relative path that class reads, inside a temporary
 * folder used as the working directory. The exit code must be 0. The round-trip test also checks
 * the printed keys and loads the file the main class writes beside its input.
 */
package com.talrero.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talrero.configuration.util.ConfigurationProperties;
import com.talrero.configuration.util.ConfigurationPropertiesTest;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the two command-line checks as a user does, in a folder that holds their fixed input paths.
 */
public class CommandLineTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The input path is resolved against the folder root, and mkdirs creates any parent folders it
	 * names, so a path such as "c:/Workarea/InfradcProperties.xml" gets its folders created under
	 * the temporary root.
	 */
	private String run(String mainClass, String input, String contents) throws Exception {
		File file = new File(folder.getRoot(), input);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), contents.getBytes());
		// The working directory is the folder root, so the child process finds the file written
		// above at its fixed path.
		Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), mainClass)
				.directory(folder.getRoot()).redirectErrorStream(true).start();
		// All output is read before waitFor, and stderr is merged into this one stream, so the
		// child cannot block on a full pipe while the test waits.
		String output = new String(process.getInputStream().readAllBytes());
		// The captured output is the assertion message, so a non-zero exit shows what the process
		// printed.
		assertEquals(output, 0, process.waitFor());
		return output;
	}

	@Test
	public void collectorSettingsCheck() throws Exception {
		// Passes only if the check exits with 0 for a file with one true flag; its output is not
		// inspected.
		run("com.talrero.configuration.infradc.CollectorSettingsValidation", "c:/Workarea/InfradcProperties.xml",
				"<properties><entry key='adabasMetaDataLoadFlag'><value>true</value></entry></properties>");
	}

	@Test
	public void mailPropertiesRoundTrip() throws Exception {
		String output = run("com.talrero.configuration.util.ConfigurationProperties", "C:/MailProperties.xml", ConfigurationPropertiesTest.MAIL);
		// Keys must print in document order, followed by a size of 2 and the bracketed rule.vm
		// text.
		assertTrue(output, output.contains("key: Host\nkey: Recipients\nkey: Templates\nkey: Port\nsize: 2\n[rule.vm]"));
		ConfigurationProperties written = new ConfigurationProperties();
		// The main class is expected to write MailProperties2.xml next to its input; loading that
		// file confirms that the comment and both Templates entries were written.
		written.loadFromXML(new ByteArrayInputStream(Files.readAllBytes(new File(folder.getRoot(), "C:/MailProperties2.xml").toPath())));
		assertEquals("mail settings", written.getComments().toString());
		assertEquals(2, ((Map<?, ?>) written.get("Templates")).size());
	}
}
