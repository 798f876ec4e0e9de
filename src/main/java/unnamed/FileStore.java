package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

/**
 * File API abstraction - allows for saving of data and reading of data.
 */
public final class FileStore {
	/**
	 * Singleton instance
	 */
    private static FileStore mInstance = null;
	
	/**
	 * Path to photo folder
	 */
	private static String mPhotoFolder = null;

	/**
	 * The default path if it can't be found dynamically
	 */
	public static String defaultPath = "NO_PATH";
	
	/**
	 * Creates a new file store.
	 * Throws if the File Connection API is not available.
	 */
	public FileStore() throws IOException {
	    //Check that file capabilities are available
	    String api = System.getProperty("microedition.io.file.FileConnection.version");
	    // The File Connection API version property is null when the optional file API is missing,
	    // so failing here keeps the other methods from hitting a missing class.
	    if(api == null) {
	        throw new IOException("File Connection API is not available");
	    } else {
	        // The instance is published only after the API check passes, so getInstance never
	        // hands out a store that would fail at once.
	        mInstance = this;
	    }
	}

    /**
     * Convinience method for saving the input bytes to the given file.
     * Handles closing of streams and connections.
     */
	public final synchronized void saveFile (final String _path, String _filename, byte[] _bytes) {
        OutputStream os = null;
        FileConnection fc = null;
        String failedReason = null;
        try {
            // The name is passed through StringUtil.toFileName before it is joined to the path, so
            // the logged path uses the converted name as well.
            _filename = StringUtil.toFileName(_filename);
            //Open the file connection.
            fc = (FileConnection) Connector.open(_path+_filename,
                    Connector.READ_WRITE);
            // availableSize returns -1 when the size is not known, so the check below skips the
            // space test in that case instead of treating it as no space.
            long free = fc.availableSize();
            ("Free Mamory: " + free).toString();
            //If not enough space (leave some on the system)
            if ((free - 100) < _bytes.length && free != -1) {
                fc.close();
                throw new IOException("MEMORY FULL");
            }
            //Don't overwrite an existing file
            if (fc.exists()) {
               // Existing files are never overwritten; the caller gets FILE_ALREADY_EXISTS as the
               // message of the rethrown exception.
               throw new IOException("FILE_ALREADY_EXISTS"); 
            } else {
                fc.create();
            }
            os = fc.openOutputStream();
            //Check if file is writeable
            if (!fc.canWrite()) {
                throw new IOException("Can't write to output file");
            }
            os.write(_bytes);
            os.close();
        } catch(Throwable t) {
            // Every failure is caught here so the streams below are always closed; the error is
            // rethrown only after cleanup.
            DebugForm.logError(this, t, "Error occured while trying to save file + ["+_path+_filename+"]");
            // A null message becomes an empty string so that a non-null failedReason still marks
            // the failure.
            if(t.getMessage() != null) failedReason = t.getMessage();
            else failedReason = "";
        }
        //Close streams
        if(os != null) {
            try {
                os.close();
            } catch(IOException e) {
                DebugForm.logError(this, e, "Can't close output stream?");
            }
        }
        if(fc != null) {
            try {
                fc.close();
            } catch(IOException e) {
                DebugForm.logError(this, e, "Can't close saved file?");
            }
        }
        // The IOException is rethrown unchecked, so the method signature declares nothing while
        // callers still get the failure.
        if(failedReason != null) throw throwUnchecked(new IOException(failedReason));
	}

    /**
     * Convenience method for loading the given file.
     */
	public final synchronized byte[] readFile(final String _path, final String _filename) {
        byte[] bytes = null;
        DataInputStream is = null;
        FileConnection fc = null;
        final String fullPath = _path + _filename;
		try {
            fc = (FileConnection) Connector.open(fullPath,
                Connector.READ);
            if(!fc.exists()) throw new IOException("Can't open file");
            else {
                is = new DataInputStream(fc.openInputStream());
                // fileSize returns a long; this parse throws for files of 2 GB or more, which then
                // ends in the "Can't open file" exception.
                int size = Integer.valueOf(String.valueOf(fc.fileSize()));
                //Managing memory
                Runtime r = Runtime.getRuntime();
                // A collection is requested before the whole file is allocated as one array, to
                // improve the chance of the allocation succeeding.
                r.gc();
                bytes = new byte[size];
                is.readFully(bytes);
            }
		} catch(Throwable t) {
	    	DebugForm.logError(this, t, "Error occured while trying to open file + ["+fullPath+"]");
		}
        if(is != null) {
            try {
                is.close();
            } catch(IOException e) {
                DebugForm.logError(this, e, "Can't close input stream?");
            }
        }
        if(fc != null) {
            try {
                fc.close();
            } catch(IOException e) {
                DebugForm.logError(this, e, "Can't close file?");
            }
        }
        // Any failure, including a missing file, leaves bytes null and ends here as one unchecked
        // IOException; an empty file returns an empty array.
        if(bytes == null) throw throwUnchecked(new IOException("Can't open file"));
		else return bytes;
	}
	
