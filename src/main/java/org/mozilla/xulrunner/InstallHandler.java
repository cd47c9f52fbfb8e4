package org.mozilla.xulrunner;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.update.core.BaseInstallHandler;

public class InstallHandler extends BaseInstallHandler {

	private enum LibStdCppVersion {FIVE, SIX, UNKNOWN};
	
	/**
	 * Resolved once, when the class loads.
	 */
	private static final String ECLIPSE_HOME = new File(Platform.getInstallLocation().getURL().getFile()).getAbsolutePath();
    private static final String VMARG = "-Dorg.eclipse.swt.browser.XULRunnerPath=";
    private static final String PLUGIN_ID = "com.zend.xulrunner.installHandler";

    private static final FileFilter INI_FILE_FILTER = new FileFilter() {
        public boolean accept(File file) {
            if (!file.isDirectory()) {
                String path = file.getAbsolutePath();
                // An .ini counts only beside a launcher with the same base name, e.g. eclipse.ini
                // needs eclipse, or eclipse.exe on Windows.
                String exeFile = path.substring(0, path.length() - 4); // remove .ini
                if (Platform.getOS().equals(Platform.OS_WIN32)) {
                    exeFile += ".exe";
                }
                if (path.toLowerCase().endsWith(".ini") && new File(exeFile).exists()) {
                    return true;
                }
            }
            return false;
        }
    };

    private static final FileFilter APP_FILE_FILTER = new FileFilter() {
        public boolean accept(File file) {
            if (file.isDirectory() && file.getName().toLowerCase().endsWith(".app")) {
                return true;
            }
            return false;
        }
    };

    public void configureInitiated() throws CoreException {
		if (Platform.getOS().equals(Platform.OS_WIN32)) {
			// No need to bother on Windows
			return;
		}
		// Add VM arguments to eclipse.ini
		try {
			// The argument is written before the plug-in files exist, pointing at the path they
			// will occupy.
			configureINIFile(true, getXULRunnerPath());
		} catch (IOException e) {
			throw new CoreException(new Status(IStatus.ERROR, PLUGIN_ID,
				"Exception occurred while configuring XULRunner", e));
		}
	}

    public void installCompleted(boolean success) throws CoreException {
    	if (Platform.getOS().equals(Platform.OS_WIN32)) {
			// No need to bother on Windows
			return;
		}
        // When success is true, eclipse.ini is already configured
        try {
            // After success, only Linux needs more work; elsewhere the earlier edit stands.
            if (success) {
            	if (Platform.getOS().equals(Platform.OS_LINUX)) {
            		// switch the soft link to reference a version of XULRunner that is appropriate for the user's OS
            		switchXULRunnerVersion(getXULRunnerPath());
				}
            } else {
            	// Remove VM arguments from eclipse.ini
				configureINIFile(false, null);
            }
        } catch (IOException e) {
        	throw new CoreException(new Status(IStatus.ERROR, PLUGIN_ID,
        		"Exception occurred while configuring XULRunner", e));
		}
    }

	public void unconfigureInitiated() throws CoreException {
		if (Platform.getOS().equals(Platform.OS_WIN32)) {
			// No need to bother on Windows
			return;
		}
		// Remove VM arguments from eclipse.ini
		try {
			configureINIFile(false, null);
		} catch (IOException e) {
			throw new CoreException(new Status(IStatus.ERROR, PLUGIN_ID,
				"Exception occurred while un-configuring XULRunner", e));
		}
	}
	
	private String getXULRunnerPath() {
		StringBuilder buf = new StringBuilder(ECLIPSE_HOME).append(File.separatorChar)
			.append("plugins").append(File.separatorChar);
		buf.append("org.mozilla.xulrunner.");
		// Plugin name suffix depends on the OS and architecture
		String os = Platform.getOS();
		if (os.equals(Platform.OS_MACOSX)) {
			
			buf.append("carbon.macosx");
		} else if (os.equals(Platform.OS_WIN32)) {
			buf.append("win32.win32.x86");
		} else if (os.equals(Platform.OS_LINUX)) {
			// Every architecture other than x86 gets the x86_64 build.
			if (Platform.getOSArch().equals(Platform.ARCH_X86)) {
				buf.append("gtk.linux.x86");
			} else {
				buf.append("gtk.linux.x86_64");
			}
		}
		// E.g. ECLIPSE_HOME/plugins/org.mozilla.xulrunner.gtk.linux.x86_64_<version>/xulrunner. An
		// unlisted OS gets no suffix before the underscore.
		buf.append("_").append(feature.getVersionedIdentifier().getVersion());
		buf.append(File.separatorChar).append("xulrunner");
		return buf.toString();
	}
	
