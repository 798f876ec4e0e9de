package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

import ui.Main;

/**
 * Single configuration store that layers cached values, application descriptor properties and
 * bundled config files, and saves itself through RmsPersistence.
 */
public final class ConfigManager implements Persistable {

	private Hashtable generalConfig;
	private Hashtable cache;
	private Hashtable communityConfigs = new Hashtable();
	private Hashtable keyMapConfig;
	private static String[] communityNames;

	private static final Runtime runtime = Runtime.getRuntime();
	/**
	 * Shared by loadConfigFile and readNextLine, so only one file can be parsed at a time.
	 * readNextLine sets it back to null once the end is reached.
	 */
	private static char[] fileBuffer = null;
	private static int fileLength, fileOffset = 0, filePos = 0;
	private static Object[][] statusPatterns;
	private static String msgSoundFile, contactSoundFile, mimeType;
	private static String[] specialCharacters;
	private static ConfigManager instance;

	private ConfigManager() {

	}

	/**
	 * If restoring the saved record fails, the error is swallowed and the instance starts empty.
	 * Values are then loaded lazily from the descriptor and the bundled files.
	 */
	public static ConfigManager getInstance() {
		if (instance == null) {
			instance = new ConfigManager();

			try {
				RmsPersistence.loadRecord(instance);
			} catch (Exception ignored) {
			}
		}
		return instance;
	}

	public final void reset() {
	}

	/**
	 * Returns the name of a community.
	 * 
	 * @param communityId
	 *            - the community id.
	 * 
	 * @return The name of the community.
	 */
	private static String communityName(int communityId) {
		// Community ids are compared against AppController indices. -1 is the general
		// configuration, and any other value gives "".
		if (communityId == AppController.ocIndex)
			return "OC";
		else if (communityId == AppController.msnIndex)
			return "MSN";
		else if (communityId == AppController.yahooIndex)
			return "YAHOO";
		else if (communityId == AppController.icqIndex)
			return "ICQ";
		else if (communityId == AppController.aimIndex)
			return "AIM";
		else if (communityId == -1)
			return "GENERAL";
		else
			return "";
	}

	/**
	 * Returns the community index of a community name.
	 */
	private static int indexOfCommunity(String communityName) {
		for (int ix = 0; ix < AppController.communityCount; ix++) {
			if (communityName(ix).toLowerCase().equals(communityName)) {
				return ix;
			}
		}
		return -1;
	}

	/**
	 * Returns the path of a community resource.
	 * 
	 * @param communityId
	 *            - the community id.
	 * 
	 * @return The path.
	 */
	public static String getConfigPath(int communityId) {
		// For example, "/MSN/" for the MSN index, or "/GENERAL/" for -1.
		return "/" +
				communityName(communityId) + "/";
	}

	/**
	 * Reloads the configuration from OTA, if it is due.
	 */
	public final void reloadOta() {

		String otaUrl = getString("otaCfgUrl", "");
		byte[] ota = null;

		if (isOtaUpdateDue()) {

			boolean updated = false;
			try {
				ota = HttpTransport.getInstance().download(otaUrl, -1, true);

			} catch (Exception ex) {
				// a failed download is reported as "not updated" below
			}
			if (ota != null) {

				String configStr = new String(ota);

				Hashtable otaLinesByCommunity = null;

				if (configStr.length() > 0) {
					// '=' is turned into ':' so that OTA lines use the same separator as the
					// bundled files.
					otaLinesByCommunity = parseOtaConfig(configStr.replace(
							'=', ':'));
					if (otaLinesByCommunity != null &&
							otaLinesByCommunity.size() > 0) {
						Vector otaGeneralLines = (Vector) otaLinesByCommunity
								.remove("general");
						String newOtaVersion = (String) otaLinesByCommunity
								.remove("otaCfgUpdateVersion");
						updated = applyOtaUpdate(otaGeneralLines,
								otaLinesByCommunity, newOtaVersion);
					}
				}

				if (!updated) {
					// (-1, 0) reports that nothing changed. (-1, -1) below reports a successful
					// update.
					Action.dispatch(new ActionTask(-1, 0));
				} else {

					Action.dispatch(new ActionTask(-1, -1));
				}
			} else {
				Action.dispatch(new ActionTask(-1, 0));
			}

		} else {
			Action.dispatch(new ActionTask(-1, 0));
		}

	}

	public final void reload() {
		reloadOta();
	}

	public final boolean needsReload() {
		return isOtaUpdateDue();
	}

	/**
	 * Checks if a configuration OTA update is due.
	 * 
	 * @return true If an OTA configuration update is due.
	 */
	public final boolean isOtaUpdateDue() {
		boolean result = false;

		long otaLastUpdateTime = getLong("otaCfgUpdateTime", 0);
		long otaCheckRate = getLong("otaCfgCheckRate", 5);

		// 86400000 ms is one day. With the default rate of 5, a check is due once more than five
		// days have passed since otaCfgUpdateTime.
		boolean updateTimeArrived = System.currentTimeMillis()
				- 86400000l * otaCheckRate > otaLastUpdateTime;

		String otaUrl = getString("otaCfgUrl", "");

		result = updateTimeArrived &&
				(otaUrl != null && !otaUrl.equals(""));

		return result;
	}

