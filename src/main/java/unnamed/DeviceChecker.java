package unnamed;

import com.fenravan.baonet.BaoNetCanvas;
import com.fenravan.baonet.RecordStorage;
import com.fenravan.baonet.BitmapFont;
import com.fenravan.baonet.BaseScreen;

import java.util.Hashtable;

/**
 * Holds startup info from the server, the welcome-message stack and the
 * user's login credential state.
 */
public final class DeviceChecker {
    public boolean startupLoaded = false;
    public long serverTime = 0L;
    /**
     * The interval is in milliseconds. 600000 is ten minutes.
     */
    public int refreshInterval = 600000;

    public Hashtable weather = new Hashtable();
    public Hashtable welcomeStack = new Hashtable();
    public Hashtable linkAds = new Hashtable();

    public long lastSyncTime = 0L;
    public static String welcomeMessage = null;

    public static int accountType = 0;
    /**
     * -1 means not yet loaded from storage. 0 means logged out.
     */
    public static byte loginState = -1;
    public static byte STATE_LOGGED_IN = 3;
    public static int userId = 0;
    public static String noticeText = "";
    public static String extraText = "";
    public static String userName = "";
    public static String credentialToken = "";
    public static String sessionKey = "";
    public static long credentialTime = 0L;
    public static String nickName = "";
    public static boolean updateAvailable = false;
    public static String latestVersion;
    public String updateUrl = null;
    public String versionCode = null;
    public String versionName = null;
    public static int sessionVersion = 1;

    public static int stackIndex;      // index of the current welcome-stack entry
    public static int linkAdIndex = 0;
    public static int saveCount = 0;
    public static String provinceName;
    private static byte flag = 0;      // not read anywhere

    /** Last entry of the welcome stack. */
    private static AdItem currentEntry = null;

    public static int retryCount;
    public static int pollCount;
    public static String welcomeSlot;
    public static int eventCount;

    public static String platform = "";      // microedition.platform, sent as <pf>
    public static String vendorName = "";    // JAD USER-DEVICE or the detected vendor, sent as <dn>
    public static int provinceId;            // rec 1 int 16, sent as <pvi>
    public static int districtId;            // rec 1 int 15 (only stored)
    public static int userStatus;            // rec 1 int 17 (only stored)
    public static int plusFlag;              // JAD BAONET-PLUS
    public static String refId;              // JAD USER-REFID (not read)
    public static String todayKey;           // weather key of the selected day
    public static int todayIcon;             // its weather icon, -1 = none
    public static int weatherIconCode;       // first <wi> parsed


    public DeviceChecker() {
        versionCode = "8055";
        versionName = "M DK";
    }

    /**
     * Syncs the last welcome-stack entry with the startup title and text:
     * appends a new entry, updates the existing one or removes it, then
     * points {@link #stackIndex} at the last entry.
     */
    public static void refreshWelcomeEntry() {
        if (BaoNetCanvas.settings.welcomeStack == null)
            BaoNetCanvas.settings.welcomeStack = new Hashtable();

        // Keys run from 0 to size-1, so the last entry has key size-1. On an empty stack the key
        // is -1, nothing is found, and a new entry is appended.
        currentEntry = (AdItem) BaoNetCanvas.settings.welcomeStack.get(new Integer(BaoNetCanvas.settings.welcomeStack.size() - 1));
        // An adId of 0 marks the welcome entry. A new one is added only when the last slot is not
        // already a welcome entry.
        if ((BaoNetCanvas.calendar.startupInfo[1] != null) && ((currentEntry == null) || (currentEntry.adId != 0))) {
            // Append a single welcome entry.
            currentEntry = new AdItem(0, 0, 0,
                    BaoNetCanvas.calendar.startupInfo[1], (BaoNetCanvas.calendar.startupInfo[0] == null ? "" : BaoNetCanvas.calendar.startupInfo[0]), null, "");
            // Using size as the key keeps the keys contiguous.
            BaoNetCanvas.settings.welcomeStack.put(new Integer(BaoNetCanvas.settings.welcomeStack.size()), currentEntry);
        } else {
            if (BaoNetCanvas.calendar.startupInfo[1] != null && currentEntry != null && currentEntry.adId == 0) {
                // Update the last (welcome) slot with the new text.
                currentEntry.title = BaoNetCanvas.calendar.startupInfo[1];
                currentEntry.body = BaoNetCanvas.calendar.startupInfo[0];
                BaoNetCanvas.settings.welcomeStack.put(new Integer(BaoNetCanvas.settings.welcomeStack.size() - 1), currentEntry);
            } else if (BaoNetCanvas.calendar.startupInfo[1] == null && currentEntry != null && currentEntry.adId == 0) {
                // Only the last key is removed, so the remaining keys stay contiguous.
                BaoNetCanvas.settings.welcomeStack.remove(new Integer(BaoNetCanvas.settings.welcomeStack.size() - 1));
                // stackIndex is clamped to the new last index. When the stack becomes empty it is
                // -1.
                if (stackIndex > BaoNetCanvas.settings.welcomeStack.size() - 1) {
                    stackIndex = BaoNetCanvas.settings.welcomeStack.size() - 1;
                }
                currentEntry = null;
                return;
            } else {
                return;
            }
        }
        BaseScreen.lastTick = System.currentTimeMillis();
        stackIndex = BaoNetCanvas.settings.welcomeStack.size() - 1;
    }

