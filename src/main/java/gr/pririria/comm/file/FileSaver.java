/*
 * Downloads the content at a URL and writes it to a file on the device file system, on a worker
 * thread started by startSave. run fetches the URL through the browser's requester, needs a
 * Content-Length, takes a name from Content-Disposition or the response's c() value, and passes
 * the stream to saveFile. saveFile and getSaveDirectory first call chooseRoot, which fills the
 * shared static rootPath from the stored record or by probing file system roots. The fields
 * browser and sourceUrl mark a save in progress and are cleared in run's finally, so one instance
 * runs one save at a time.
 */
package gr.pririria.comm.file;

import gr.pririria.browser.HotspotBrowser;
import gr.fire.core.k;
import gr.fire.ui.g;
import gr.fire.util.a;
import gr.fire.util.b;
import gr.fire.util.f;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

/**
 * Save a file from url.
 * 
 * To find suitable directory for saving files, we use the
 * FileSystemRegistry. We try every available root and choose the one
 * with the most free space.
 * 
 * For each root we try the root itself and then the directories: Other/,
 * Images/ and Documents/ respectively.
 */
public class FileSaver implements FileTask {
	
	/**
	 * Directory, ending in '/', that holds the pririria folder; shared by all instances, and once
	 * set, chooseRoot reuses it without probing.
	 */
	private static String rootPath = null;
	/**
	 * Read chunk size of 10240 bytes; a single read may return fewer.
	 */
	private static int bufferSize = 10 * 1024;
	
	/**
	 * The save location will be determined by trying each of the following
	 * sub folders, in the given order, for every available root:
	 * <root>/<subFolder>/pririria
	 * The empty entry stands for <root>/pririria.
	 */
	private static String[] subFolders = {
			  "", 
			  "Other/", 
			  "Images/", 
			  "Documents/" 
	};
	
	/**
	 * browser and sourceUrl being non-null marks a pending save, which startSave refuses to
	 * overlap.
	 */
	private HotspotBrowser browser = null;
	private String sourceUrl = null;
	/**
	 * Set by the Stop command so run can tell a cancel apart from a real failure.
	 */
	private boolean cancelled = false;
	
	/**
	 * Created in run just before saveFile; saveFile updates it only when it is non-null.
	 */
	private g progress = null;
	
	/**
	 * Saves a file.
	 * @param filename
	 * @param fileSize the expected size of the file.
	 * @param input the content to write
	 * @throws SecurityException
	 * @throws IOException
	 */
	public final void saveFile(String filename, int fileSize, InputStream input) 
		throws SecurityException, IOException {
				
		/*
		 * Will set rootPath.
		 */
		this.chooseRoot();
		
		// Checked after chooseRoot, so a missing storage root fails with SecurityException first.
		if (filename == null) {
			throw new IOException("Filename cannot be null.");
		}
		
		if (!filename.startsWith("file:///")) {
			filename = "file:///" + rootPath + "pririria/" 
							+ filename;
		}
		
		a.a("SaveFile Request to: " 
				+ filename);
		
		FileConnection fc = null;
		OutputStream os = null;
		
		try {
			fc = (FileConnection)Connector.open(filename, Connector.READ_WRITE);
			try {
				// create() fails on an existing path. An existing file is then truncated and
				// overwritten, but a directory is refused.
				fc.create();
			} catch (IOException e) {
				a.b("File " 
						+ filename + " exists. We will overwrite its contents.");
				if (fc.isDirectory()) {
					throw new IOException("Cannot open " 
							+ filename + " for writing. It is a directory.");
				}
				fc.truncate(0);
			}
			
			os = fc.openOutputStream();
			
			byte[] data = new byte[bufferSize];
			int bytesRead = 0;
			int totalBytesRead = 0;
			
			// Built once; with fileSize 25600 it reads "KB/25KB", and each update prefixes the KB
			// written so far, using 1000 bytes per KB.
			String progressStr = "KB/" + fileSize/1000 + "KB";
			
			// Stops at end of stream or once fileSize bytes are written; each chunk is written
			// whole, so the total can pass fileSize on the last read.
			while ((bytesRead = input.read(data)) > -1 
					&& totalBytesRead < fileSize) {
				os.write(data, 0, bytesRead);
				totalBytesRead += bytesRead;
				
				if (this.progress != null) {
					// Percentage written, e.g. 10240 of 25600 gives 40.
					progress.a(totalBytesRead * 100 / fileSize);
					progress.a(totalBytesRead / 1000 + progressStr);
				}
			}
			
			// A short stream, or a last chunk that overshoots, fails here, and the catch below
			// deletes the partial file.
			if (totalBytesRead != fileSize) {
				throw new IOException("Failed to save file " 
						+ filename);
			}
			
			if (this.progress != null) {
				progress.a(100);
				progress.a(totalBytesRead / 1000 + progressStr);
			}
		} 
		catch (SecurityException e) {
			// Security failures are rethrown unchanged so run can report them as a privilege
			// problem.
			a.a("Failed to write to file " 
					+ filename, e);
			throw e;
		}
		catch (Exception e) {
			a.a("Failed to write to file " 
					+ filename, e);
			// A partly written file is deleted, so it does not look saved.
			if (os != null) {
				try {
					fc.delete();
				} catch (Exception ex) {
				}
			}
		
			// Every other failure becomes an IOException keeping the original message, or a
			// generic one when there is none.
			String message = e.getMessage();
			if (message == null) {
				message = "Unexpected error on saving file: " + filename;
			}
			
			throw new IOException(message);
		}
		finally {
			// Output stream is closed before its connection, and close errors are ignored so they
			// cannot replace the exception in flight.
			if (os != null) {
				try {
					os.close();
				} catch (Exception e) {
				}
			}
			
			if (fc != null) {
				try {
					fc.close();
				} catch (Exception e) {					
				}
			}
		}
	}
	