	/**
	 * Returns the hexadecimal integer value corresponding to the given key, or
	 * the default value if it does not exist.
	 * 
	 * @param key
	 *            - the configuration key.
	 * @param defaultValue
	 *            - the default value string.
	 * 
	 * @return the configuration hexadecimal integer value corresponding to the
	 *         given key, or the default value if it does not exist.
	 */
	public final int getIntHex(String key, String defaultValue) {
		return Integer.parseInt(readProperty(key, defaultValue), 16);
	}

	public final int getInt(String key, int defaultValue) {
		String defaultValueStr = "" + defaultValue;
		return Integer.parseInt(readProperty(key, defaultValueStr));
	}

	public final boolean getBoolean(String key, boolean defaultValue) {
		String defaultValueStr = defaultValue + "";
		String value = readProperty(key, defaultValueStr);
		return value.equals("true");
	}

	public final String getString(String key, String defaultValue) {
		return readProperty(key, defaultValue);
	}

	public final long getLong(String key, long defaultValue) {
		String defaultValueStr = defaultValue + "";
		return Long.parseLong(readProperty(key, defaultValueStr));
	}

	/**
	 * Reads the configuration property corresponding to the given key.
	 * 
	 * @param key
	 *            - the configuration property key.
	 * @param defaultValue
	 *            - the default value string.
	 * 
	 * @return The configuration property corresponding to the given key.
	 */

	private String readProperty(String key, String defaultValue) {
		// Loading the general file refills the cache with fresh entries, so the result is
		// persisted after the lookup.
		boolean dirty = ensureGeneralLoaded();

		// Lookup order is cache, then application descriptor, then the general file, then the
		// default. An empty cached string counts as missing: cacheProperties stores "" for keys
		// the descriptor lacks, and those keys must still reach the file value.
		String value = (String) cache.get(key);
		if (value == null || value.length() == 0) {
			value = ((MIDlet) Main.instance).getAppProperty(key);
			if (value != null) {
				cache.put(key, value);
			}
		}
		if (value == null) {
			value = generalConfig != null ? (String) generalConfig.get(key)
					: null;
			if (value != null && value.length() != 0) {
				cache.put(key, value);
			} else {
				value = defaultValue;
			}
		}

		// Persisting after the lookup means entries cached during this call are saved too.
		if (dirty) {
			persist();
		}
		return value;
	}

	/**
	 * Returns the configuration property corresponding to the given key for the
	 * given community.
	 * 
	 * @param communityId
	 *            - the community id.
	 * @param key
	 *            - the configuration property key.
	 * @param defaultValue
	 *            - the default value string.
	 * 
	 * @return The configuration property corresponding to the given key for the
	 *         given community.
	 */
	public final boolean getBoolean(int communityId, String key,
			boolean defaultValue) {
		String defaultValueStr = defaultValue + "";
		String value = readCommunityProperty(communityId, key, defaultValueStr);

		return value.equals("true");
	}

	public final int getIntHex(int communityId, String key, String defaultValue) {
		return Integer.parseInt(readCommunityProperty(communityId, key,
				defaultValue), 16);
	}

	public final int getInt(int communityId, String key, int defaultValue) {
		String defaultValueStr = "" + defaultValue;
		return Integer.parseInt(readCommunityProperty(communityId, key,
				defaultValueStr));
	}

	public final String getString(int communityId, String key,
			String defaultValue) {
		return readCommunityProperty(communityId, key, defaultValue);
	}

	private String readCommunityProperty(int communityId, String key,
			String defaultValue) {
		Hashtable config = null;
		config = (Hashtable) communityConfigs.get(new Integer(communityId));
		// The first access to a community loads /<NAME>/config.txt and persists the new cache
		// entries. The table is stored even when the load returned null.
		if (config == null) {
			config = loadConfigFile(getConfigPath(communityId)
					+ "config.txt");

			communityConfigs.put(new Integer(communityId), config);

			cacheProperties(config, communityId);
			persist();
		}

		// Community values use the same order as readProperty, under the prefixed key built by
		// communityKey. The per-community file is looked up with the bare key.
		String value = (String) cache.get(communityKey(key, communityId));
		if (value == null || value.length() == 0) {
			value = ((MIDlet) Main.instance).getAppProperty(communityKey(key,
					communityId));
			if (value != null) {
				cache.put(communityKey(key, communityId), value);
			}
		}

		if (value == null) {
			value = (String) config.get(key);
			if (value != null && value.length() != 0) {
				cache.put(communityKey(key, communityId), value);
			} else {
				value = defaultValue;
			}
		}

		return value;
	}

