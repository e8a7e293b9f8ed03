/*
 * Installs a bundled data archive into a chosen directory and registers it with Java Web Start.
 * install creates the directory, copies the sdmdata.zip classpath resource there, extracts it with
 * unzip, points the extracted SDM.jnlp codebase at that directory and then deletes the archive.
 * The Web Start methods find the Web Start executable through getWebStartPath and run it on the
 * installed SDM.jnlp through runApp. Subclasses name the executable through getWebStartExecutable.
 * Many failures are only printed, so a true result does not prove every step worked.
 */
package com.telranex.installer.platform;

import com.telranex.installer.FileUtil;
import com.telranex.installer.InstallerException;
import com.telranex.installer.OsUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.JOptionPane;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class AbstractInstallPlatform implements InstallPlatform {
	private final Logger log = LoggerFactory
			.getLogger(AbstractInstallPlatform.class);

	/**
	 * The leading slash makes the resource lookup start at the classpath root. The copy keeps the
	 * archive's name inside installPath, and copy errors are only printed.
	 */
	protected void copyZipToInstallPath(String installPath) {
		copyFileToDestination(InstallPlatform.class.getResourceAsStream(
				"/"+ InstallPlatform.SDMDATA_FILE), new File(installPath,
				InstallPlatform.SDMDATA_FILE));
	}

	/**
	 * Throwing here keeps Web Start from being launched on a SDM.jnlp that does not exist.
	 */
	protected String getJNLPPath(String directory) throws InstallerException {
		File jnlpPath = new File(directory, "SDM.jnlp");
		if (jnlpPath.exists()){
			return jnlpPath.getAbsolutePath();
		} else {
			throw new InstallerException("Unable to find the SDM.jnlp");
		}
	}
	
	/**
	 * Only spaces are encoded, so "/opt/my app" becomes "/opt/my%20app". replaceAll consumes the
	 * backslash in the replacement, leaving a plain %20.
	 */
	private String urlifyPath(String path){
		String newPath = path.replaceAll(" ", "\\%20");
		System.out.println("newPath:"+newPath);
		return newPath;
	}

	/**
	 * The order matters: unzip needs the copied archive, and the JNLP rewrite needs the extracted
	 * SDM.jnlp. The method returns false only when an IOException escapes, which here means unzip
	 * failed. A failed delete is printed and still returns true.
	 */
	@Override
	public boolean install(String path) {
		try {
	
			// ensure the directory exists before copying over the zip
			File sdmDataPath = new File(path);
			if (!sdmDataPath.exists()) {
				// mkdirs also creates missing parents. Its result is not checked, so a failure
				// only shows up later as a copy or unzip error.
				sdmDataPath.mkdirs();
			}
			// copy sdmdata.zip to the installation directory
			copyZipToInstallPath(path);

			// unzip files
			File sdmDataZip = new File(path, SDMDATA_FILE);
			unzip(sdmDataZip, new File(path));
			
			modifyJnlpForInstallPath(path);

			// Fix being able to delete
			sdmDataZip.setWritable(true);
			// delete the zip file
			boolean deleteWorked = sdmDataZip.delete();
			System.out.println("deleteWorked:"+deleteWorked);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Returns false only when the executable or SDM.jnlp cannot be found. runApp does not wait for
	 * the process, and it prints launch errors instead of throwing, so those still yield true.
	 */
	public boolean installUsingWebStart(String path) {
		try {
			String webstartExec = getWebStartPath();
			String jnlpFile = getJNLPPath(path);

			runApp(new String[] { webstartExec, "-silent", "-import",
					"-shortcut", jnlpFile });
		} catch(InstallerException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Does nothing and reports success; removal through Web Start is done separately by
	 * uninstallUsingWebstart.
	 */
	@Override
	public boolean uninstall(String path) {
		return true;
	}

	public boolean uninstallUsingWebstart(String path) {
		try {
			String webstartExec = getWebStartPath();
			String jnlpFile = getJNLPPath(path);

			// Passing true makes this call block until the uninstall process exits.
			runApp(new String[] { webstartExec, "-uninstall", jnlpFile }, true);
		} catch (InstallerException e) {
			e.printStackTrace();
			return false;
		} 
		return true;
	}

	protected void runApp(String[] executableLocation) {
		runApp(executableLocation, false);
	}

	/**
	 * Passing the command as an array hands each element to exec as one argument, so a path that
	 * contains spaces stays whole. With waitFor the call blocks until the process exits. Without
	 * it the call returns at once. Errors are printed and never thrown.
	 */
	protected void runApp(String[] executableLocation, boolean waitFor) {
		try {
			Runtime rt = Runtime.getRuntime();	
			Process p = rt.exec(executableLocation);
			if (waitFor) {
				p.waitFor();
				p.destroy();
			}
		} catch (IOException ioe) {
			ioe.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * A missing file is skipped, and a failed delete is only printed.
	 */
	protected void deleteFile(File file) {
		if (file.exists()) {
			boolean deleteWorked = file.delete();
			if (!deleteWorked){
				System.out.println(file+" didn't properly delete");
			}
		}
	}

	/**
	 * The file name that getWebStartPath joins under a bin directory.
	 */
	protected abstract String getWebStartExecutable();

	protected String getJavaHome() {
		return System.getProperty("java.home");
	}

	/**
	 * FileWriter is opened without append, so any existing content is replaced. Returns false on
	 * an IOException.
	 */
	protected boolean writeFile(File fileToWrite, String content) {
		try {
			// Create file
			BufferedWriter out = new BufferedWriter(new FileWriter(fileToWrite));
			out.write(content);
			// Close the output stream
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Looks in java.home/bin first and then in /usr/bin. For example, with java.home "/opt/jre"
	 * and executable name E, it checks /opt/jre/bin/E, then /usr/bin/E, and otherwise throws.
	 */
	protected String getWebStartPath() throws InstallerException {
		String javaHome = getJavaHome();
		File f = new File(javaHome);
		f = new File(f, "bin");
		f = new File(f, getWebStartExecutable());
		if (f.exists()){
			return f.getAbsolutePath();
		} else {
			System.out.println("getWebStartPath javaHome "+javaHome+"/bin/"+getWebStartExecutable()+" does not exist");
		}
		File g = new File("/usr");
		g = new File(g, "bin");
		g = new File(g, getWebStartExecutable());
		if (g.exists()){
			return g.getAbsolutePath();
		} 
		throw new InstallerException("Unable to find Java Web Start");
	}

	/**
	 * Both streams are wrapped in channels, and the copy is left to FileUtil.copyFromChannel.
	 * Closing the input channel also closes the input stream. An IOException is only printed, so
	 * the caller cannot detect a partial copy.
	 */
	protected void copyFileToDestination(InputStream input,
			File destinationFile) {
		try {
			OutputStream output = new FileOutputStream(destinationFile);
			ReadableByteChannel inputChannel = Channels.newChannel(input);
			WritableByteChannel outputChannel = Channels.newChannel(output);
			FileUtil.copyFromChannel(inputChannel, outputChannel);
			inputChannel.close();
			outputChannel.close();
			output.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each entry is written to targetDir under its entry name, and the target files are returned
	 * in archive order. Each entry's stream is closed even if its copy fails, and the ZipFile is
	 * closed even if iteration throws. An error while opening the archive reaches the caller.
	 */
	protected List<File> unzip(File zipFile, File targetDir) throws IOException {
		List<File> files = new ArrayList<File>();
		ZipFile zip = new ZipFile(zipFile);
		try {
			for (ZipEntry entry : Collections.list(zip.entries())) {
				InputStream input = zip.getInputStream(entry);
				try {
					// Because the directory is created inside the loop, an empty archive leaves
					// targetDir untouched.
					if (!targetDir.exists()) {
						targetDir.mkdirs();
					}
					File target = new File(targetDir, entry.getName());

					copyFileToDestination(input, target);
					files.add(target);
				} finally {
					FileUtil.closeQuietly(input);
					input = null;
					System.gc(); // Workaround on windows
				}
			}
		} finally {
			zip.close();
			zip = null;
		}
		return files;
	}
	
	/**
	 * If SDM.jnlp is missing, the method does nothing. Otherwise it sets the codebase attribute of
	 * every jnlp element, writes the document back over the same file and shows a message for the
	 * detected OS. Any exception ends the JVM.
	 */
	protected void modifyJnlpForInstallPath(String installPath){
		// point the jnlp codebase at the install path
		File jnlpFile = new File(installPath, "SDM.jnlp");
		if (jnlpFile.exists()) {
			System.out.println("jnlp file exists");
			try {
				DocumentBuilderFactory dbf = DocumentBuilderFactory
						.newInstance();
				// do not resolve external entities or DTDs
				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				dbf.setExpandEntityReferences(false);
				DocumentBuilder db = dbf.newDocumentBuilder();
				Document doc = db.parse(jnlpFile);
				doc.getDocumentElement().normalize();
				System.out
						.println("Root element "
								+ doc.getDocumentElement().getNodeName());
				NodeList nodeLst = doc.getElementsByTagName("jnlp");

				for (int s = 0; s < nodeLst.getLength(); s++) {

					Node fstNode = nodeLst.item(s);

					if (fstNode.getNodeType() == Node.ELEMENT_NODE) {

						Element fstElmnt = (Element) fstNode;
						System.out
								.println(fstElmnt.getAttribute("codebase"));

						String codebase = "file://" + (OsUtil.isWindows() ? "/" : "") + urlifyPath(installPath);
						System.out.println("codebase:"+codebase);

						fstElmnt.setAttribute("codebase",
								codebase);
						System.out.println("fstElement:" + fstElmnt);

					}
				}

				// A Transformer created without a stylesheet copies the edited DOM unchanged into
				// the output file.
				TransformerFactory tf = TransformerFactory.newInstance();
				Transformer t = tf.newTransformer();
				DOMSource src = new DOMSource(doc);
				File resultingFile = new File(
						installPath,
						"SDM.jnlp");
				StreamResult res = new StreamResult(new FileOutputStream(
						resultingFile));

				t.transform(src, res);
				// The dialog is modal and has no parent, so the method returns only after the user
				// dismisses it.
				if (OsUtil.isWindows()) {
					JOptionPane
					.showMessageDialog(
							null,
							"Please click on the HGST Device Manager icon on the Desktop or Start Menu");
				} else if (OsUtil.isUnix()) {
					JOptionPane
					.showMessageDialog(
							null,
							"Please click on the HGST Device Manager icon in Recent Applications or System Tools");
				} else if (OsUtil.isSolaris()) {
				JOptionPane
				.showMessageDialog(
						null,
						"Please click on the HGST Device Manager icon in Recent Applications or System Tools (Note: You MUST have GCC installed to run this application)");
			} else {

				JOptionPane
				.showMessageDialog(
						null,
						"Unknown Operating System, not Windows or Linux");

			}
			} catch (Exception e) {
				e.printStackTrace();
				// Exiting here means a JNLP error ends the whole process instead of making install
				// return false.
				System.exit(1);
			}
		}
	}
}
