package unnamed;

import FendaRio.EASports.Mobile;

import java.util.Stack;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

/**
 * A handler for requests to the game's online services.
 *
 * @see SoundPaths
 */
public final class RequestHandler implements SoundPaths {
    /**
     * The URL associated with the current request.
     */
    private String requestUrl;
    /**
     * The name of the asset being retrieved.
     */
    private String assetName;
    /**
     * The cipher key.
     */
    private final String cipherKey;
    /**
     * An array containing the binary data of the asset being retrieved.
     */
    private byte[] assetData;
    /**
     * The amount of the asset that has been received so far.
     */
    private int assetReceived;
    /**
     * The total size of the asset being received.
     */
    private int assetSize;
    /**
     * The HTTP worker thread used to make the request.
     */
    private HttpWorker worker;
    /**
     * Argument associated with the request.
     */
    private Object requestArg;
    /**
     * The time at which the request expires.
     */
    public long timeoutAt;
    /**
     * A progress value that, when non-zero, is reported instead of the
     * calculated download progress.
     */
    private int progressOverride;
    /**
     * The current mode of operation.
     * * 0 = No mode
     * * 1 = Hardware information
     * * 2 = Login
     * * 3 = Register
     * * 4 = Guest login
     * * 5 = Boost stats
     * * 6 = Update account
     * * 7 = Pack retrieval
     */
    private int mode;

    /**
     * Constructs a new <code>RequestHandler</code>.
     */
    public RequestHandler() {
        requestUrl = "";
        cipherKey = "tw7469676572776F6F6473";
        mode = 0;
    }

    /**
     * Checks whether or not the current request is an asset request.
     *
     * @return True if the request is not an asset request, otherwise false.
     */
    final boolean isNotAssetRequest() {
        return mode != 7;
    }

    /**
     * Initiates a request to the server.
     *
     * <p>The content of the request is determined by the request mode. If no
     * carrier ID is known yet, a hardware information request is made instead
     * and the original request is repeated once the carrier ID has been
     * received.</p>
     *
     * @param requestMode The request mode.
     * @param arg         The generic request argument.
     *
     * @return True if the request was made, otherwise false.
     */
    final boolean startRequest(int requestMode, Object arg) {
        StringBuffer buffer;
        Mobile mobile = Mobile.getInstance();
        int original;

        // Don't start a new request while the worker thread is still running.
        if (worker != null && worker.isAlive()) {
            return false;
        }
        // Create a new string buffer to build the arguments for the URL.
        buffer = new StringBuffer();

        // Cache the original request mode. Without a carrier ID a hardware
        // info request is made first.
        original = requestMode;
        if (mobile.saveSlots.gold == 0) {
            requestMode = 1;

            // Cache the original argument in order to repeat the original
            // request later.
            requestArg = arg;
        }
        // Set the current request mode.
        mode = requestMode;
        // Append different data depending on the request mode.
        switch (requestMode) {
            default:
                return false;
            case 1: // Hardware information
                buffer.append("|HW|getHardwareIdByDeviceAndCarrier|");
                buffer.append(((MIDlet) mobile).getAppProperty("CarrierCountryID") + "|");
                buffer.append(((MIDlet) mobile).getAppProperty("DeviceID"));
                break;
            case 2: // Login
                // Push on the user information separated by | chars.
                buffer.append("|TIGER11MGR|Login|0|");
                buffer.append(mobile.saveSlots.pakNameBuffer);
                buffer.append("@");
                buffer.append(mobile.saveSlots.soundNameBuffer);
                buffer.append("|");
                buffer.append(mobile.saveSlots.ironNameBuffer);
                break;
            case 3: // Register
                // Resolve the name used to identify this user.
                String namecons = mobile.saveSlots.musicNameBuffer + "@" + mobile.saveSlots.mapNameBuffer;

                // Push on the user information separated by | chars.
                buffer.append("|TIGER11MGR|Register|0|");
                buffer.append(namecons);
                buffer.append("|");
                buffer.append(mobile.saveSlots.textureNameBuffer);
                buffer.append("|");
                buffer.append(mobile.saveSlots.levelNameBuffer);
                buffer.append("|DateOfBirth:");
                buffer.append(mobile.saveSlots.shortNameBuffer);
                break;
            case 4: // Guest login
                buffer.append("|JEUSERA|guestLogin|0|LangCode:en");
                break;
            case 5: // Boost stats
                buffer.append("|TIGER11MGR|BoostConsoleStats|");
                buffer.append(mobile.saveSlots.lives);
                buffer.append("|" + ((Integer) arg).intValue());
                break;
            case 6: // Update account
                buffer.append("|TIGER11MGR|UpdateNucleusAccount|");
                buffer.append(mobile.saveSlots.lives);
                buffer.append("|Persona:");
                buffer.append(mobile.saveSlots.levelNameBuffer);
                break;
            case 7: // Pack retrieval
                // Resolve the name of the asset.
                assetName = ((StringBuffer) arg).toString();

                buffer.append("|JEGAM|getAsset|" + ((MIDlet) mobile).getAppProperty("JE-GAM-Assets-Path") + "/");
                buffer.append(assetName + "/");
                buffer.append(((MIDlet) mobile).getAppProperty("JE-GAM-Assets-Version"));
                buffer.append("|0|-1");

                // Reset the counters tracking how much of the asset has been
                // received.
                assetReceived = 0;
                assetSize = 0;
                break;
        }
        // Build the query: the original mode if a hardware info request
        // replaced it (otherwise 0), the game name, the carrier ID and the
        // arguments.
        String query = (requestMode != original ? original : 0) + "|Tiger11|" + ((mobile.saveSlots.gold == 0 ? 1 : mobile.saveSlots.gold) + "") + buffer;
        if (isNotAssetRequest()) {
            // Encrypt the query and send it to the secure URL.
            BlockCipher blockCipher = new BlockCipher(cipherKey);
            byte[] encrypted = blockCipher.encrypt(query);
            String encryptedHex = BlockCipher.toHex(encrypted);
            requestUrl = mobile.serverUrl + encryptedHex;
        } else {
            // Asset requests are sent unencrypted to the base URL.
            requestUrl = mobile.gamServerUrl + query;
        }
        // Make the request on a new http worker thread.
        extendTimeout();
        worker = new HttpWorker(this);
        worker.url = requestUrl;
        worker.listener = this;
        worker.start();
        return true;
    }

