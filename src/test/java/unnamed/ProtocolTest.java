package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The reply rules the protocol path rests on: several parts, quoted values, lists, empty polls. */
@RunWith(MidletRunner.class)
public class ProtocolTest {

    static ProtocolPacket parse(String requests, String replies, int count) {
        ProtocolPacket packet = new ProtocolPacket(count);
        for (int i = 0; i < count; i++) {
            packet.addTransaction(i);
            packet.setObject(new Object[] {Boolean.FALSE}, i);
        }
        packet.setKey(requests);
        packet.setDescription(replies);
        new ResponseParser().parseMessage(packet);
        return packet;
    }

    @Test
    public void repliesOfSeveralPartsPairWithTheirRequestsAndKeepQuotedListValues() {
        ProtocolPacket p = parse("WV12SQ1 SI=s RF=WV AR=T & WV12GL2 SI=s",
                "WV12QS1 ST=200 & WV12LG2 CL=(wv:a/Friends,\"wv:a/My, list\")", 2);
        assertEquals(0, p.getResultSet(0).size());
        assertEquals(new Integer(11), p.getResultSet(1).elementAt(0));
        assertEquals("[wv:a/Friends, wv:a/My, list]", p.getResultSet(1).elementAt(2).toString());
        assertEquals(2, ((java.util.Vector) p.getResultSet(1).elementAt(2)).size());
        p = parse("WV12GB5 SI=s", "WV12BG5 BU=T BL=(wv:x,wv:y)", 1);
        assertEquals("{x=x, y=y}", p.getResultSet(0).elementAt(2).toString());
    }

    @Test
    public void anEmptyPollReplyGivesNothingAndAMessageKeepsItsQuotedText() {
        assertNull(parse("WV12PO3 SI=s", "", 1).getResultSet(0));
        java.util.Vector result = parse("WV12PO4 SI=s", "WV12NM4 SE=wv:bob MC=\"hi, \"\"you\"\"\" MI=m1", 1)
                .getResultSet(0);
        assertEquals(new Integer(12), result.elementAt(0));
        assertEquals("hi, \"you\"", ((ChatMessage) ((java.util.Vector) result.elementAt(1)).elementAt(1)).getSender());
    }
}
