/*
 * Integration tests that copy target/eclipse into a fresh temporary directory under target, launch
 * the standalone update application from the copy's launcher jar in a child JVM, and then check
 * the exit code, the resulting eclipse.ini lines and the xulrunner symlink. Each test must call
 * newEclipse first, because run, ini and configured all resolve their paths against home.
 */
package org.mozilla.xulrunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import org.junit.Test;

/**
 * Runs the Update Manager of target/eclipse on a copy of that install, as a user would.
 */
public class InstallHandlerIT {

	private static final String VMARG = "-Dorg.eclipse.swt.browser.XULRunnerPath=";
	private static final String PLUGIN = "plugins/org.mozilla.xulrunner.gtk.linux.x86_64_1.9.0";
	private static final List<String> INI = Arrays.asList("-vmargs", "-Xmx256m");

	private Path home;

	private void newEclipse() throws IOException {
		// home is made absolute and canonical here because configured embeds it in the expected
		// ini line.
		home = Files.createTempDirectory(Paths.get("target"), "eclipse").toRealPath();
		copy(Paths.get("target/eclipse"), home);
		// This overwrites the copied eclipse.ini with the two INI lines, so every test starts from
		// the same known baseline.
		Files.write(home.resolve("eclipse.ini"), INI);
	}

	private static void copy(Path from, Path to) throws IOException {
		try (Stream<Path> files = Files.walk(from)) {
			// Files.walk visits a directory before its contents, so each parent directory already
			// exists when a file under it is copied.
			for (Path file : (Iterable<Path>) files::iterator) {
				// The relative path is passed as a string, so target/eclipse/plugins/a.jar maps to
				// home/plugins/a.jar.
				Path target = to.resolve(from.relativize(file).toString());
				if (Files.isDirectory(file)) {
					Files.createDirectories(target);
				} else {
					Files.copy(file, target);
				}
			}
		}
	}

	/**
	 * Runs one Update Manager command on home and returns its exit code.
	 */
	private int run(String os, String ws, String command, String site) throws Exception {
		List<String> cmd = new ArrayList<String>(Arrays.asList(
			System.getProperty("java.home") + "/bin/java", "-jar",
			home.resolve("plugins/org.eclipse.platform.org.eclipse.equinox.launcher.jar").toString(),
			"-os", os, "-ws", ws, "-arch", "x86_64",
			"-application", "org.eclipse.update.core.standaloneUpdate", "-command", command,
			"-featureId", "org.mozilla.xulrunner", "-version", "1.9.0"));
		// A null site is used for disable and enable, which act on home through -to; otherwise the
		// site path becomes an absolute file URI passed with -from.
		cmd.addAll(site == null ? Arrays.asList("-to", home.toUri().toString())
			: Arrays.asList("-from", Paths.get(site).toAbsolutePath().toUri().toString()));
		// Standard error is merged into update.out inside the copy, and waitFor blocks until the
		// child exits and then returns its exit code.
		return new ProcessBuilder(cmd).directory(home.toFile()).redirectErrorStream(true)
			.redirectOutput(new File(home.toFile(), "update.out")).start().waitFor();
	}

	private List<String> ini(String dir) throws IOException {
		return Files.readAllLines(home.resolve(dir).resolve("eclipse.ini"));
	}

	private List<String> configured(String path) {
		// The expected ini has the xulrunner path line inserted right after -vmargs and before
		// -Xmx256m.
		return Arrays.asList("-vmargs", VMARG + home.resolve(path), "-Xmx256m");
	}

	@Test
	public void linuxInstallLinksAndDisableEnableEditIni() throws Exception {
		newEclipse();
		assertEquals(0, run("linux", "gtk", "install", "target/site"));
		List<String> configured = configured(PLUGIN + "/xulrunner");
		assertEquals(configured, ini(""));
		// The symlink target is the relative name xulrunner_6, not an absolute path.
		assertEquals(Paths.get("xulrunner_6"), Files.readSymbolicLink(home.resolve(PLUGIN + "/xulrunner")));
		assertEquals(0, run("linux", "gtk", "disable", null));
		assertEquals(INI, ini(""));
		assertEquals(0, run("linux", "gtk", "enable", null));
		assertEquals(configured, ini(""));
	}

	@Test
	public void installReplacesOlderLink() throws Exception {
		newEclipse();
		Path plugin = Files.createDirectories(home.resolve(PLUGIN));
		// The plugin directory is seeded with a link to xulrunner_5, and the install must repoint
		// it while leaving both build directories holding only README.
		Files.createSymbolicLink(plugin.resolve("xulrunner"), Paths.get("xulrunner_5"));
		assertEquals(0, run("linux", "gtk", "install", "target/site"));
		assertEquals(Paths.get("xulrunner_6"), Files.readSymbolicLink(plugin.resolve("xulrunner")));
		for (String build : new String[] {"xulrunner_5", "xulrunner_6"}) {
			assertEquals(Arrays.asList("README"), Arrays.asList(plugin.resolve(build).toFile().list()));
		}
	}

	@Test
	public void failedInstallDropsOlderLine() throws Exception {
		newEclipse();
		Files.write(home.resolve("eclipse.ini"), Arrays.asList("-vmargs", VMARG + "/old", "-Xmx256m"));
		Path site = Files.createTempDirectory(Paths.get("target"), "site");
		// Only the features directory is copied into this site, so the install is expected to
		// fail, and the stale /old line must still be removed.
		copy(Paths.get("target/site/features"), site.resolve("features"));
		assertNotEquals(0, run("linux", "gtk", "install", site.toString()));
		assertEquals(INI, ini(""));
	}

	@Test
	public void macLayoutEditsIniInsideApp() throws Exception {
		newEclipse();
		// The launcher and its eclipse.ini are moved into the .app bundle, and the install must
		// edit the ini at that location instead.
		Path macos = Files.createDirectories(home.resolve("Eclipse.app/Contents/MacOS"));
		Files.move(home.resolve("eclipse"), macos.resolve("eclipse"));
		Files.move(home.resolve("eclipse.ini"), macos.resolve("eclipse.ini"));
		assertEquals(0, run("macosx", "carbon", "install", "target/site"));
		assertEquals(configured("plugins/org.mozilla.xulrunner.carbon.macosx_1.9.0/xulrunner"),
			ini("Eclipse.app/Contents/MacOS"));
	}

	@Test
	public void windowsLeavesIniAlone() throws Exception {
		newEclipse();
		// A win32 install must succeed and leave the baseline ini unchanged.
		assertEquals(0, run("win32", "win32", "install", "target/site"));
		assertEquals(INI, ini(""));
	}
}