	/**
	 * Returns the next non-empty, non-comment line of the loaded file buffer,
	 * or null once the buffer is exhausted.
	 */
	private static String readNextLine() {

		// Files are parsed on devices with little heap, so a collection is requested when free
		// memory drops below 50000 bytes.
		long freeMem = runtime.freeMemory();
		if (freeMem < 50000) {
			System.gc();
		}

		while (filePos < fileLength) {
			// The last character of the buffer ends a line even without a trailing '\n'.
			if (fileBuffer[filePos] == '\n' || filePos == fileLength - 1) {
				// Lines starting with '#' are comments. They are skipped by moving fileOffset past
				// the newline.
				if (fileBuffer[fileOffset] != '#') {
					// Two characters beyond the line start means at most one character before
					// '\n'; such a line is treated as empty and skipped.
					if ((filePos - fileOffset - 1) != 0) {

						int len;
						if (filePos == fileLength - 1) {
							// On the final line, the trailing newlines are trimmed backwards from
							// the end of the buffer.
							len = fileLength - fileOffset;
							while (fileBuffer[fileOffset + len - 1] == '\n') {
								len--;
							}
						} else {
							// The length stops one character short of '\n', dropping the character
							// just before it. For "a:b\r\n" with '\n' at index 4, len is 3 and the
							// line is "a:b".
							len = filePos - fileOffset - 1;
						}

						String line = new String(fileBuffer, fileOffset, len);

						fileOffset = ++filePos;
						return line;
					} else {
						fileOffset = ++filePos;
					}
				} else {
					fileOffset = filePos + 1;
				}
			}
			filePos++;
		}
		fileBuffer = null;
		return null;
	}

	/**
	 * Returns the OTA configuration as an array of key-pairs hashed by
	 * communities.
	 * 
	 * @param otaString
	 *            - the OTA configuration as a string.
	 * 
	 * @return The OTA configuration as an array of key-pairs.
	 */
	private Hashtable parseOtaConfig(String otaString) {

		// Lines are split on LF or CR, so CRLF, LF and CR endings all work. Empty lines are
		// dropped.
		Vector lines = new Vector();
		String line = new String("");
		String text = otaString;
		char singleChar = 0x0A;
		char secondChar = 0x0D;

		for (int charIdx = 0; charIdx < text.length(); charIdx++) {
			if ((text.charAt(charIdx) == singleChar) ||
					text.charAt(charIdx) == secondChar) {
				if (line.length() != 0) {
					lines.addElement(line);
				}
				line = new String("");
			} else {
				line += text.charAt(charIdx);
			}
		}

		if (line.length() != 0) {
			lines.addElement(line);
		}

		Hashtable result = null;
		String otaCfgUpdateVersion;
		// The first line is the version. At least one more line is needed, or null is returned.
		if (lines.size() > 1) {
			otaCfgUpdateVersion = (String) lines.elementAt(0);

			int lastOtaCfgVersion = ConfigManager.getInstance().getInt(
					"otaCfgUpdateVersion", -1);
			int parsedOtaCfgVersion = -1;
			try {
				parsedOtaCfgVersion = Integer.parseInt(otaCfgUpdateVersion);
			} catch (Exception ex) {
			}

			// Only a strictly newer version produces a result. An unparsable version stays -1, so
			// it never beats a stored version.
			if (parsedOtaCfgVersion > lastOtaCfgVersion) {

				result = new Hashtable();

				// The version is stored in the result as a String; reloadOta removes it before
				// treating the other keys as communities.
				result.put("otaCfgUpdateVersion", parsedOtaCfgVersion + "");

				for (int i = 1; i < lines.size(); i++) {
					String line2 = (String) lines.elementAt(i);
					// Each line reads "<community>.<key>:<value>", for example "msn.host:x" stored
					// under "msn". The prefix is lowercased to match indexOfCommunity.
					int idx = line2.indexOf('.');
					String key = line2.substring(0, idx).trim().toLowerCase();
					String value = line2.substring(idx + 1, line2.length())
							.trim();

					Vector values = (Vector) result.get(key);
					if (values == null) {
						values = new Vector();
						result.put(key, values);
					}
					values.addElement(value);
				}

			} else if (parsedOtaCfgVersion == lastOtaCfgVersion) {
				recordOtaUpdate(parsedOtaCfgVersion + "");

			}
		}

		return result;
	}

