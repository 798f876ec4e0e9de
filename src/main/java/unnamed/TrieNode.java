/*
 * Character trie that maps string keys to values. put builds the nodes, with children kept in
 * Vectors sorted by character, and compact then turns every Vector into an array. get walks the
 * tree over that array form and advances the owner's offset by one for each matched character. put
 * must run before compact, since it casts children to Vector.
 */
package unnamed;

import java.util.Vector;

final class TrieNode {
    private char key;
    private Object value;
    private Object children;
    private final Emoticons owner;

    public TrieNode(Emoticons owner, char direction) {
        this.owner = owner;
        this.value = null;
        this.children = null;
        this.key = direction;
    }

    /**
     * Consumes one character per level and creates missing nodes. It returns the previous value at
     * the final node, or null if there was none; an empty key sets this node's own value.
     */
    public final Object put(String key, Object value) {
        Object oldValue;
        TrieNode newNext;
        boolean exist;

        if (key.length() == 0) {
            oldValue = this.value;
            this.value = value;
            return oldValue;
        }

        if (this.children == null) {
            this.children = new Vector();
        } else {
            // An existing child with the same character is reused, so keys that share a prefix
            // share nodes.
            for (int k = 0; k < ((Vector) this.children).size(); ++k) {
                if (((TrieNode) ((Vector) this.children).elementAt(k)).key == key.charAt(0))
                    return ((TrieNode) ((Vector) this.children).elementAt(k)).put(key.substring(1, key.length()), value);
            }
        }

        exist = false;
        newNext = new TrieNode(this.owner, key.charAt(0));
        // The new child goes before the first child with a larger character, or at the end, which
        // keeps children in ascending order.
        for (int k = 0; k < ((Vector) this.children).size(); ++k) {
            if (newNext.key < ((TrieNode) ((Vector) this.children).elementAt(k)).key) {
                ((Vector) this.children).insertElementAt(newNext, k);
                exist = true;
                break;
            }
        }

        if (!exist)
            ((Vector) this.children).insertElementAt(newNext, ((Vector) this.children).size());

        return newNext.put(key.substring(1, key.length()), value);
    }

    // Expects compact() to have turned the child vectors into arrays.
    public final Object get(String s, int start, int end) {
        int i;
        TrieNode trie = this;
        Object[] trieChilds = (Object[]) this.children;
        // Walks s from start up to end, exclusive; the lookup fails as soon as a character has no
        // child.
        for (i = start; i < end;) {
            boolean match = false;
            if (trieChilds == null)
                return null;

            for (int k = 0; k < trieChilds.length; ++k) {
                if (((TrieNode) trieChilds[k]).key == s.charAt(i)) {
                    // Counts each matched character, even when the lookup later returns null.
                    ++owner.offset;
                    trie = (TrieNode) trieChilds[k];
                    trieChilds = (Object[]) trie.children;
                    match = true;
                    break;
                }
            }

            if (match)
                ++i;
            else
                return null;
        }
        // An intermediate node without a value of its own also gives null.
        return trie.value;
    }

    // Replaces the child vectors with arrays, recursively.
    public final void compact() {
        Object[] objlist;
        // Returns at once for leaves and for nodes already in array form, so calling it again
        // changes nothing.
        if (this.children == null || !(this.children instanceof Vector))
            return;

        objlist = new Object[((Vector) this.children).size()];
        ((Vector) this.children).copyInto(objlist);
        this.children = null;
        this.children = objlist;
        for (int i = 0; i < objlist.length; ++i)
            ((TrieNode) objlist[i]).compact();
    }
}