	/**
	 * Finds a suitable directory for saving files
	 * @throws SecurityException
	 */
	private void chooseRoot() throws SecurityException {
		if (rootPath != null) {
			return;
		}
		
		// A root stored by an earlier run is preferred over probing; loadRoot also assigns
		// rootPath itself.
		rootPath = loadRoot();
		if (rootPath != null) {
			return;
		}
		
		// Each root is probed and the one reporting the most free space is kept.
		Enumeration rootsEnum = FileSystemRegistry.listRoots();
		
		String bestRoot = null;
		long bestFreeSpace = 0;
		
		while (rootsEnum.hasMoreElements()) {
			String root = (String)rootsEnum.nextElement();
			
			// Normalised to end with '/' so sub folder names and "pririria/" can be appended.
			if (!root.endsWith("/")) {
				root += "/";
			}
		
			FileConnection fc = null;		
			try {
				a.a("Opening file connection in root: " + root);
				
				fc = null;
				// The first sub folder that opens wins for this root, creating pririria there if
				// missing; a SecurityException moves on to the next entry.
				for (int i = 0; i < subFolders.length; ++i) {
					a.a("Trying directory pririria/ in alternative root: " + root + subFolders[i]);
					
					try {
						fc = (FileConnection)Connector.open("file:///" + root + subFolders[i] + "pririria/", Connector.READ_WRITE);				
						if (!fc.exists()) {
							fc.mkdir();
						}
						
						//Update root with the chosen folder.
						root += subFolders[i];
						break;
					} catch (SecurityException e) {
						if (fc != null) {
							fc.close();
						}
						fc = null;
					}
				}
				
				// Null only when every sub folder was refused; the throw is caught below, so this
				// root is just skipped.
				if (fc == null) {
					throw new SecurityException("Cannot find a suitable directory in root: " + root);
				} 
				
				// Measured on the chosen pririria folder; since bestFreeSpace starts at 0 and the
				// test is strict, a root reporting 0 bytes is never picked.
				long freeSpace = fc.availableSize();
				if (freeSpace > bestFreeSpace) {
					bestRoot = root;
					bestFreeSpace = freeSpace;
				}
				
				fc.close();
								
			}
			catch (Exception e) {
				a.b("Failed to open root: " + root, e);
				if (fc != null) {
					try {
						fc.close();
					} catch (Exception ex) {
					}
				}
			}
		}
		
		if (bestRoot != null) {
			a.a("Choosing root: " + bestRoot + ", free space: " + bestFreeSpace);
			rootPath = bestRoot;
			// Persisted so later runs skip the probing.
			saveRoot(rootPath);
		}
		
		// Null here means nothing was stored and no probed root reported free space.
		if (rootPath == null) {
			throw new SecurityException("Saving to filesystem is not available.");
		}
	}
	