    /**
     * Resets the welcome stack to a single entry: the stored welcome message
     * while it is current, else the startup title and text.
     */
    public final void initWelcomeStack() {
        try {
            AdItem welcomeItem = null;
            if (welcomeMessage != null) {
                // Stored welcome message: two times in seconds, then two text parts, separated by '|'
                int sep1 = welcomeMessage.indexOf('|');
                int timeout = Integer.parseInt(welcomeMessage.substring(0, sep1));
                int sep2 = welcomeMessage.indexOf('|', sep1 + 1);
                int endLimit = Integer.parseInt(welcomeMessage.substring(sep1 + 1, sep2));
                // Both times are in seconds while serverTime is in milliseconds, hence the
                // division. A message whose end time has passed is dropped and record 8 is
                // overwritten with a single space.
                if (endLimit > serverTime / 1000) {
                    // End time still in the future -> build a welcome entry
                    if (serverTime / 1000 > timeout - 10800) {
                        int sep3 = welcomeMessage.indexOf('|', sep2 + 1);
                        welcomeItem = new AdItem(0, 0, 0,
                                welcomeMessage.substring(sep2 + 1, sep3), welcomeMessage.substring(sep3 + 1), null, "");
                    }
                } else {
                    StringBuffer sb = new StringBuffer();
                    sb.append("Welcome message over time: ").append(serverTime).toString();
                    RecordStorage.writeRecord(BaoNetCanvas.dataPath, " ".getBytes(), 8);
                }
                // Cleared after one use, so the stored message is read at most once per load.
                welcomeMessage = null;
            }
            if (welcomeItem == null) {
                if (BaoNetCanvas.calendar.startupInfo[1] == null) {
                    BaoNetCanvas.calendar.startupInfo[1] = "news-portal.example";
                }
                welcomeItem = new AdItem(0, 0, 0,
                        BaoNetCanvas.calendar.startupInfo[1], BaoNetCanvas.calendar.startupInfo[0], null, "");
            }
            // Replace the stack with a single entry
            BaoNetCanvas.settings.welcomeStack = new Hashtable();
            BaoNetCanvas.settings.welcomeStack.put(new Integer(0), welcomeItem);
        } catch (Exception e) { }
    }