    /**
     * Sets the timeout of the current request to 30 seconds from now.
     */
    public final void extendTimeout() {
        timeoutAt = System.currentTimeMillis() + 30000;
    }

    /**
     * Disables the timeout of the current request.
     */
    public final void cancelTimeout() {
        timeoutAt = -1;
    }

    /**
     * Aborts the current request and stops timing out.
     */
    public final void abort() {
        // Stop any current request. Disallow timeouts for the current request.
        if (worker != null && worker.isAlive()) {
            worker.interrupt();
        }
        timeoutAt = -1;

        // Drop the current asset name being received.
        assetName = null;
    }

    /**
     * Interrupts the current worker thread used to make the request.
     */
    public final void interruptWorker() {
        if (worker != null && worker.isAlive()) {
            worker.interrupt();
        }
    }

    /**
     * Calculates the completion percentage for the current download.
     *
     * @return An integer containing the completion percentage.
     */
    public final int getProgress() {
        int value;

        // A progress override takes precedence over the calculated value.
        if (progressOverride != 0) {
            value = progressOverride;
        } else if (assetReceived < 0) // Return the negative value as is.
        {
            value = assetReceived;
        } else // If the size is not yet known simply return the base.
        {
            if (assetSize == 0) {
                value = 0;
            } else {
                value = (assetReceived * 100) / assetSize;
            }
        }
        return value;
    }

    /**
     * Overrides the default progress value of this class with the specified
     * value supplied as an argument.
     *
     * @param value The value to represent the percentage complete.
     */
    public final void setProgressOverride(int value) {
        progressOverride = value;
    }

