/*
 * Decides at startup whether to start the application at once or first ask the user. It asks only
 * when the wakeup-SMS popup property is "true", no controller flag is set and a received SMS
 * exists; the question is a Yes/No form built from application properties. Yes leads to
 * initialize, which sets up configuration, controllers, screens, styles and strings before
 * dispatching a first action, and No ends the MIDlet. Pausing marks each connected community as
 * having a nickname, and resuming clears that mark again. Destruction can close the SMS
 * connections and waits for active communities only when it is unconditional.
 */
package ui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.wireless.messaging.MessageConnection;

import unnamed.ActionTask;
import unnamed.Action;
import unnamed.AppController;
import unnamed.ChatController;
import unnamed.ConfigManager;
import unnamed.SmsCirHandler;
import unnamed.StringUtil;
import unnamed.Strings;
import unnamed.StyleManager;
import unnamed.VersionController;

/**
 * The main MIDlet.
 */
public class Main extends MIDlet implements CommandListener {

    /**
     * Set by the constructor, so it refers to the most recently constructed MIDlet.
     */
    public static Main instance;

    /**
     * Separates the first startApp call from later calls that follow pauseApp, so setup runs only
     * once.
     */
    private boolean started;

    public static final Boolean FALSE = new Boolean(false);
    public static final Boolean TRUE = new Boolean(true);

    /**
     *
     * Constructor.
     */
    public Main() {
        instance = this;
    }

    /**
     * Java-ME method to indicate startup.
     */
    public void startApp() {
        if (!started) {
            started = true;

            String popupValue = getAppProperty("enablePopupOnWakeupSMS");
            String sms;

            // The || chain short-circuits, so fetchReceivedSms runs, and sms is assigned, only
            // when the popup is enabled and no flag is set. A property value of "TRUE" fails
            // equals and starts directly.
            if ((popupValue == null || !popupValue.equals("true")) ||
                    AppController.getInstance().anyFlagSet() ||
                    (sms = SmsCirHandler.fetchReceivedSms()) == null) {
                initialize();
                return;
            }

            Form form = new Form(getAppProperty("SMSWakeupTitle"));
            String message = StringUtil.replacePlaceholder(getAppProperty(
                    "SMSWakeupMessage"), "<App-Name>",
                    getAppProperty("MIDlet-Name"));

            String showSms = getAppProperty("showSMSContentsOnWakeup");

            // The placeholder becomes a space followed by the SMS text, or is removed entirely.
            if (showSms != null && showSms.equals("true")) {
                message = StringUtil.replacePlaceholder(message,
                        "<SMS content>", " " + sms);
            } else {
                message = StringUtil.replacePlaceholder(message,
                        "<SMS content>", "");
            }

            form.append(message);

            // commandAction switches on the command type, not the label, so EXIT acts as No and OK
            // acts as Yes.
            Command back = new Command("No", Command.EXIT, 1);
            Command ok = new Command("Yes", Command.OK, 2);
            Display disp = Display.getDisplay(this);

            form.addCommand(back);
            form.addCommand(ok);
            form.setCommandListener(this);

            disp.setCurrent(form);

        } else {// Called again when resuming from pause
            // Undoes pauseApp by clearing the nickname flag on the same connected communities.
            for (int i = 0; i < AppController.communityCount; i++) {
                if (AppController.getInstance().getCommunity(i).isConnected()) {
                    AppController.getInstance().getCommunityData(i)
                            .setHasNickname(false);
                }
            }
        }
    }


    /**
     * Java-ME method, called when the application is paused.
     */
    public void pauseApp() {
        for (int i = 0; i < AppController.communityCount; i++) {
            if (AppController.getInstance().getCommunity(i).isConnected()) {
                AppController.getInstance().getCommunityData(i)
                        .setHasNickname(true);
            }
        }
    }

    /**
     * Java-ME method, stop application and clean up.
     *
     * @param unconditional indicates whether the shutdown-process needs to be forced
     */
    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        if (ConfigManager.getInstance().getBoolean(
                "forceStopSMSCIROnExit", false)) {
            MessageConnection[] cons = SmsCirHandler.connections;
            if (cons != null) {
                // Each close failure is swallowed, so one failing connection does not stop the
                // others from closing.
                for (int i = 0; i < cons.length; i++) {
                    try {
                        cons[i].close();
                    } catch (Exception e) {
                        // Intentionally left blank
                    }
                }
            }
        }

        if (unconditional) {
            // Wait for the active communities to stop, at most about ten seconds.
            AppController.getInstance().startCommunityThread(true);
            // The counter rises after each completed one-second sleep and the method returns on
            // the 11th, so the wait lasts about 11 seconds. An interrupted sleep does not count.
            int iTimeout = 0;
            while (AppController.getInstance().countActive() > 0) {
                try {
                    Thread.sleep(1000);
                    if (++iTimeout > 10) {
                        return;
                    }
                } catch (InterruptedException e) {
                    // Intentionally left blank
                }


            }
        } else {
            // Refuses a conditional destroy request; under MIDP the MIDlet then keeps running.
            throw new MIDletStateChangeException();
        }
    }

    /**
     * Initializes the application and builds the default ui.
     */
    private void initialize() {
        // If any step throws, the stack trace is printed, the MIDlet is destroyed, and the startup
        // action is never dispatched.
        try {
            ConfigManager.getInstance().reset();
            VersionController.getInstance();
            AppController.initServiceIndexes();
            ChatController.getInstance().initScreens();
            StyleManager.initialize();
            Strings.getInstance().init();
        } catch (Exception e) {
            e.printStackTrace();
            notifyDestroyed();
            return;
        }
        Action.dispatch(new ActionTask(-1, -2));
    }

    public void commandAction(Command c, Displayable s) {
        // Command types other than EXIT and OK are ignored.
        switch (c.getCommandType()) {
            case Command.EXIT:
                notifyDestroyed();
                break;
            case Command.OK:
                initialize();
                break;
        }
    }

    /**
     * Compare two strings ignoring the case.
     *
     * @param s1 string 1.
     * @param s2 string 2.
     * @return true, if strings are equal ignoring the case.
     */
    public static boolean equalsIgnoreCase(String s1, String s2) {
        // Returns false whenever either argument is null, even if both are null.
        if (s1 == null || s2 == null) {
            return false;
        }
        // Needed because regionMatches compares only s1.length() characters; without this check
        // "ab" would match "ABc".
        if (s2.length() != s1.length()) {
            return false;
        }
        return s1.regionMatches(true, 0, s2, 0, s1.length());
    }

}