    /**
     * Parses the {@code startupInfo} response. Captures server time, the
     * server and image IPs, user profile fields, version metadata, and the
     * welcome-message blob.
     */
    public final void parseStartupInfo(String input) {
        StringBuffer sb;
        // A response carrying status 103 is ignored entirely.
        if (input == null || input.indexOf("startupInfo") == -1 || input.indexOf("<st>103</st>") != -1) {
            return;
        }
        try {
            // Server time (seconds)
            int serverSeconds = BitmapFont.getTagInt(input, "t");
            if (serverSeconds > 0) {
                // The multiplication is done in long to avoid int overflow. For example,
                // 1,700,000,000 s becomes 1,700,000,000,000 ms.
                serverTime = serverSeconds * 1000L;
            }

            // Refresh interval, at least one minute
            refreshInterval = BitmapFont.getTagInt(input, "ct");
            // Any value under 60000 ms, including 0 or a negative one, becomes 60000.
            if (refreshInterval < 60000) {
                refreshInterval = 60000;
            }

            // Comma-separated list: server IP, image IP, URL
            String ipString = BitmapFont.getTagValue(input, "ip");
            if (ipString != null) {
                int commaIdx;
                int startIdx = 0;
                commaIdx = ipString.indexOf(',');
                // Expected format is "server,image,url". With "a,b,c", a becomes the server IP, b
                // the image IP, and c is not used.
                if (commaIdx > 0) {
                    String newIP = ipString.substring(0, commaIdx).trim();
                    if (!NewsImageLoader.serverHost.equals(newIP)) {
                        // The session is cleared before the server address changes, so no session
                        // outlives its server.
                        BaoNetCanvas.session.stopAll();
                        NewsImageLoader.serverHost = newIP;
                    }
                    startIdx = commaIdx + 1;
                    commaIdx = ipString.indexOf(',', startIdx);
                }
                // The image IP is set only when a first comma was found and a second follows it.
                // With "a,b", only the server IP changes.
                if (commaIdx > startIdx && startIdx > 0) {
                    NewsImageLoader.imageHost = ipString.substring(startIdx, commaIdx).trim();
                }
            }

            if (userId == 0) {
                userId = BitmapFont.getTagInt(input, "id");
                sb = new StringBuffer();
                sb.append("User id is: ").append(userId).toString();
                // A negative id is reset to 0 and not saved, so the next startup asks for it
                // again.
                if (userId < 0) {
                    userId = 0;
                } else {
                    RecordStorage.saveData(BaoNetCanvas.dataPath);
                }
            } else {
                nickName = BitmapFont.getTagValue(input, "nn");
                String sessionValues = BitmapFont.getTagValue(input, "si");
                if (sessionValues != null && sessionValues.length() > 0) {
                    sessionKey = sessionValues;
                }
                sb = new StringBuffer();
                sb.append("User nick name is ").append(nickName).append(" newssession = ").append(sessionKey).toString();
                // No session from the server: drop the stored login
                if (sessionValues == null && isUserLoggedIn()) {
                    // credentialTime 0 is saved as "0|...", which loadCredential reads as logged
                    // out.
                    loginState = 0;
                    credentialTime = 0L;
                    saveCredential(BaoNetCanvas.dataPath, 2);
                }
            }

            versionCode = BitmapFont.getTagValue(input, "vc");
            versionName = BitmapFont.getTagValue(input, "vcm");
            // Province name
            provinceName = BitmapFont.getTagValue(input, "pvn");
            if (provinceName == null)
                provinceName = "";

            // Newer version check
            String versionInfo = BitmapFont.getTagValue(input, "v");
            // Only the first three characters are compared. latestVersion must be non-null here,
            // or the catch below runs and sets serverTime to -1.
            if (versionInfo != null && versionInfo.length() > 3 && !latestVersion.startsWith(versionInfo.substring(0, 3))) {
                latestVersion = versionInfo;
                updateUrl = BitmapFont.getTagValue(input, "vl");
                if (updateUrl != null) {
                    updateAvailable = true;
                }
            }

            weather = WeatherInfo.parse(input);

            AdItem.parseAds(welcomeStack, linkAds, input);

            // Welcome message (ms tag)
            welcomeMessage = BitmapFont.getTagValue(input, "ms");
            // A message with the "RMS:" prefix is persisted to record 8 and cleared. Otherwise it
            // stays in memory for initWelcomeStack.
            if (welcomeMessage != null && welcomeMessage.startsWith("RMS:")) {
                welcomeMessage = welcomeMessage.substring(4);
                RecordStorage.writeRecord(BaoNetCanvas.dataPath, welcomeMessage.getBytes("UTF-8"),
                        8);
                welcomeMessage = null;
            }

            // Loaded
            startupLoaded = true;
        } catch (Exception e) {
            serverTime = -1L;
            e.printStackTrace();
        }
    }