	/**
	 * Returns the singleton instance or creates a new one if one isn't available.
	 */
	public static FileStore getInstance() throws IOException {
	    if(mInstance == null) mInstance = new FileStore();
	    return mInstance;
	}

	/**
	 * Returns a 2d vector: the 1st row holds a vector of directories and the 2nd row holds a vector of contained files.
	 */
	public final Vector[] listFiles(final String _path) {
		// Row 0 holds directories and row 1 files; each entry is {name, count or size as text,
		// formatted date}.
		Vector[] fileList = new Vector[] {
		        new Vector(),
		        new Vector()
		};
		
		FileConnection fc = null;
		FileConnection dir = null;
		try {
			Enumeration fileEnum;
			
			//List root directories
			if (_path.equals("file://localhost/"))
				fileEnum = FileSystemRegistry.listRoots();
			else {
				// The folder connection stays open for the listing and is closed after the loop;
				// each entry connection is closed once it has been read.
				dir = (FileConnection) Connector.open(_path, Connector.READ);
				fileEnum = dir.list();			
			}
				
			while (fileEnum.hasMoreElements()) {
	            final String filename = (String)fileEnum.nextElement();
	            try {
	            	//Open the entry and add it to the list.
	            	fc = (FileConnection) Connector.open(_path + filename);
	            	final String  modDate = StringUtil.formatDate(fc.lastModified(), 1);
	                // Directory names returned by list end with '/', which is how directories are
	                // told apart from files.
	                if (filename.charAt(filename.length() - 1) == '/') {
	                	//It is a directory, count its entries.
	                	int counter = 0;
	                	Enumeration tempEnum = fc.list();
	                	while (tempEnum.hasMoreElements()) {
	                		counter++;
	                		tempEnum.nextElement();
	                	}
	                	if(fileList[0] == null) fileList[0] = new Vector();
	                    fileList[0].addElement(new Object[] {
	                            filename, String.valueOf(counter), modDate
	                    });
	                } else {
	                	fileList[1].addElement(new Object[] {
	                			filename, String.valueOf(fc.fileSize()), modDate
	                	});
						fc.availableSize();
	                }
	            } catch(Throwable t) {
    	            DebugForm.logError(this, t, "Error occured while getting file  ["+filename+"]");
	            } finally {
	                if (fc != null) {
	                    try {
	                        fc.close();
	                    } catch(IOException e) {
	                        DebugForm.logError(this, e, "Can't close file?");
	                    }
	                    fc = null;
	                }
	            }
	        }
		} catch(Throwable t) {
            DebugForm.logError(this, t, "Error occured while getting file list for + ["+_path+"]");
		}

        if(dir != null) {
            try {
                dir.close();
            } catch(IOException e) {
                DebugForm.logError(this, e, "Can't close folder?");
            }
        }
        
		// The array is always returned; on failure it holds whatever was listed before the error.
		return fileList;
	}
	
	/**
	 * Returns the folder for saved images: the configured folder if one is set, else the
	 * JSR-75 photos property, else the default path.
	 */
	public static final String getPhotoFolder() {
		// The folder is resolved once and cached for the life of the class, so later configuration
		// changes are not picked up.
		if (mPhotoFolder == null) {
			mPhotoFolder = ConfigManager.getInstance().getString("savedImageLocation", defaultPath);
			// A configured value equal to defaultPath means the setting is absent, so the system
			// properties are tried.
			if(defaultPath.equals(mPhotoFolder)) {
				//Hasn't been set, so dynamically look for it
				mPhotoFolder = System.getProperty("fileconn.dir.photos");
				("system property1: [" + mPhotoFolder + "]").toString();
				if (mPhotoFolder == null) {
					// The second lookup uses the key spelled "filconn" as a fallback when the
					// standard key is unset.
					mPhotoFolder = System.getProperty("filconn.dir.photos");
					("system property2: [" + mPhotoFolder + "]").toString();
				}
				//Return a default location at the very least
				if (mPhotoFolder == null) {
				    mPhotoFolder = FileStore.defaultPath;
				}
			}
			else {
				("User entered the following forced image folder: [" + mPhotoFolder + "]").toString();
			}
		}
		
		return mPhotoFolder;
	}

	/**
	 * Throws the given exception without declaring it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException throwUnchecked(final Throwable thrown) throws T {
		// The unchecked generic cast lets a checked exception leave without a throws clause; the
		// return type exists only so callers can write "throw throwUnchecked(...)".
		throw (T) thrown;
	}
}
