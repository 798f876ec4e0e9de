package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Record Management System 
 * 
 */
public final class RmsPersistence 	{
	
	/**
	 * Loads an object's serialized data from the RMS.
	 */
	public static void loadRecord(Persistable object) throws IOException {
		// A null result covers both a missing store and an empty one, since readRecordBytes
		// swallows every RecordStore exception.
		byte[] bytes = readRecordBytes(object.getName());

		// Ensure that fields are always initialized with default values.
		if (bytes == null) {
			object.reset();
			return;
		}
		ByteArrayInputStream bais = null;
		DataInputStream dataInputStream = null;
		try {
			bais = new ByteArrayInputStream(bytes);
			dataInputStream = new DataInputStream(bais);

			// Read and validate the object's description.
			String expectedDescription = object.getDescription();
			// The expected name and version come from the same split as the stored header, so both
			// sides go through identical parsing.
			String expectedObjectName = headerName(expectedDescription);
			String expectedObjectVersion = headerValue(expectedDescription);

			String header = dataInputStream.readUTF();
			String objectName = headerName(header);
			String objectVersion = headerValue(header);
			// A name mismatch means the record belongs to something else, so no read is attempted.
			if (!expectedObjectName.equals(objectName)) {
				object.reset();
				return;
			} else if (!expectedObjectVersion.equals(objectVersion)) {
				if (!object.tryReadState(dataInputStream)) {
			        object.reset();
			    }
				return;
			}
 
			object.readState(dataInputStream);
		} catch (Exception e) {
			// Reading failed; reset the object to its default values.
			object.reset();
			// The object has already been reset before this throw, so callers see defaults even if
			// they ignore the exception.
			throw new IOException("Error while reading from RMS"); 
			} finally {
			if (dataInputStream != null) {
				try {
					dataInputStream.close();
				} catch (IOException ex) {
				}
			}
			if (bais != null) {
				try {
					bais.close();
				} catch (IOException ex) {
				}
			}
		}
	}

	private static byte[] readRecordBytes(String name) {
		// Retrieve the value from the RecordStore.  
		RecordStore rs = null;
		byte[] bytes = null;
		try {
			// Opened with create set to false, so reading never creates an empty store as a side
			// effect.
			rs = RecordStore.openRecordStore(name, false);
			if (rs.getNumRecords() > 0) {
				// Only the first record is used.
				bytes = rs.getRecord(1);
			}
		} catch (Exception ex) {
		} finally {
			try {
				if (rs != null) {
					rs.closeRecordStore();
				}
			} catch (Exception ex) {
			}
		}
		return bytes;
	}

	/**
	 * Saves an object's serialized data to the RMS.
	 */
	public static void saveRecord(Persistable object) {
		ByteArrayOutputStream baos = null;
		DataOutputStream dos = null;
		try {
			baos = new ByteArrayOutputStream();
			dos = new DataOutputStream(baos);
			
			// Write the header containing the name and version strings.
			dos.writeUTF(object.getDescription());
			
			// Write the object state data. 
			object.writeState(dos);
			dos.flush();

			// Store the serialized state into RMS.
			String name = object.getName();
			byte[] bytes = baos.toByteArray();
			updateRecord(name, bytes);
		} catch (Exception e) {
			DebugForm.logError(object.getClass(), e, "Error while saving to RMS");
			e.printStackTrace();
			// IOException is rethrown without being declared, so callers of saveRecord are not
			// forced to catch it but can still receive it.
			throw unchecked(new IOException("Error while saving to RMS"));
		} finally {
			try {
				if (dos != null) {
					dos.close();
				}
			} catch (Exception e2) {
			} finally {
				try {
					if (baos != null) {
						baos.close();
					}
				} catch (Exception e3) {
				}
			}
		}
	}

	/**
	 * Exactly one record per store is kept: the first save adds record 1 and later saves overwrite
	 * it in place.
	 */
	private static void updateRecord(String name, byte[] bytes) throws RecordStoreException {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(name, true);
			if (rs.getNumRecords() == 0) {
				// Create a single record containing the info for this object.
				rs.addRecord(bytes, 0, bytes.length);
			} else {
				// Overwrite the existing record.
				rs.setRecord(1, bytes, 0, bytes.length);
			}
		} finally {
			if (rs != null) {
				rs.closeRecordStore();
			}
		}
	}

	/**
	 * Returns the name portion of the full description.
	 */
	private static String headerName(String fullDescription) {
		// Without the version prefix the result embeds the current time, so two corrupted headers
		// never compare equal.
		int index = fullDescription.indexOf(VersionController.versionPrefix);
		if (index > -1) {
			return fullDescription.substring(0, index);
		} else {
			return ("ERROR - Corrupted" + "header." + System
					.currentTimeMillis());
		}
	}

	/**
	 * Returns the version portion of the full description.
	 */
	private static String headerValue(String fullDescription) {
		int index = fullDescription.indexOf(VersionController.versionPrefix);
		if (index > -1) {
			return fullDescription.substring(index
					+ VersionController.versionPrefix.length());
		} else {
			return ("ERROR - Corrupted" + "header." + System
					.currentTimeMillis());
		}
	}

	/**
	 * Rethrows a checked exception without declaring it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException unchecked(Throwable thrown) throws T {
		// The cast is erased at runtime, so the original checked exception propagates unchanged;
		// the return type only lets callers write "throw unchecked(...)".
		throw (T) thrown;
	}
}