	static Hashtable loadConfigFile(String path) {
		try {
			String name = path;
			InputStreamReader reader = null;
			InputStream is = null;
			try {
				Object o = new Object();
				is = o.getClass().getResourceAsStream(name);

				// The buffer is sized from available() on the byte stream. Reading stops when it
				// is full or at end of stream, so UTF-8 decoding can leave fewer chars than
				// allocated.
				fileBuffer = new char[is.available()];
				reader = new InputStreamReader(is, "UTF-8");
				fileLength = 0;
				int readed;
				while ((readed =
						reader.read(fileBuffer, fileLength, fileBuffer.length -
						fileLength)) > 0
						&& (fileLength += readed) < fileBuffer.length) {
					;
				}
			} catch (IOException ioe) {
				fileBuffer = null;
				fileLength = -1;
				throw new IOException(
						"could not read the resource [" + name + "]");
			} finally {
				if (reader != null) {
					try {
						reader.close();
					} catch (Exception ignored) {
					}
				}
				if (is != null) {
					try {
						is.close();
					} catch (Exception ignored) {
					}
				}
			}
		} catch (Exception ex) {
			// Any failure, including a missing resource, yields null rather than an empty table.
			return null;
		}

		Hashtable config = new Hashtable();
		String k;
		fileOffset = 0;
		filePos = 0;
		while (((k = readNextLine()) != null)) {
			// Each entry splits at the first ':', so values may contain further colons. A line
			// without ':' makes indexOf return -1.
			int idx = k.indexOf(':');
			config.put(k.substring(0, idx).trim(), k.substring(idx + 1, k
					.length()).trim());
		}

		return config;
	}

