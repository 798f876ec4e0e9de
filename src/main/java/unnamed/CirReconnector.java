package unnamed;

/**
 * CirReconnector
 * 
 * A worker thread that attempts to reconnect the socket to the TCPServer
 * 
 */
final class CirReconnector extends WorkerThread {

	/** TCPSession */
	private final TcpSession client;
	
	/**
	 * Constructor
	 */
	CirReconnector(TcpSession client) {
		this.client = client;
	}

	/**
	 * execute
	 * 
	 * kick off worker thread to open socket to TCPServer
	 */
	public synchronized void execute() {
		// Holds the object monitor for the whole loop so that this.wait can be called for the
		// backoff delay.
		boolean connected = false;
			
		int reconnectAttemptsCount = 0;
		
		try {
			// disconnect socket if polling allowed
			if (PollScheduler.cirPolling) {
				PollScheduler.fastPolling = true;
				CirManager.getInstance().startHttpPolling(TcpSession.getCommunityId(client));
				CirManager.getInstance().setConnectionEnabled(TcpSession.getCommunityId(client), true);
				client.disconnect();
			}
		
			if (client.closing) {
				while (client.closing && !connected) {
					
					// Attempts beyond the third keep reusing the third backoff entry, so entries
					// 0..2 must exist, e.g. attempt 5 uses index 2.
					int reconnectIndex = Math.min(reconnectAttemptsCount, 2);
		
					// quit reconnector if the wait time is not positive
					if (TcpSession.getBackoffTimes(client)[reconnectIndex] <= 0) {
						TcpSession.clearReconnector(client, null);
						return;
					}
					
					// Try to create a socket/reader/writer to the server
					connected = TcpSession.openSocket(client, TcpSession.getHost(client), TcpSession.getPort(client));
					if (connected) {
						// restart polling scheduler, if attempts succeed
						CirManager.getInstance().setConnectionEnabled(TcpSession.getCommunityId(client), false);
						PollScheduler.fastPolling = false;
						// Runs after polling is switched off and before the reader and writer
						// start, so the new session begins from a disconnected polling state.
						client.disconnect();
						
						TcpSession.startReaderWriter(client);
						TcpSession.setClosing(client, false);
						client.pingLoop();
					}
					
					// try again after the backoff time
					if (!connected)
						try {
							this.wait(TcpSession.getBackoffTimes(client)[reconnectIndex]);
						} catch (Exception e) {
							DebugForm.logError(this, e, "wait() failed");
						}
											
					reconnectAttemptsCount++;
					
					// Another thread may have cleared closing during the wait; the loop then ends
					// without a further attempt.
					if (!client.closing) {
						// Terminate reconnector
						TcpSession.clearReconnector(client, null);
						return;
					}

				}
				// if polling not allowed, send a request through the poll connection
				if (!PollScheduler.cirPolling) {
					ProtocolPacket q = client.writeLine(TcpSession.getCommunityId(client));
					q.setObject("20", 0);
					
					Boolean[] isCompressed = new Boolean[1];
					isCompressed[0] = new Boolean(false);
									
					PollScheduler.connection.buildCommand(4, isCompressed, q, false);
					PollScheduler.connection.send(q, false);
				}
				
				TcpSession.clearReconnector(client, null);
			} else {
				// session is not closing: terminate reconnector
				TcpSession.clearReconnector(client, null);
				client.startPolling();
			}
			
		} catch (Exception e) {
			DebugForm.logError(this, e, "TCPCIRReconnector failed");
		}
	}
}
