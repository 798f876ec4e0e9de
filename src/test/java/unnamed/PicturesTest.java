package unnamed;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.wireless.messaging.TextMessage;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Pictures: send one from the camera view and from the phone's photo folder, view a picture link
 * and save it into the photo folder, and call or text a contact, from the program's start against
 * the stand-ins. "ann" is the user of the program; "bob" (a Peer) is her contact, online on a
 * mobile, with a phone number in his vCard. The photo folder is MicroEmulator's
 * ~/.microemulator/filesystem/c/photos, given to the program as the phone property
 * fileconn.dir.photos.
 */
@RunWith(MidletRunner.class)
public class PicturesTest {

    static final File PHOTOS = new File(System.getProperty("user.home"), ".microemulator/filesystem/c/photos");

    static Peer bob;

    /** The URLs the program handed to the phone (MIDlet.platformRequest). */
    static final Vector requests = new Vector();

    public static void beforeStart() {
        System.setProperty("fileconn.dir.photos", "file:///c/photos/");
        PHOTOS.mkdirs();
        new File(PHOTOS, "beach.png").delete(); // left by an earlier run
        new File(PHOTOS, "sunset.png").delete();
    }

    /** Signs ann in (once) with bob in her list, granted and with his number published. */
    static synchronized void signedIn() throws Exception {
        if (bob != null) {
            return;
        }
        bob = new Peer("OC");
        String reply = bob.signIn("bob", "pw");
        post("/gw/OC", ("<WV-CSP-Message><Session><SessionID>" + reply.substring(reply.indexOf(" SI=") + 4).split(" ")[0]
                + "</SessionID><UpdatePresence-Request><ContainedvCard>BEGIN:vCard\nTEL:5551234\nEND:vCard"
                + "</ContainedvCard></UpdatePresence-Request></Session></WV-CSP-Message>").getBytes("UTF-8"));
        Peer ann = new Peer("OC");
        ann.signIn("ann", "pw");
        ann.send("LM", "CL=wv:ann/Friends AN=((bob,wv:bob))");
        ann.send("OR", "");
        bob.send("RP", "UI=wv:ann AC=T");
        // MicroEmulator reports the URLs the program hands to the phone to its message listeners.
        ClassLoader host = PicturesTest.class.getClassLoader().getParent();
        Class listener = host.loadClass("org.microemu.app.ui.MessageListener");
        host.loadClass("org.microemu.app.ui.Message").getMethod("addListener", listener).invoke(null,
                Proxy.newProxyInstance(host, new Class[] {listener}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        requests.addElement(args[2]);
                        return null;
                    }
                }));
        SignInTest.signIn(0, "ann", "pw");
        for (int i = 0; i < 100 && !(contact() != null && contact().isOnline()); i++) {
            Thread.sleep(100);
        }
    }

    static Contact2 contact() {
        return AppController.getCommunityData(0).getContact("bob");
    }

    /** Selects bob in the contact list. */
    static CallLogScreen selectBob() throws Exception {
        CallLogScreen list = (CallLogScreen) SignInTest.waitFor(CallLogScreen.class);
        for (int i = 0; i < 8 && list.getSelectedEntry() != contact(); i++) {
            StartGatesTest.key(-2);
        }
        assertSame(contact(), list.getSelectedEntry());
        return list;
    }

    /** Waits for the menu on top and picks the entry with the given label. */
    static void pick(int label) throws Exception {
        for (int i = 0; i < 100 && !(ScreenManager.getInstance().getCurrentScreen() instanceof MenuLayer); i++) {
            Thread.sleep(50);
        }
        MenuLayer menu = (MenuLayer) ScreenManager.getInstance().getCurrentScreen();
        Component[] items = menu.rootLayer.getItems();
        String text = Strings.get(0, label);
        for (int i = 0; i < items.length; i++) {
            if (text.equals(((DialogScreen) items[i]).getLabel())) {
                ScrollableBag list = (ScrollableBag) menu.rootLayer;
                for (int k = 0; k < 10 && list.getIndex() != i; k++) {
                    StartGatesTest.key(list.getIndex() < i ? -2 : -1);
                }
                assertEquals(i, list.getIndex());
                StartGatesTest.key(-6);
                return;
            }
        }
        fail("no " + text + " in the menu");
    }

    /** Back to the contact list, as its Close entries do. */
    static void home() throws Exception {
        ScreenManager.getInstance().resetLayers();
        Action.dispatch(new NavigationTask(0, 5));
        // Notices still queued (e.g. "bob says") come up on the list; each is closed with its OK.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(300);
            BaseScreen2 top = ScreenManager.getInstance().getCurrentScreen();
            if (top instanceof AlertPanel) {
                Action.dispatch(new ActionTask(0, 98));
            } else if (top instanceof CallLogScreen && i > 1) {
                break;
            }
        }
        SignInTest.waitFor(CallLogScreen.class);
    }

    /** A PNG of the given size. */
    static byte[] png(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    /** bob puts a file on the content server and sends ann its link. */
    static String linkFromBob(byte[] data, String name) throws Exception {
        String link = "http://localhost:" + Integer.getInteger("gateway.port", 18080) + "/content/" + name + "?size="
                + data.length;
        post(link.substring(link.indexOf("/content/")), data);
        bob.send("SM", "SE=wv:bob DE=F RE=ann RI= RG= RM= MC=" + link);
        return link;
    }

    /** The open chat with bob, from the contact list. */
    static ConversationScreen chatWithBob() throws Exception {
        home();
        selectBob();
        StartGatesTest.key(-5);
        return (ConversationScreen) SignInTest.waitFor(ConversationScreen.class);
    }

    static byte[] post(String path, byte[] body) throws Exception {
        path = path.indexOf('?') < 0 ? path : path.substring(0, path.indexOf('?'));
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + Integer.getInteger("gateway.port", 18080)
                + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        OutputStream out = c.getOutputStream();
        out.write(body);
        out.close();
        return read(c.getInputStream());
    }

    static byte[] get(String url) throws Exception {
        return read(new URL(url).openStream());
    }

    static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    /** Waits for the camera's picture on the viewer. */
    static void preview() throws Exception {
        for (int i = 0; i < 100 && !CameraController.getInstance().isPreviewActive(); i++) {
            Thread.sleep(50);
        }
        SignInTest.waitFor(ImageViewer.class);
    }

    /** The link in the next message bob receives. */
    static String linkToBob() throws Exception {
        String item = bob.await("NM");
        return item.substring(item.indexOf("http://")).split("[ \"]")[0];
    }

    @Test
    public void sendPictureFromCamera() throws Exception {
        signedIn();
        chatWithBob();
        StartGatesTest.key(-6);
        pick(Strings.SEND_PICTURE);
        pick(Strings.CAPTURE_PHOTO);
        preview();
        StartGatesTest.key(-6); // shoot
        byte[] first = ImageViewer.getImageData();
        assertNotNull(first);
        assertEquals("no loading title over the picture", 0, ((ImageViewer) SignInTest.waitFor(ImageViewer.class)).headerBar.getItems().length);
        StartGatesTest.key(-6);
        pick(Strings.LABEL_OPTION_B); // retake
        preview();
        StartGatesTest.key(-6);
        byte[] shot = ImageViewer.getImageData();
        assertFalse(Arrays.equals(first, shot));
        StartGatesTest.key(-6);
        pick(Strings.LABEL_OPTION_A); // send
        String link = linkToBob();
        assertArrayEquals(shot, get(link));
        // The camera is refused for CameraUsageDelay (30 s) after a picture, telling the seconds left.
        StartGatesTest.key(-6);
        pick(Strings.SEND_PICTURE);
        pick(Strings.CAPTURE_PHOTO);
        String notice = SignInTest.notice();
        assertTrue(notice, notice.matches("The camera is not ready yet, 2\\d seconds left\\."));
    }

    @Test
    public void sendPictureFromPhotoFolder() throws Exception {
        signedIn();
        byte[] picture = png(80, 60);
        FileOutputStream out = new FileOutputStream(new File(PHOTOS, "beach.png"));
        out.write(picture);
        out.close();
        ConversationScreen chat = chatWithBob();
        StartGatesTest.key(-6);
        pick(Strings.SEND_PICTURE);
        pick(Strings.BROWSE_PICTURES);
        MessageListScreen folder = (MessageListScreen) SignInTest.waitFor(MessageListScreen.class);
        for (int i = 0; i < 5 && !"beach.png".equals(ImageCache.getInstance().getTitle()); i++) {
            StartGatesTest.key(-4);
        }
        // Options come with the picture, once it is loaded.
        for (int i = 0; i < 100 && !(MessageListScreen.messageManager.hasImage() && folder.softKeys.leftCommand != null); i++) {
            Thread.sleep(50);
        }
        assertEquals("beach.png", ImageCache.getInstance().getTitle());
        StartGatesTest.key(-6);
        pick(Strings.SEND);
        String link = linkToBob();
        assertArrayEquals(picture, get(link));
        // The red "Sending picture..." gives way to the sent link in the chat.
        ChatTest.waitForMessage(chat, link);
        assertEquals(ChatTest.history(chat), -1, ChatTest.history(chat).indexOf(Strings.get(0, Strings.SendingImage)));
    }

    @Test
    public void viewZoomAndSavePictureLink() throws Exception {
        signedIn();
        ConversationScreen chat = chatWithBob();
        byte[] picture = png(400, 300);
        int messages = chat.titleBar.getItems().length;
        linkFromBob(picture, "bob1.png");
        for (int i = 0; i < 100 && chat.titleBar.getItems().length == messages; i++) {
            Thread.sleep(100);
        }
        StartGatesTest.key(-1); // the link in bob's message
        StartGatesTest.key(-5);
        ImageViewer viewer = (ImageViewer) SignInTest.waitFor(ImageViewer.class);
        assertEquals(400, ImageViewer.getDisplayImage(viewer).getWidth());
        StartGatesTest.key(-2);
        assertTrue(ImageViewer.getOffsetY(viewer) < 0);
        StartGatesTest.key(-6);
        pick(Strings.LABEL_OPTION_C); // fit to the screen
        viewer = (ImageViewer) SignInTest.waitFor(ImageViewer.class);
        for (int i = 0; i < 100 && !ImageViewer.isPending(viewer); i++) {
            Thread.sleep(50);
        }
        assertTrue(ImageViewer.getScaledImage(viewer).getWidth() < 400);
        StartGatesTest.key(-6);
        pick(Strings.LABEL_OPTION_D); // back to full size
        assertEquals(400, ImageViewer.getDisplayImage(viewer).getWidth());
        java.nio.file.Files.write(new File(PHOTOS, "taken.png").toPath(), png(8, 6)); // a picture kept under that name
        for (int n = 0; n < 2; n++) {
            SignInTest.waitFor(ImageViewer.class);
            StartGatesTest.key(-6);
            pick(Strings.LABEL_SAVE_PICTURE);
            FieldEditScreen name = (FieldEditScreen) SignInTest.waitFor(FieldEditScreen.class);
            // the label's white text shows on its bar: white pixels on a bar that is not white
            TitleLabel label = (TitleLabel) ContactsTest.field(name, "label");
            ScreenPaintTest.shows("label text", 20, 0xffffff, label.getX(), label.getY(), label.getWidth(), label.getHeight());
            assertTrue(ScreenPaintTest.count(0xffffff, label.getX(), label.getY(), label.getWidth(), label.getHeight()) < label.getWidth() * label.getHeight() / 2);
            StartGatesTest.key(-5);
            for (int i = name.getValue().length(); i > 0; i--) {
                StartGatesTest.key(-8);
            }
            SignInTest.type(n == 0 ? "taken" : "sunset");
            StartGatesTest.key(-6);
            if (n == 0) {
                assertEquals("A picture with this name already exists.", SignInTest.notice());
                StartGatesTest.key(-6);
            }
        }
        File saved = new File(PHOTOS, "sunset.png");
        for (int i = 0; i < 50 && !saved.exists(); i++) {
            Thread.sleep(50);
        }
        assertArrayEquals(picture, read(new FileInputStream(saved)));
    }

    @Test
    public void largePictureLinkOffersTheBrowser() throws Exception {
        signedIn();
        chatWithBob();
        String link = linkFromBob(new byte[200000], "big.jpg");
        Action.dispatch(new ActionTask(0, 24, link));
        assertEquals(Strings.getString(0, Strings.FILE_NOT_DISPLAYABLE_TEXT), SignInTest.notice());
        int asked = requests.size();
        StartGatesTest.key(-6); // yes
        for (int i = 0; i < 50 && requests.size() == asked; i++) {
            Thread.sleep(50);
        }
        assertTrue(requests.toString(), ((String) requests.lastElement()).endsWith(link));
    }

    @Test
    public void callAndTextContact() throws Exception {
        signedIn();
        home();
        selectBob();
        StartGatesTest.key(-6);
        pick(Strings.CONTACT_OPTIONS);
        pick(Strings.CALL);
        assertEquals(Strings.get(0, Strings.ChargesApplyMsg), SignInTest.notice());
        int asked = requests.size();
        StartGatesTest.key(-6); // yes
        for (int i = 0; i < 50 && requests.size() == asked; i++) {
            Thread.sleep(50);
        }
        assertTrue(requests.toString(), ((String) requests.lastElement()).endsWith("tel:5551234"));

        org.microemu.cldc.sms.Connection.setDelivering(true);
        home();
        selectBob();
        StartGatesTest.key(-6);
        pick(Strings.CONTACT_OPTIONS);
        pick(Strings.SEND_SMS);
        EditScreen sms = (EditScreen) SignInTest.waitFor(EditScreen.class);
        ChatTest.shows(sms, "");
        SignInTest.type("hi");
        ChatTest.shows(sms, "hi");
        StartGatesTest.key(-6);
        for (int i = 0; i < 50 && org.microemu.cldc.sms.Connection.sent.isEmpty(); i++) {
            Thread.sleep(50);
        }
        TextMessage text = (TextMessage) org.microemu.cldc.sms.Connection.sent.lastElement();
        assertEquals("sms://5551234", text.getAddress());
        assertEquals("hi", text.getPayloadText());
    }
}