    /**
     * Handles the response from a server target.
     *
     * <p>The response is split into tokens which are handled depending on the
     * mode of the handler. Depending on the result an alert may be shown to
     * the user.</p>
     *
     * @param response An array containing the server response.
     */
    final void handleResponse(byte[] response) {
        String rawServerData;
        int message;
        int icon;
        String[] args;
        Stack stack;

        // Mark the worker as busy while the response is handled.
        HttpWorker.setPaused(worker, true);

        icon = 12;
        message = -1;
        rawServerData = null;
        stack = null;

        // Get the current mobile instance. Attempt to populate the server data.
        Mobile mobile = Mobile.getInstance();
        try {
            // Convert the response bytes into a string.
            StringBuffer buffer = new StringBuffer(response.length);
            {
                for (int i = 0; i < response.length; i++) {
                    buffer.append((char) response[i]);
                }
            }
            stack = new Stack();
            rawServerData = new String(buffer);
        }
        catch (Throwable nxp) {
            // Repaint the display.
            ((Canvas) mobile.canvas).repaint();
            ((Canvas) mobile.canvas).serviceRepaints();
        }
        // Split the response into tokens delimited by '|' or '~', unless it
        // continues an asset download already in progress.
        if (mode < 7 || assetReceived == 0) {
            int delim1 = rawServerData.indexOf('|'),
                    delim2 = rawServerData.indexOf('~'),
                    delim = delim1 != -1 && delim2 != -1 ? (delim1 < delim2 ? delim1 : delim2) : (delim1 > delim2 ? delim1 : delim2);

            while (delim != -1) {
                stack.push(rawServerData.substring(0, delim));
                rawServerData = rawServerData.substring(delim + 1);
                delim1 = rawServerData.indexOf('|');
                delim2 = rawServerData.indexOf('~');
                delim = delim1 != -1 && delim2 != -1 ? (delim1 < delim2 ? delim1 : delim2) : (delim1 > delim2 ? delim1 : delim2);
            }
            // Add the last token after the final delimiter.
            stack.push(new String(rawServerData));
        }
        // Build an array of the tokens in their original order.
        args = new String[stack.size()];
        {
            int count = stack.size();
            while (stack.size() > 0) {
                String token = (String) stack.pop();
                args[--count] = token;
            }
        }
        // Handle the response based on the current mode.

        switch (mode) {
            default:
                // Unknown mode: show a generic message.
                message = 342;
                icon = 0;
                break;
            case 1:
                // Store the received carrier ID.
                if (args[1].equals("INTEGER")) {
                    mobile.saveSlots.gold = Integer.parseInt(args[2]);

                    // Repeat the original request if the worker is still
                    // active.
                    if (worker.isRunning()) {
                        worker.interrupt();
                        worker = null;

                        // Repeat the request with the cached argument.
                        startRequest(Integer.parseInt(args[0]), requestArg);
                    }
                }
                break;
            case 2:
                if (Integer.parseInt(args[4]) == 0 || Integer.parseInt(args[4]) == -4) {
                    // Login succeeded. Parse the user ID of the user.
                    mobile.saveSlots.lives = Integer.parseInt(args[5]);

                    // Display the dialog depicting that the login was a
                    // success.
                    message = 343;
                } else if (Integer.parseInt(args[4]) == -3 || Integer.parseInt(args[4]) == -5) {
                    // The user ID is returned with these codes as well.
                    mobile.saveSlots.lives = Integer.parseInt(args[5]);

                    handleErrorCode(Integer.parseInt(args[4]));
                } else {
                    // Handle the error code of the returned response.
                    handleErrorCode(Integer.parseInt(args[4]));
                }
                break;
            case 3:
            case 6:
                if (args[1].equals("INTEGER")) {
                    // An integer result is an error code.
                    handleErrorCode(Integer.parseInt(args[2]));
                } else if (args[1].equals("ERROR")) {
                    message = mode == 6 ? 361 : 384;
                    icon = 15;
                } else {
                    // The user ID is returned upon success.
                    mobile.saveSlots.lives = Integer.parseInt(args[3]);

                    // Display the dialog to indicate a successful service
                    // request.
                    message = 385;
                }
                break;
            case 4:
                if (args[1].equals("INTEGER")) {
                    // Parse out the user ID from the response.
                    mobile.saveSlots.lives = Integer.parseInt(args[2]);

                    // Indicate that the request succeeded.
                    message = 343;
                }
                break;
            case 5:
                // Display the alert that the boost completed.
                message = 375;
                icon = 13;
                break;
            case 7:
                // If an error is returned, stop downloading the asset and
                // notify the user.
                if (args.length > 1 && args[1].equals("ERROR_JE")) {
                    message = 283;
                    icon = 15;
                } else {
                    {
                        int dataStart = 0;
                        // On the first chunk create the asset buffer and find
                        // where the asset data starts, marked by "IGL".
                        if (assetReceived == 0) {
                            int size = args.length > 4 ? Integer.parseInt(args[4]) : -1;
                            dataStart = findAssetStart(response);
                            byte[] data = null;
                            if (size >= 0 && dataStart >= 0) {
                                try {
                                    data = new byte[size];
                                } catch (OutOfMemoryError oom) {
                                    data = null;
                                }
                            }
                            if (data == null) {
                                message = 283;
                                icon = 15;
                                break;
                            }
                            assetSize = size;
                            assetData = data;
                        }
                        // Append the received data without exceeding the
                        // asset size.
                        int srcLength = response.length - dataStart;
                        if (assetReceived + srcLength > assetSize) {
                            srcLength = assetSize - assetReceived;
                        }
                        System.arraycopy(response, dataStart, assetData, assetReceived, srcLength);
                        assetReceived += srcLength;
                    }
                    // Once the whole asset has been received, write it down.
                    if (assetReceived == assetSize) {
                        {
                            // Cut the asset name at the first underscore and
                            // append the .pak extension.
                            int index = assetName.indexOf('_');
                            if (index != -1) {
                                assetName = assetName.substring(0, index);
                            }
                            assetName += ".pak";
                        }
                        // Report 99% while the file is written.
                        progressOverride = 99;
                        timeoutAt = -1;

                        // If the file cannot be written bail out.
                        if (!Storage.save(assetName, assetData, assetData.length, false)) {
                            progressOverride = -3;
                            return;
                        }
                        // Reset the progress override and terminate the
                        // current request.
                        progressOverride = 0;
                        abort();
                    }
                }
                break;
        }
        // If an alert message was set, show the alert.
        if (message != -1 && worker.isRunning()) {
            mobile.infoPanel.open(5, message, 19, icon);

            mobile.canvas.pushScreen(mobile.infoPanel, 0, new Integer(200));
        }
        // The response has been handled.
        HttpWorker.setPaused(worker, false);
    }