	private void switchXULRunnerVersion(String xulRunnerPath) throws IOException {
		//	- See which version of libstdc++ library exists on the user's machine
		//	- Modify the soft link in the install dir to point to the appropriate XULRunner
		LibStdCppVersion version = getLibStdCppVersion();
		if (version == LibStdCppVersion.FIVE) {
			// -f replaces an existing link and -n keeps ln from following a link to a folder; the
			// relative target resolves against the link's own directory, the sibling xulrunner_5.
			exec("ln", "-sfn", "xulrunner_5", xulRunnerPath);
		} else {
			// default to the newer version
			exec("ln", "-sfn", "xulrunner_6", xulRunnerPath);
		}
	}
	
	/**
	 * Returns standard output only, each line ending in "\n". A non-zero exit throws, with standard error.
	 */
	private String exec(String... command) throws IOException {
		Process p = Runtime.getRuntime().exec(command);
		p.getOutputStream().close();
		BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
		String line;
		StringBuilder buf = new StringBuilder();
		try {
			while((line = r.readLine()) != null) {
				buf.append(line).append("\n");
			}
			if (p.waitFor() != 0) {
				throw new IOException(command[0] + " failed: " + new String(p.getErrorStream().readAllBytes()).trim());
			}
		} catch (InterruptedException e) {
			throw new IOException(e);
		} finally {
			r.close();
			p.getErrorStream().close();
		}
		return buf.toString();
	}
	
	private LibStdCppVersion getLibStdCppVersion() throws IOException {
		String output = exec("/sbin/ldconfig", "-p");
		// Version 6 is checked first, so when both libraries are listed, SIX wins.
		if (output.contains("libstdc++.so.6")) {
			return LibStdCppVersion.SIX;
		} else if (output.contains("libstdc++.so.5")) {
			return LibStdCppVersion.FIVE;
		}
		return LibStdCppVersion.UNKNOWN;
	}

    private String getINIFile() {
        File exeDir = new File(ECLIPSE_HOME);
        File[] iniFiles = exeDir.listFiles(INI_FILE_FILTER);
        if (iniFiles.length == 0) {
            // Look for the .ini inside an .app bundle (Mac layout)
            File[] appFiles = exeDir.listFiles(APP_FILE_FILTER);
            if (appFiles.length > 0) {
                // Only the first .app bundle found is searched.
                exeDir = new File(new File(appFiles[0], "Contents"), "MacOS");
                iniFiles = exeDir.listFiles(INI_FILE_FILTER);
            }
        }
        // Falls back to eclipse.ini in the last directory searched, even if absent;
        // configureINIFile then leaves everything untouched.
        return iniFiles.length > 0 ? iniFiles[0].getAbsolutePath()
            : new File(exeDir, "eclipse.ini").getAbsolutePath();
    }

    private void configureINIFile(boolean addVMarg, String xulRunnerPath) throws IOException {
		File iniFile = new File(getINIFile());
		if (iniFile.exists()) {
			StringBuilder buf = new StringBuilder();
			BufferedReader r = new BufferedReader(new FileReader(iniFile));
			String line;
			while ((line = r.readLine()) != null) {
				// Any existing XULRunner path line is dropped wherever it sits, and when adding,
				// one fresh line goes right after each exact "-vmargs" line, so repeated runs
				// never pile up duplicates. With no "-vmargs" line, adding writes no new argument.
				if ("-vmargs".equals(line)) {
					buf.append(line).append("\n");
					if (addVMarg) {
						buf.append(VMARG).append(xulRunnerPath).append("\n");
					}
				} else if (!line.startsWith(VMARG)) {
					buf.append(line).append("\n");
				}
			}
			r.close();
			PrintWriter w = new PrintWriter(new FileWriter(iniFile));
			w.write(buf.toString());
			w.close();
		}
	}
}
