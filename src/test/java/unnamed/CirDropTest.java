package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * TCP CIR as the only channel (HTTP polling off) and the default TCPCIRreconnectRate 0: when the
 * server drops the CIR connection the program does not reconnect, and messages arrive by polling.
 */
@RunWith(MidletRunner.class)
@MidletRunner.Jad(value = {"FastPollRate: 500", "NormalPollRate: 1000", "coreThreadsSleepingTime: 100",
        "community_HTTPPollingEnabled_OC: false"}, cir = true)
public class CirDropTest {

    @Test
    public void afterCirDropMessagesArriveByPolling() throws Exception {
        SignInTest.signIn(0, "alice", "pw");
        TcpCirTest.awaitReceived("CIR HELO S", 1);
        MidletRunner.gateway.dropCir();
        Peer bob = new Peer("OC");
        bob.signIn("bob", "pw");
        bob.send("SM", "RE=wv:alice MC=\"after the drop\"");
        TcpCirTest.awaitUnread(1);
        int helos = 0;
        for (int j = 0; j < MidletRunner.gateway.received.size(); j++) {
            helos += String.valueOf(MidletRunner.gateway.received.get(j)).startsWith("CIR HELO") ? 1 : 0;
        }
        assertEquals(1, helos);
    }
}