	/**
	 * Caches the properties from a configuration hashtable.
	 * 
	 * @param config
	 *            - the configuration hashtable.
	 */
	private void cacheProperties(Hashtable config, int communityId) {
		if (cache == null) {
			cache = new Hashtable();
		}
		Enumeration keys = config.keys();
		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			if (communityId != -1)
				key = communityKey(key, communityId);

			// Values are taken from the descriptor under the final key. Keys the descriptor lacks
			// are stored as "", which readProperty treats as not cached.
			String value = ((MIDlet) Main.instance).
					getAppProperty(key);
			if (value == null) {
				value = "";
			}
			cache.put(key, value);
		}
	}

	/**
	 * For example, key "host" for the MSN community gives "community_host_MSN".
	 */
	private static String communityKey(String key, int communityId) {
		return "community_" + key + "_" +
				communityName(communityId);
	}

	/**
	 * Returns true when the general file was just loaded, so the caller knows the cache must be
	 * saved. An empty table also triggers a reload.
	 */
	private boolean ensureGeneralLoaded() {
		if (generalConfig == null || generalConfig.size() == 0) {

			generalConfig = loadConfigFile("/GENERAL/appConfig.txt");

			cacheProperties(generalConfig, -1);
			return true;
		}
		return false;
	}

	private static String[] parseKeyPattern(String pattern) {
		// A pattern holds exactly six fields, each ending with ';'. The literal "null" becomes a
		// null entry. The fields are: [0] status id, [1] and [2] matched against the caller's
		// pattern, [3] status text, [4] icon base name.
		int dataLen = 6;
		int start = 0;
		String[] pArray = new String[dataLen];
		for (int i = 0; i < dataLen; i++) {

			int j = pattern.indexOf(";", start);
			String token = pattern.substring(start, j);
			if (token.trim().equals("null")) {
				pArray[i] = null;
			} else {
				pArray[i] = token;
			}
			start = j + 1;
		}
		return pArray;
	}

	/**
	 * Returns the community status patterns
	 * 
	 * @param communityId
	 *            - the community index.
	 * 
	 * @return The parsed status patterns of the community.
	 */
	public final Object[] getStatusPatterns(int communityId) {
		// Patterns are parsed once per community index and kept in a static array for the life of
		// the application.
		if (statusPatterns == null) {
			statusPatterns = new Object[AppController.communityCount][];
		}
		if (statusPatterns[communityId] == null) {
			int patternCount = getInt(communityId, "numOfStatusPatterns", 1);
			statusPatterns[communityId] = new Object[patternCount];
			for (int si = 0; si < patternCount; si++) {
				String patternText = getString(communityId, "statusPatterns" +
						si, "");
				statusPatterns[communityId][si] =
						parseKeyPattern(patternText);
			}
		}
		return statusPatterns[communityId];
	}

	/**
	 * Returns the status id of a community's status pattern.
	 * 
	 * @param statusPattern
	 *            - the status pattern array.
	 * @param communityId
	 *            - the community id.
	 * 
	 * @return The community's status id.
	 */
	public final int getStatusId(String[] statusPattern, int communityId) {
		// The default is 2, or 1 when the incoming pattern starts with "T" and has a second
		// element.
		int defaultId = 2;
		boolean noPresenceText =
				getBoolean(communityId, "noPresenceStatusText", false);
		if (statusPattern != null && statusPattern.length >= 2 &&
				statusPattern[0] != null && statusPattern[0].equals("T") &&
				statusPattern[1] != null) {
			defaultId = 1;
		}
		String strStatus = null;
		String strStatusText = null;

		Object[] patterns = getStatusPatterns(communityId);
		// Every pattern is checked and a later match overrides an earlier one, so the order in the
		// config decides ties.
		for (int i = 0; i < patterns.length; i++) {
			String[] elem = (String[]) patterns[i];
			strStatus = elem[0];
			// A null pattern field acts as a wildcard. Incoming elements [0] and [1] are matched
			// against fields [1] and [2] in crossed order.
			if ((elem[2] == null || elem[2].equals(statusPattern[1])) &&
					(elem[1] == null || elem[1].equals(statusPattern[0]))) {
				strStatusText = elem[3];
				// Without status text, or when the community ignores presence text, the other two
				// fields alone decide the match.
				if (noPresenceText || strStatusText == null ||
						strStatusText.length() == 0) {
					defaultId = Integer.parseInt(strStatus);
				} else if (strStatusText.equals(statusPattern[2])) {
					defaultId = Integer.parseInt(strStatus);
				}
			}
		}
		return defaultId;
	}

	/**
	 * Returns the index of a community's status pattern.
	 * 
	 * @param communityId
	 *            - the community id.
	 * @param statusPatternIdx
	 *            - the status patters index.
	 * 
	 * @return the index of a community's status pattern.
	 */
	public static int getStatusCode(int communityId, int statusPatternIdx) {
		Object[] patterns = getInstance().getStatusPatterns(communityId);
		String[] pattern = (String[]) patterns[statusPatternIdx];
		return Integer.parseInt(pattern[0]);
	}

	/**
	 * Returns index of a community's status pattern.
	 * 
	 * @param communityId
	 *            - the community id.
	 * @param statusCode
	 *            - the status code.
	 * 
	 * @return the index of a community's status pattern.
	 */
	public static int findStatusIndex(int communityId, int statusCode) {
		// Returns 0 when no pattern carries the code, so the first pattern acts as the fallback.
		int result = 0;
		Object[] patterns = getInstance().getStatusPatterns(communityId);
		String searchedCode = String.valueOf(statusCode);
		for (int i = 0; i < patterns.length; i++) {
			String[] pattern = (String[]) patterns[i];
			if (searchedCode.equals(pattern[0])) {
				result = i;
				break;
			}
		}
		return result;
	}

	public final String[] getStatusPattern(int statusId, int communityId) {
		String[] pattern = null;
		Object[] patterns = getStatusPatterns(communityId);
		// The last matching pattern wins. Returns null when none carries the id.
		for (int i = 0; i < patterns.length; i++) {
			String[] elem = (String[]) patterns[i];
			if (Integer.parseInt(elem[0]) == statusId) {
				pattern = new String[3];
				pattern[0] = elem[1];
				pattern[1] = elem[2];
				pattern[2] = elem[3];
			}
		}
		return pattern;
	}

	/**
	 * Returns the icon path of a community's status.
	 * 
	 * @param communityId
	 *            - the community id.
	 * @param statusId
	 *            - the status id.
	 * @param large
	 *            - indicates whether the large icon should be returned.
	 * 
	 * @return The status icon path.
	 */
	public final String getStatusIcon(int communityId, int statusId,
			boolean large) {
		Object[] patterns = getInstance().getStatusPatterns(communityId);
		String[] pattern = null;
		String searchedCode = String.valueOf(statusId);
		for (int i = 0; i < patterns.length; i++) {
			String[] elem = (String[]) patterns[i];
			if (searchedCode.equals(elem[0])) {
				pattern = elem;
				break;
			}
		}
		// Like findStatusIndex, the first pattern acts as the fallback.
		if (pattern == null) {
			pattern = (String[]) patterns[0];
		}
		String imgName = pattern[4];
		// For example, the base "online" gives "online_02.png" when large and "online_01.png"
		// otherwise.
		return imgName + (large ? "_02.png" : "_01.png");
	}

	public final String getStatusIconName(int communityId, int statusId,
			boolean large) {
		return getStatusIcon(communityId, statusId, large);
	}

	/**
	 * Returns status icon for given client type
	 * 
	 * @param communityId
	 *            - The community ID index
	 * @param clientType
	 *            - The client type ID
	 * 
	 * @return the path to the icon
	 */
	public static String getClientTypeIcon(int communityId, int clientType) {
		switch (clientType) {
			case 1:
				return "client_type_Mobile.png";
			case 2:
				return "client_type_PC.png";
			case 3:
				return "client_type_Mobile.png";
			case 4:
				return "client_type_Mobile.png";
			case 5:
				return null;
		}
		return null;
	}

	/**
	 * Returns the display names of the communities.
	 * 
	 * @return The community names.
	 */
	public static String[] getCommunityNames() {
		if (communityNames == null) {
			communityNames = new String[4];
			communityNames[0] = Strings
					.get(Strings.LABEL_1);
			communityNames[1] = Strings
					.get(Strings.LABEL_2);
			communityNames[2] = Strings
					.get(Strings.LABEL_3);
			communityNames[3] = Strings
					.get(Strings.LABEL_4);
		}
		return communityNames;
	}

	/**
	 * Returns the contact sound file name.
	 * 
	 * @return The contact sound file name.
	 */
	public final String getContactSoundFile() {
		if (contactSoundFile == null) {
			contactSoundFile = readProperty("contactOLFileName", "contact.mid");
		}
		return contactSoundFile;
	}

	/**
	 * Returns the message sound file name.
	 * 
	 * @return The message sound file name.
	 */
	public final String getMsgSoundFile() {
		if (msgSoundFile == null) {
			msgSoundFile = readProperty("msgSoundFileName", "msg.mid");
		}
		return msgSoundFile;
	}

	/**
	 * Returns the mime type of the message and contact sound files.
	 * 
	 * @return The mime type of the message and contact sound files.
	 */
	public final String getMimeType() {
		if (mimeType == null) {
			mimeType = readProperty("mimeType", "audio/midi");
		}
		return mimeType;
	}

	// PERSISTENCE

	public final String getName() {
		// Record name used by RmsPersistence. Renaming it would orphan state saved earlier.
		return "Configuration_Manager_";
	}

	private static void readHashtable(Hashtable ht, DataInputStream in)
			throws IOException {
		int count = in.readInt();
		ht.clear();
		for (int ix = 0; ix < count; ix++) {
			ht.put(in.readUTF(), in.readUTF());
		}
	}

	private static void writeHashtable(Hashtable ht, DataOutputStream out)
			throws IOException {
		// The count is written before the entries. If a write fails partway, the count no longer
		// matches what follows.
		out.writeInt(ht.size());
		try {
			Enumeration keys = ht.keys();
			while (keys.hasMoreElements()) {
				String key = (String) keys.nextElement();
				out.writeUTF(key);
				out.writeUTF((String) ht.get(key));
			}
		} catch (Exception e) {
		}
	}

	public final void readState(DataInputStream in) throws IOException {
		generalConfig = (generalConfig == null) ? new Hashtable() : generalConfig;
		cache = (cache == null) ? new Hashtable() : cache;
		communityConfigs = (communityConfigs == null) ?
				new Hashtable() :
				communityConfigs;

		// The read order must mirror writeState: the general table, then the cache, then the count
		// and an index plus a table for each community.
		readHashtable(generalConfig, in);
		readHashtable(cache, in);

		int count = in.readInt();
		int idx;
		for (int ix = 0; ix < count; ix++) {
			idx = in.readInt();
			Hashtable ht = new Hashtable();
			readHashtable(ht, in);
			communityConfigs.put(new Integer(idx), ht);
		}
	}

	public final void writeState(DataOutputStream out) throws IOException {
		generalConfig = (generalConfig == null) ? new Hashtable() : generalConfig;
		cache = (cache == null) ? new Hashtable() : cache;
		communityConfigs = (communityConfigs == null) ?
				new Hashtable() :
				communityConfigs;

		writeHashtable(generalConfig, out);
		writeHashtable(cache, out);

		// The count comes from the map, while only indices below communityCount are written. Any
		// other key would make the count exceed the entries that follow.
		out.writeInt(communityConfigs.size());
		for (int si = 0; si < AppController.communityCount; si++) {
			Hashtable ht = (Hashtable) communityConfigs.get(new Integer(si));
			if (ht != null) {
				out.writeInt(si);
				writeHashtable(ht, out);
			}
		}
	}

	private void persist() {
		try {
			RmsPersistence.saveRecord(this);
		} catch (Exception ignored) {
		}
	}

	/**
	 * Applies the configuration OTA update.
	 * 
	 * @param otaLinesGeneral
	 *            - the OTA general lines.
	 * @param otaLinesByCommunity
	 *            - the OTA configuration items hashed by community.
	 * 
	 * @return <code>true</code> if any value was updated.
	 */
	private boolean applyOtaUpdate(Vector otaLinesGeneral,
			Hashtable otaLinesByCommunity, String newOtaVersion) {
		// A general key counts only when it already has a non-null value that differs from the new
		// one. The new value goes into the cache, which outranks the descriptor and the files.
		boolean updated = false;

		for (int i = 0; otaLinesGeneral != null &&
				i < otaLinesGeneral.size(); i++) {

			String otaLine = (String) otaLinesGeneral.elementAt(i);
			int equalCharLocation = otaLine.indexOf(':');
			String key = otaLine.substring(0, equalCharLocation);
			String value = otaLine.substring(equalCharLocation + 1);

			String oldValue = readProperty(key, null);

			if (oldValue != null && !oldValue.equals(value)) {
				updated = true;

				cache.remove(key);
				cache.put(key, value);
			}
		}
		for (int i = 0; otaLinesByCommunity != null &&
				i < otaLinesByCommunity.size(); i++) {
			// Each pass enumerates every community. Unknown community names are ignored.
			Enumeration iter = otaLinesByCommunity.keys();
			while (iter.hasMoreElements()) {

				String communityName = (String) iter.nextElement();
				Vector items = (Vector) otaLinesByCommunity.get(communityName);
				int communityId = indexOfCommunity(communityName);
				if (communityId != -1)
					updated |= applyCommunityUpdates(communityId, items);
			}
		}
		// The version and timestamp are recorded only after some value changed.
		if (updated)
			recordOtaUpdate(newOtaVersion);

		return updated;
	}

	/**
	 * Writes the timestamp after a successful OTA update
	 */
	private void recordOtaUpdate(String newOtaVersion) {
		// Stored in the cache, so these values override descriptor and file values on the next
		// read.
		cache.remove("otaCfgUpdateTime");
		String otaUpdateTime = System.currentTimeMillis() + "";
		cache.put("otaCfgUpdateTime", otaUpdateTime);
		cache.remove("otaCfgUpdateVersion");
		cache.put("otaCfgUpdateVersion", newOtaVersion);
		persist();

	}

	/**
	 * Applies a community-specific configuration OTA update.
	 * 
	 * @param otaLines
	 *            - the configuration updates in OTA format of one community.
	 * 
	 * @return <code>true</code> if any value was updated.
	 */
	private boolean applyCommunityUpdates(int communityId, Vector otaLines) {

		boolean updated = false;
		for (int i = 0; otaLines != null && i < otaLines.size(); i++) {
			String otaLine = (String) otaLines.elementAt(i);
			int equalCharLocation = otaLine.indexOf(':');
			String key = otaLine.substring(0, equalCharLocation);
			String value = otaLine.substring(equalCharLocation + 1);

			String oldValue = readCommunityProperty(communityId, key, null);

			// Any key that already exists counts as an update, even when its value is unchanged.
			if (oldValue != null) {
				updated = true;
				cache.remove(communityKey(key, communityId));
				cache.put(communityKey(key, communityId), value);

			}
		}
		return updated;
	}

	private Hashtable loadKeyMapFile(String filename) {
		// Loads only when nothing is held. A failed load leaves null, so the next name in the
		// fallback chain is tried.
		if (keyMapConfig == null) {
			keyMapConfig = loadConfigFile(getConfigPath(-1) + filename);
		}
		return keyMapConfig;
	}

	private KeyMap loadKeyMapSet(String name) {
		String label = (String) keyMapConfig.get(name + "Label");
		if (label == null) {
			// Placeholder label used when the set defines none.
			label = "XXX";
		} else {
			label = StringUtil.unescape(label);
		}
		String[] buttons = loadButtons(name);
		return new KeyMap(label, buttons);
	}

	private String[] loadButtons(String prefix) {
		String[] buttons;
		int indexAdj;
		int buttonCount;
		// The two qwerty sets use KeyMap.CHAR_COUNT buttons numbered from 32. All other sets use
		// buttons 0 to 10, for example "defaultLatinButton3".
		if (isQwertyEnabled() &&
				(prefix.equals("defaultQwertyLatin") ||
				prefix.equals("defaultQwertyNumbersOnly"))) {
			buttonCount = KeyMap.CHAR_COUNT;
			indexAdj = 32;
		} else {
			buttonCount = 11;
			indexAdj = 0;
		}

		buttons = new String[buttonCount];
		for (int ki = 0; ki < buttonCount; ki++) {
			String value = (String) keyMapConfig.get(prefix + "Button" +
					(ki + indexAdj));
			if (value == null) {
				value = "";
			} else {

				// One surrounding double quote is stripped at each end, so values may keep leading
				// or trailing spaces.
				if (value.startsWith("\"")) {
					value = value.substring(1);
				}

				if (value.endsWith("\"")) {
					value = value.substring(0, value.length() - 1);
				}
				try {
					value = StringUtil.unescape(value);
				} catch (Exception e) {
					e.printStackTrace();
					DebugForm.logError("getKeyMap", e, "");
				}
			}
			buttons[ki] = value;
		}
		return buttons;
	}

	/**
	 * Loads keymaps from configuration.
	 */
	public final void loadKeyMaps() {
		KeyMap.baseKeyMap = new KeyMap(Strings.get(Strings.LABEL_KEYMAP));
		// In T9 mode no keymap files are read at all.
		if (getBoolean("mandatoryT9", false) ||
				StringUtil.t9Language.equals(StringUtil.language) ||
				StringUtil.isT9Required()) {
			T9TextInput.enableT9();
		} else {
			StringBuffer keyMapFilename = new StringBuffer("keyMapConfig.txt");
			String keyMapLang;
			if (StringUtil.language == null) {
				keyMapLang = "";
			} else {
				keyMapLang = "_" + StringUtil.getLanguageCode();
				StringUtil.keyMapLanguage = StringUtil.getLanguageCode();
			}
			// The language is inserted before ".txt". For example, code "de" gives
			// "keyMapConfig_de.txt".
			keyMapFilename.insert("keyMapConfig.txt".indexOf('.'),
					keyMapLang);

			keyMapConfig = loadKeyMapFile(keyMapFilename.toString());
			if (keyMapConfig == null) {

				// fall back to the base language of the current language
				keyMapLang = "_" +
						StringUtil.getBaseLanguage(StringUtil.language);
				StringUtil.keyMapLanguage =
						StringUtil.getBaseLanguage(StringUtil.language);
				keyMapFilename = new StringBuffer("keyMapConfig.txt");
				keyMapFilename.insert("keyMapConfig.txt".indexOf('.'),
						keyMapLang);

				keyMapConfig =
						loadKeyMapFile(keyMapFilename.toString());
				// The last fallback is the unsuffixed file, with the language reported as
				// "defaultLang".
				if (keyMapConfig == null) {

					keyMapConfig =
							loadKeyMapFile("keyMapConfig.txt");
					StringUtil.keyMapLanguage =
							getInstance().getString(
							"defaultLang", "en");
				}
			}
			KeyMap.latin = loadKeyMapSet("defaultLatin");
			KeyMap.latinCapital = loadKeyMapSet("defaultLatinCapital");
			KeyMap.numeric = loadKeyMapSet("defaultNumeric");
			KeyMap.numbersOnly = loadKeyMapSet("defaultNumbersOnly");
			KeyMap.currentLatin = KeyMap.latin;
			KeyMap.currentLatinCapital = KeyMap.latinCapital;
			if (isQwertyEnabled()) {
				KeyMap.qwertyLatin = loadKeyMapSet("defaultQwertyLatin");
				KeyMap.currentQwerty = KeyMap.qwertyLatin;
				KeyMap.qwertyNumbersOnly = loadKeyMapSet("defaultQwertyNumbersOnly");
			}
			// Cleared so that the next call to loadKeyMaps reads the files again.
			keyMapConfig = null;
		}
	}

	public final String getDescription() {
		return "ConfigurationManager" + VersionController.getVersionTag();
	}

	/**
	 * Saved state is discarded and the cleared state is written back. The next lookups rebuild
	 * everything from the descriptor and the files.
	 */
	public final boolean tryReadState(DataInputStream in) {
		generalConfig = null;
		communityConfigs = null;
		cache = null;

		persist();
		return true;
	}

	/**
	 * Returns the client version.
	 * 
	 * @return The client version.
	 */
	public final String getClientVersion() {
		String defaultValue = "VERSION#ERROR";
		String key = "clientVersion";
		ConfigManager config = this;
		String version;
		if (config.generalConfig == null) {
			config.ensureGeneralLoaded();
		}
		// Read only from the bundled general file. The cache and the descriptor are not consulted.
		version = (String) config.generalConfig.get(key);
		if (version == null || version.length() == 0) {
			version = defaultValue;
		}
		return version;
	}

	/**
	 * gets App's full screen canvas width
	 * 
	 * @return the configured width, or the width of a full screen canvas.
	 */
	public static final int getFullCanvasWidth() {
		final ConfigManager cfg = ConfigManager.getInstance();

		int fullCanvasWidth = cfg.getInt("fullCanvasWidth", 0);
		// A value of 0 means none is configured, and the size of a full-screen canvas is measured
		// instead.
		if (fullCanvasWidth == 0) {

			Canvas canvas = new BlankCanvas();
			canvas.setFullScreenMode(true);
			fullCanvasWidth = canvas.getWidth();
		}
		return fullCanvasWidth;
	}

	/**
	 * gets App's full screen canvas height
	 * 
	 * @return the configured height, or the height of a full screen canvas.
	 */
	public static final int getFullCanvasHeight() {
		final ConfigManager cfg = ConfigManager.getInstance();

		int fullCanvasHeight = cfg.getInt("fullCanvasHeight", 0);
		if (fullCanvasHeight == 0) {

			Canvas canvas = new PlaceholderCanvas();
			canvas.setFullScreenMode(true);
			fullCanvasHeight = canvas.getHeight();
		}
		return fullCanvasHeight;
	}

	/**
	 * Returns the comma-separated list of enabled communities.
	 * 
	 * @return the enabled communities.
	 */
	public static final String getEnabledCommunities() {

		return getInstance().getString("EnabledCommunities", "");
	}

	public static int getEnabledCommunityCount() {

		return StringUtil.countFields(getEnabledCommunities(), ',');
	}

	/**
	 * Returns the comma-separated list of communities on the selection screen.
	 * 
	 * @return the selection screen communities.
	 */
	public static final String getSelectionCommunities() {

		return getInstance().getString(
				"selectionScreenCommunities", "OC,MSN,YAHOO,ICQ");
	}

	public static int getSelectionCommunityCount() {

		return StringUtil.countFields(getSelectionCommunities(), ',');
	}

	/**
	 * gets the video type
	 * 
	 * @return always "video"
	 */
	public static final String getVideoType() {

		return "video";
	}

	public static final boolean isFlushEnabled() {

		return getInstance().getBoolean("enableFlush", false);
	}

	/**
	 * qwerty Keyboard functionality
	 * 
	 * @return true or false
	 */
	public static boolean isQwertyEnabled() {
		return getInstance().getBoolean("isQwertyEnable", false);
	}

	/**
	 * special character in cfg
	 * 
	 * @return the configured special characters.
	 */
	public final String[] getSpecialCharacters() {
		if (specialCharacters == null) {
			String list = readProperty("specialCharacters", "");
			// StringUtil.field is 1-based, so it is called with si + 1.
			specialCharacters = new String[StringUtil.countFields(list, ',')];
			for (int si = 0; si < specialCharacters.length; si++) {
				specialCharacters[si] = StringUtil.field(list, ',', si + 1);
			}
		}
		return specialCharacters;
	}
}
