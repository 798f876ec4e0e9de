package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * The emoticons of one community: their codes from the community configuration ("emoticonCodes",
 * comma separated), their images (emoticon_N.png in the community folder) and a trie that looks a
 * code up.
 */
public final class Emoticons {
    private static Hashtable instances = new Hashtable();

    /**
     * Characters matched by the last trie look-up; TrieNode.get counts them here.
     */
    int offset;

    private int community;
    private String[] codes;
    private TrieNode root;

    private Emoticons(int community) {
        this.community = community;
        String codeList = ConfigManager.getInstance().getString(community, "emoticonCodes", "");
        this.codes = new String[StringUtil.countFields(codeList, ',')];
        this.root = new TrieNode(this, (char) 0);
        for (int i = 0; i < this.codes.length; i++) {
            // StringUtil.field is 1-based.
            this.codes[i] = StringUtil.field(codeList, ',', i + 1);
            this.root.put(this.codes[i], new Integer(i));
        }
        this.root.compact();
    }

    public static synchronized Emoticons getInstance(int community) {
        Integer key = new Integer(community);
        Emoticons emoticons = (Emoticons) instances.get(key);
        if (emoticons == null) {
            emoticons = new Emoticons(community);
            instances.put(key, emoticons);
        }
        return emoticons;
    }

    public String[] getCodes() {
        return this.codes;
    }

    /**
     * The picker's labels: the codes themselves, since the picked label is the text inserted (and
     * later drawn as the emoticon).
     */
    public String[] getNames() {
        return this.codes;
    }

    /**
     * @return the image of the emoticon with this code, or null if the code is not an emoticon
     */
    public Image loadImage(String code) {
        return getImage(code, 0, code.length());
    }

    /**
     * @return the image of the emoticon whose code is text[start..end), or null
     */
    public synchronized Image getImage(String text, int start, int end) {
        this.offset = 0;
        Integer index = (Integer) this.root.get(text, start, end);
        if (index == null) {
            return null;
        }
        return StyleManager.getIndexedImage(this.community, "emoticon_" + (index.intValue() + 1) + ".png");
    }

    /**
     * @return the icon drawn for a link in a text, highlighted when the link is selected
     */
    public static Image getIcon(boolean selected) {
        return StyleManager.getImage(selected ? "link_02.png" : "link_01.png");
    }
}