    /** Parses the register-verify response: stores the session key, credential, user id and account type. */
    public final void parseRegisterVerify(String response) {
        try {
            StringBuffer sb = new StringBuffer();
            sb.append("Resister verify response = ").append(response).toString();
            int blockStatus = BitmapFont.getTagInt(response, "ust");
            // Nothing is stored unless ust is 1.
            if (blockStatus == 1) {
                loginState = STATE_LOGGED_IN;
                // New key
                sessionKey = BitmapFont.getTagValue(response, "k");
                // Credential
                credentialToken = BitmapFont.getTagValue(response, "c");
                // Account id
                userId = BitmapFont.getTagInt(response, "id");
                // A value of -1 keeps the previous account type.
                if (BitmapFont.getTagInt(response, "act") != -1) {
                    accountType = BitmapFont.getTagInt(response, "act");
                    sb = new StringBuffer();
                    sb.append("Server response account type: ").append(accountType).toString();
                }
                saveCredential(BaoNetCanvas.dataPath, 2);
                RecordStorage.saveData(BaoNetCanvas.dataPath);
                ContentCache.loadNewsIds(BitmapFont.getTagValue(response, "ni"));
                ContentCache.loadImageIds(BitmapFont.getTagValue(response, "im"));
            }
        } catch (Exception e) {}
    }

    /** Parses the input into {@link #weather}. */
    public final void parseWeather(String input) {
        weather = WeatherInfo.parse(input);
    }

    public final boolean isUserLoggedIn() {
        // -1 means the credential has not been read yet. Loading always sets the state to 3 or 0,
        // so the record is read at most once.
        if (loginState == -1)
            loadCredential(BaoNetCanvas.dataPath, 2);

        return loginState == STATE_LOGGED_IN;
    }

    public static boolean isAccountActive() {
        // Only types 1 and 2 count as active.
        return accountType == 2 || accountType == 1;
    }

    /** The JAD flag BAONET-PLUS shows /plus.png on the splash. */
    public static boolean isPlusEnabled() {
        return plusFlag > 0;
    }

    /** Small screens get no fixed site slots in the grid. */
    public static boolean isSmallDevice() {
        return BaoNetCanvas.screenWidth < 176;
    }

    /** Persists the four credential pieces (time + token + session + username) into RMS record 2. */
    public static void saveCredential(String filePath, int extraField) {
        // The token and session must not contain '|', or loading splits them wrongly. The user
        // name may contain '|', since it takes the rest of the record.
        String userInfo = new StringBuffer("").append(credentialTime).append('|').append(credentialToken).append('|').append(sessionKey).append('|').append(userName).toString();
        StringBuffer sb = new StringBuffer();
        sb.append("Start write user credential: ").append(userInfo).toString();
        RecordStorage.writeRecord(filePath, userInfo.getBytes(), 2);
    }

    /** Restores credential state from RMS record 2. Format: {@code time|token|session|username}. */
    public static void loadCredential(String userInfo, int extraField) {
        byte buff[] = RecordStorage.readRecord(userInfo, 2);
        if (buff != null) {
            // The parameter is reused: first it is the record path, then the record contents.
            userInfo = new String(buff);
            int sep1 = userInfo.indexOf('|');
            // The time field needs at least nine digits to count as a saved login. For example,
            // "0|tok|key|name" gives sep1 = 1 and loads as logged out.
            if (sep1 > 8) {
                credentialTime = Long.parseLong(userInfo.substring(0, sep1));
                userInfo = userInfo.substring(sep1 + 1);
                sep1 = userInfo.indexOf('|');
                credentialToken = userInfo.substring(0, sep1);
                userInfo = userInfo.substring(sep1 + 1);
                sep1 = userInfo.indexOf('|');
                sessionKey = userInfo.substring(0, sep1);
                userName = userInfo.substring(sep1 + 1);
                loginState = STATE_LOGGED_IN;
            } else {
                loginState = 0;
            }
        } else {
            loginState = 0;
        }
        StringBuffer sb = new StringBuffer();
        sb.append("Load user credential done. User name = ").append(userName).toString();
    }

    /** Empties the welcome stack, the link ads and the weather table. */
    public final void clearCaches() {
        // Empty tables rather than null: the loading view reads welcomeStack and parseAds fills
        // it. weather is rebuilt by parseWeather or parseStartupInfo.
        welcomeStack = new Hashtable();
        linkAds = new Hashtable();
        weather = new Hashtable();
    }
}