    /**
     * Handles an error code parsed from a server response. The code is
     * matched against the known values and an alert is shown to the user.
     *
     * @param code The error code.
     */
    private void handleErrorCode(int code) {
        int message, icon;
        Mobile mobile;

        // Initialize the current message to invalid in case the code has
        // no special meaning associated with it.
        message = -1;
        icon = 15;

        // Get the current mobile instance.
        mobile = Mobile.getInstance();
        {
            switch (code) {
                default:
                    break;
                case -108:
                case -31:
                    message = 361;
                    break;
                case -107:
                case -30:
                    message = 360;
                    break;
                case -10:
                    message = 362;
                    break;
                case -11:
                case -1:
                    message = 358;
                    break;
                case -20:
                case -2:
                    message = 359;
                    break;

                case -5:
                case -3:
                    message = 419;
                    icon = 21;
                    break;
            }
        }
        // If a message was associated with the error code, show the alert.
        if (message != -1 && worker.isRunning()) {
            mobile.infoPanel.open(5, message, 19, icon);

            mobile.canvas.pushScreen(mobile.infoPanel, 0, new Integer(200));
        }
    }

    /**
     * Finds the start of the asset data, marked by "IGL", in a response.
     *
     * @param response The response bytes.
     *
     * @return The index of the marker, or -1 if it was not found.
     */
    private static int findAssetStart(byte[] response) {
        for (int i = 0; i + 2 < response.length; i++) {
            if (response[i] == 'I' && response[i + 1] == 'G' && response[i + 2] == 'L') {
                return i;
            }
        }
        return -1;
    }

    /**
     * Checks whether or not the current worker thread is alive.
     *
     * @return True if the worker thread is alive, otherwise false.
     */
    public final boolean isWorkerAlive() {
        if (worker != null && worker.isAlive()) {
            return true;
        }
        return false;
    }
}