	private static void saveRoot(String rootPath) {
		
		/*
		 * We have to init b first thing...
		 */
		new b();
		
		ByteArrayOutputStream os = null;
		DataOutputStream dos = null;
		try {
			os = new ByteArrayOutputStream();
			dos = new DataOutputStream(os);
			// Stored as one writeUTF string under the key "bvroot", the same key loadRoot reads.
			dos.writeUTF(rootPath);
			
			b.a("bvroot", os.toByteArray());
			os.close();
		}
		catch (Exception e) {			
			a.a("Could not save root to rms: " + "bvroot", e);
		}		
	}
	
	private static String loadRoot() {		
		/*
		 * We have to init b first thing...
		 */
		new b();
		
		DataInputStream dis = null;
		
		try {
			InputStream is = null;
			
			if ((is = b.e("bvroot")) != null) {
				dis = new DataInputStream(is);
				// Writes the static field directly, so the returned value and rootPath agree.
				rootPath = dis.readUTF();				
			}
			
			is.close();
		}
		catch (Exception e) {
			a.b("Failed to read best root from rms: " + "bvroot");
		}
		
		return rootPath;
	}
	
	/**
	 * Returns the directory files are saved to, ending in "pririria/".
	 */
	public final String getSaveDirectory() {
		this.chooseRoot();
		if (rootPath == null) {
			return null;
		}
		
		return  rootPath + "pririria/";
	}

	/**
	 * Runs on the thread created by startSave; the fields it reads are cleared in finally.
	 */
	public void run() {
		HotspotBrowser br = this.browser;
		String srcUrl = this.sourceUrl;
		String name = null;
		int fileNameId = 0;

		k screen = k.b();
		String directory = null;
		
		gr.fire.browser.util.a response = null;

		try {
			// Resets a flag left over from an earlier cancelled save.
			this.cancelled = false;

			directory = getSaveDirectory();
			
			if (directory == null) {
				br.confirmSave(f.a("No storage location available. Cannot perform save operation."), this.sourceUrl);
				return;
			}
			
			gr.fire.browser.util.f currentContext = (gr.fire.browser.util.f) br.getRequester();
			
			int responseCode;
			// Any status other than 200 is reported with the code appended, and nothing is
			// written.
			if ((responseCode = (response = currentContext.a(srcUrl, "GET", null, null, false)).f()) != 200) {
				screen.a(f.a("Failed to save item: ") + srcUrl 
						+ "(" + responseCode + ")", (byte) 3, (byte) 1,
						null, null);

				return;
			}

			// -1 means missing or unparseable length; saveFile needs an exact byte count, so such
			// responses are refused.
			int sz = -1;

			String szStr;
			if ((szStr = response.a("Content-Length")) != null) {
				try {
					sz = Integer.parseInt(szStr.trim());

				} catch (NumberFormatException e) {

					a.b("Failed to parse content-length for file save operation: " + szStr, e);
				}
			} else {
				a.b("Cannot save files of unknown size.");
			}

			if (sz == -1) {
				br.confirmSave(f.a("Save operation for requested file is not supported."), this.sourceUrl);
				return;
			}
			
			String contentDisposition = null;

			int index;
			// E.g. `attachment; filename="a b.pdf"; x` leaves `="a b.pdf"; x`; substring(1, 10)
			// drops the '=' and stops at ';', giving `"a b.pdf"`, whose quotes sanitizeFileName
			// later removes.
			if (((contentDisposition = response.a("Content-Disposition")) != null) &&
					(index = contentDisposition.indexOf("filename")) != -1) {

				a.a("Save Link, Content-Disposition: " + contentDisposition);
				try {
					name = contentDisposition.substring(index + "filename".length()).trim();
					int semicolonIdx;
					if ((semicolonIdx = name.indexOf(';')) != -1) {
						name = name.substring(1, semicolonIdx).trim();	
					} else {
						name = name.substring(1).trim();
					}
					

				} catch (Exception e) {
					a.b("Failed to parse Content-Disposition field.", e);
				}
			}

			int idx;
			// Without a usable header, the part after the last '/' of the trimmed response.c()
			// value is used.
			if (name == null && (idx = (name = response.c().trim()).lastIndexOf('/')) > -1) {
				name = name.substring(idx + 1);
			}

			// An empty name falls back to "newfile".
			if (name.length() == 0) {
				name = "newfile";
			}
			
			name = sanitizeFileName(name);
			
			a.a("Saving file " + name + ". Size: " + sz);
			
			// The returned id is kept so finally can remove this message.
			fileNameId = screen.a(f.a("Please wait while saving file:") + " " + name, (byte) 6, (byte) 4,				
					new gr.fire.browser.util.b("Stop"), this, false);			
			
			this.progress = this.browser.createTitleBar(f.a("Saving") + " " + name);
			// Shown under id 10, the same id passed to screen.b in finally.
			screen.a(this.progress, 10);
			
			// Blocks until the stream is written or fails; after Stop, the failure is logged as a
			// cancel instead of shown.
			this.saveFile(name, sz, response.h());
			
			screen.a(name + " " + f.a("was saved succesfully") + ". " + 
					f.a("Location") + ": " + directory,
					(byte) 1, (byte) 1, null, null, false);		
		}
		catch (SecurityException se) {
			a.a("Exception on save", se);

			// Default reason, used when the exception carries no message.
			String reason = f.a("Insufficient privileges");
			if (se.getMessage() != null) {

				reason = se.getMessage();
			}			
			
			br.confirmSave(f.a("File could not be saved.") + " " 
					+ reason, this.sourceUrl);
		}
		catch (IOException e) {
			if (!this.cancelled) {
				a.a("Exception on save", e);
				
				screen.a(
					f.a("File could not be saved.") + " " 
						+ f.a("There was an I/O error"),
					(byte) 3, (byte) 1, null, null);					
			} else {
				a.a("Save URL canceled");
			}
		}
		catch (Exception e) {
			if (!this.cancelled) {
				a.a("Exception on save", e);
				screen.a(f.a("File could not be saved.") + " " + e + ": " + directory + "/" + name, 
						(byte) 3, (byte) 1, null, null);

			} else {
				a.a("Save URL canceled");
			}
		}
		finally {
			// Runs on every exit, including the early returns, so the response is released and the
			// instance is free for the next startSave.
			if (response != null) {
				try {
					response.i();
				} catch (Exception e) {
				}
			}

			// progress is created after the wait message, so when it is set both ids are valid to
			// remove.
			if (this.progress != null) {
				screen.b(fileNameId);
				screen.b(10);
			}

			this.browser = null;
			this.progress = null;
			this.sourceUrl = null;
		}
	}

