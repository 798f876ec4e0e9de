package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * A QWERTY phone (its own class: the JAD line holds for the whole run). MicroEmulator's window
 * hands a typed character on as the key code; the QWERTY key maps type it as itself, and the
 * Symbols pop-up of the menu pastes the symbols a keyboard lacks ('!' is no typing key there).
 */
@RunWith(MidletRunner.class)
@MidletRunner.Jad({"isQwertyEnable: true"})
public class QwertyTest {

    /** Types the text as the window hands typed characters on: each character is its key code. */
    static void type(String text) {
        for (int i = 0; i < text.length(); i++) {
            SignInTest.key(text.charAt(i));
        }
    }

    /** Pastes the symbol the Symbols pop-up frames first, '!'. */
    static void pasteSymbol() throws Exception {
        ChatTest.menu("Symbols");
        ChatTest.top(EmoticonPopup.class);
        SignInTest.key(-6);
    }

    @Test
    public void typedLettersAndAPastedSymbolShow() throws Exception {
        ChatTest.bob = new Peer("OC");
        ChatTest.bob.signIn("bob", "pw");
        Peer before = new Peer("OC");
        before.signIn("alice", "pw!");
        before.send("LM", "CL=wv:alice/Friends AN=((Bob,wv:bob)) RL=T");
        ChatTest.bob.await("PR");
        ChatTest.bob.send("RP", "UI=wv:alice PS= AC=T");
        before.send("OR", "");

        SignInScreen screen = SignInTest.signInScreen(0);
        UsernameForm name = (UsernameForm) screen.titleBar.getItems()[SignInTest.row(screen.titleBar, UsernameForm.class, 0)];
        SignInTest.select(screen.titleBar, SignInTest.row(screen.titleBar, UsernameForm.class, 0));
        type("alice");
        assertEquals("alice", name.getInputText());
        SignInTest.select(screen.titleBar, SignInTest.row(screen.titleBar, UsernameForm.class, 1));
        type("pw");
        pasteSymbol();
        ChatTest.menu("Sign in"); // with "pw!": the symbol went in after the typed letters
        ChatTest.list = SignInTest.contactList(0);
        ChatTest.waitForPresence("bob", true);

        ConversationScreen chat = ChatTest.openChat("bob");
        type("Hi bob");
        ChatTest.shows(chat, "Hi bob");
        pasteSymbol();
        assertEquals("Hi bob!", ChatTest.input(chat));

        // A quick-text template saved from the field's menu: the picker lists it framed, and
        // Select puts the new text in the chat box.
        ChatTest.menu("Quick text");
        TemplatePickerScreen picker = (TemplatePickerScreen) SignInTest.waitFor(TemplatePickerScreen.class);
        SignInTest.select(picker.titleBar, 7);
        SignInTest.key(-7);
        ChatTest.pick("Edit");
        SignInTest.waitFor(EditScreen.class);
        type("at home");
        ChatTest.menu("Save");
        picker = (TemplatePickerScreen) SignInTest.waitFor(TemplatePickerScreen.class);
        assertEquals("at home", ((DialogScreen) picker.titleBar.getItems()[7]).getLabel());
        ChatTest.framed(picker, 7);
        SignInTest.key(-6);
        SignInTest.waitFor(ConversationScreen.class);
        assertEquals("Hi bob!at home", ChatTest.input(chat));

        // A room nickname typed with a quote joins the room under that very name.
        RoomsTest.bob = ChatTest.bob;
        RoomsTest.bobOpens("lobby", "Lobby", true, "bobby");
        SearchResultsScreen results = RoomsTest.popular();
        RoomsTest.pick((CarouselList) ContactsTest.field(results, "list"), (java.util.Vector) ContactsTest.field(results, "results"), "Lobby");
        SignInTest.waitFor(EditScreen.class);
        type("al\"x");
        SignInTest.key(-6);
        RoomsTest.bobGets("GG", "GI=wv:bob/lobby JU=((\"al\"\"x\",\"al\"\"x\"))");
    }
}