	/**
	 * Stop handler: sets cancelled before cancelling the request so run treats the error that
	 * follows as a cancel.
	 */
	public final void a(Command command, gr.fire.core.b component) {

		a.a("Canceling save operation.");
		cancelled = true;
		browser.cancelRequest();
	}

	public void commandAction(Command command, Displayable disp) {
	}
	
	/**
	 * Keeps only the last path segment and replaces unsafe characters; e.g. `C:\dl\my "file".txt`
	 * becomes `my__file_.txt`.
	 */
	private static String sanitizeFileName(String filename) {
		String name = filename.replace('\\', '/');
		int slashIdx = name.lastIndexOf('/');
		if (slashIdx > -1) {
			name = name.substring(slashIdx + 1);
		}
		
		name = name.replace('"', ' ').replace('\'', ' ').replace('\n', ' ').replace('\t', ' ').trim().replace(' ', '_').replace('%', '_');
		
		// Names that would be empty or point at a directory entry become "newfile".
		if (name.length() == 0 || name.equals(".") || name.equals("..")) {
			name = "newfile";
		}
		
		return name;
	}
	
	/**
	 * Starts saving in a new thread that executes the run() method.
	 * 
	 * @param url The url to fetch
	 * @param currentBrowser The browser that called this method
	 */
	public final void startSave(String url, HotspotBrowser currentBrowser) {
		Thread saveThread;
		
		// Check and assignment happen under the lock so two callers cannot both start; run clears
		// the fields when it ends.
		synchronized (this) {
			if (this.sourceUrl != null || this.browser != null) {
				throw new IllegalStateException("Cannot perform more than one save operations at once.");
			}
			
			this.sourceUrl = url;
			this.browser = currentBrowser;
			saveThread = new Thread(this);			
			saveThread.start();		
		}
	}
}
