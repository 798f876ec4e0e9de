/*
 * Sends queued protocol packets over HTTP on one background thread and hands each result to a
 * registered listener. Callers add packets with enqueue. run takes them from the front of the
 * queue under queueLock, and performRequest writes each one through openHttpConnection, follows
 * redirects, reads the body and retries. deliverResponese then reports success or failure to the
 * handler keyed by the packet's reason. cancel marks matching transactions in the current and
 * queued packets. upload and download are static helpers that open their own connections and
 * report size or status problems through IOException messages.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;

/** 
 * Transport 
 * 
 */
public final class HttpTransport extends Thread {

	/**
	 * connection, dos and dis are shared by openHttpConnection, performRequest and closeStreams.
	 * dos and dis are opened only while null, so closeStreams must reset them before the next
	 * request.
	 */
	private HttpConnection connection = null;
	private OutputStream dos = null;
	private InputStream dis = null;
	private boolean connected = false;
	/**
	 * Set by cancelTransaction and read, then cleared, in performRequest's catch block, so it ends
	 * retries only after a failed attempt.
	 */
	private boolean cancelRequested;

	/**
	 * The packet being sent. openHttpConnection does nothing while it is null, and run clears it
	 * after delivery.
	 */
	private ProtocolPacket currentTransaction;
	/**
	 * Guarded by queueLock in enqueue, run, cancel and clearQueue.
	 */
	private Vector queue;

	/** Singleton instance */
	private static HttpTransport instance;
	/**
	 * Maps ids to ItemListener. handleResponse uses the "Protocol" entry, and deliverResponese
	 * looks up a packet's reason.
	 */
	private static Hashtable handlers ;
	/**
	 * Lazily parsed from the HTTP_HEADERS setting and then cached, holding header names and values
	 * in alternating slots.
	 */
	private static Vector headers = null;
	
	private static final int uploadBufferSize = ConfigManager.getInstance().getInt("uploadBufferSize", 1000);
	private static Object queueLock = new Object();

	/** Singleton accessor */
	public static HttpTransport getInstance() {
		// handlers is created only here, so getInstance must run before registerHandler or
		// handleResponse.
		if (instance == null) {
			instance = new HttpTransport();
			handlers = new Hashtable();
		}
		return instance;

	}

	/** Transport */	
	private HttpTransport() {
		if (queue == null) {
			queue = new Vector();
		}

	}
	

	/**
	 * Opens the HTTP connection and writes the request of the current
	 * transaction. Note! : Caller is responsible for closing the HTTP
	 * connection !
	 */

	private void openHttpConnection() throws Exception {
		try {
			if (currentTransaction != null) {
					
				// A key starting with "http" is itself the URL and is fetched by GET. Otherwise
				// the text holds the URL and the key is POSTed as the body.
				String URLname = ((currentTransaction.getKey().startsWith("http")) ? 
				currentTransaction.getKey() : currentTransaction.getText());
				
				if ((URLname == null) || (URLname.length() == 0))
					throw new Exception("URL name NOT found [Transport]");
				// Closing first drops the streams left by a previous attempt or redirect.
				closeStreams();
				connection = (HttpConnection) Connector.open(URLname, Connector.READ_WRITE);
				String method = currentTransaction.getKey().startsWith("http") ? "GET" : "POST";
				String userAgent = ConfigManager.getInstance().getString("userAgent", "");
				connection.setRequestMethod(method);
			
				String defLanguage = ConfigManager.getInstance().getString("defaultLang", "en");
				if (StringUtil.language != null)
					defLanguage = StringUtil.language;
				if ( method.equals("POST") ) {
					// The key is sent as XMLContentType if it contains the XMLRequestIdent marker,
					// and as MessageContentType otherwise.
					connection.setRequestProperty(
							"Content-Type", (( currentTransaction.getKey().indexOf( 
									ConfigManager.getInstance().getString("XMLRequestIdent", "WV-CSP-Message") ) == -1) ? 
											ConfigManager.getInstance().getString("MessageContentType", "application/vnd.wv.csp.sms") : 
												ConfigManager.getInstance().getString("XMLContentType", "application/vnd.wv.csp.xml") ));
					connection.setRequestProperty(
							"Content-Language", defLanguage);
					connection.setRequestProperty(
							"ifollow_imps_j2me_agent", userAgent + "_" + StringUtil.formatLanguage(StringUtil.language) + "-" + StringUtil.clientVersion );
					connection.setRequestProperty(
							"User-Agent", userAgent );
					connection.setRequestProperty(
							"x-id-imei", StringUtil.imei );
					connection.setRequestProperty(
							"x-id-imsi", StringUtil.imsi  );
					connection.setRequestProperty(
							"ifollow_imps_j2me_version", StringUtil.clientVersion );
					
					if(ConfigManager.getInstance().getBoolean("SelfUpgradeable", false) == true)
						connection.setRequestProperty("client_self_upgrade","1");
					
					// read from configuration
					if(ConfigManager.getInstance().getBoolean("CloseConnection", true) == true) 
						connection.setRequestProperty("Connection", "close");

					// Config-defined headers are added after the fixed ones.
					addHeaders(connection);
					
				// This block sits inside the POST branch, so a GET request sends no body.
				if (connection != null) {				
					if (dos == null) {
						dos = ((OutputConnection) connection).openOutputStream();
					}					

				// The key itself, as UTF-8, is the request body.
				dos.write(WvProtocolHandler.toUtf8Bytes(currentTransaction.getKey()));

		      	if ( WvProtocolHandler.featureFlag == true ) 
		      		dos.flush(); 	
					}
				}
			}
		} catch (Exception e) {
			// Clearing dos makes the next attempt open a fresh stream. The original message is
			// kept in the new exception so performRequest can match "-5105".
			dos = null;
			DebugForm.logError(this, e, "Error in Transport.openHTTPConnection");
			throw new Exception("Error in Transport.openHTTPConnection \n" 
					+ e.getMessage() );
		}
	}
	
	/**
	 * Performs request 
	 */

	private String performRequest() {
		String response = null;
		boolean fail = false;
		int retry = 0;
		long free = 0;
		long total = 0;
		int maxRetryCount = ConfigManager.getInstance().getInt("reconnectAttemptsCount", 3);
		int maxRedirectCount = ConfigManager.getInstance().getInt("redirectAttemptsCount", 3);
		
		long start = System.currentTimeMillis();
		
		long timeout = 0;
		// An attempt repeats until a response arrives, up to maxRetryCount times. It also stops
		// early on a "-5105" error, on a cancel after a failure, or on the time limit checked
		// below.
		while (retry < maxRetryCount && response == null) {
			retry++;
			try {
				// write request to server
				openHttpConnection();
				
				// check http connect return code
				int responseCode = connection.getResponseCode();
				int redirectCount = 0;
				
				// Follows 3xx codes from HTTP_MOVED_PERM to HTTP_TEMP_REDIRECT, at most
				// maxRedirectCount times. Location overwrites the packet's key for GET or its text
				// for POST, so the packet keeps the new URL.
				while ( redirectCount < maxRedirectCount && ( responseCode >= HttpConnection.HTTP_MOVED_PERM && responseCode <= HttpConnection.HTTP_TEMP_REDIRECT)) {
					String newURL = connection.getHeaderField("Location");
					
					if (currentTransaction.getKey().startsWith("http")) 
						currentTransaction.setKey(newURL);
					else 
						currentTransaction.setText(newURL);
						
					// write request with new url to server
					openHttpConnection();
					
					// check http connect return code
					responseCode = connection.getResponseCode();
					redirectCount++;
				}
				
				// Only 200 and 100 are read as success. Any other code yields null and another
				// attempt.
				if ( responseCode == HttpConnection.HTTP_OK || responseCode == 100) {
											
					if (dis == null) {
						dis = ((InputConnection) connection).openInputStream();
					}

					byte[] bytes = null;
					int length = (int) ((ContentConnection) connection).getLength();
					// A known length is read in 1024-byte chunks. If the stream ends early,
					// EOFException makes this attempt a failure.
					if (length > 0) {
						// Read the announced length as the data arrives.
						ByteArrayOutputStream bo = new ByteArrayOutputStream();
						byte[] chunk = new byte[1024];
						int remaining = length;
						while (remaining > 0) {
							int read = dis.read(chunk, 0, Math.min(chunk.length, remaining));
							if (read == -1) {
								throw new EOFException();
							}
							bo.write(chunk, 0, read);
							remaining -= read;
						}
						bytes = bo.toByteArray();
					} else if (length == 0) {
						bytes = new byte[0];
					} else {
						// Unknown length: read until the end of the stream.
						ByteArrayOutputStream bo = new ByteArrayOutputStream();
						byte[] data = new byte[1024];
						int ch;
						while ((ch = dis.read(data)) != -1) {
							bo.write(data, 0, ch);
							bytes = bo.toByteArray();
						}
					}
					if (bytes == null) {
						response = null;
					} else {
						response = WvProtocolHandler.fromUtf8Bytes(bytes);
					}
									
				}else{
					response = null;
					closeStreams();
				}			
			} catch (Exception e) {
				// A message containing "-5105" marks the packet TERMINAL_ERROR and stops the retry
				// loop; its handler is told once, when the missing response is delivered.
				if( e.getMessage() != null && e.getMessage().indexOf("-5105") > -1 ){
					if ( currentTransaction != null ) {
					currentTransaction.setKey("TERMINAL_ERROR");
					break;
				}
				}
				
				// fail only triggers the System.gc call after the loop.
				fail = true;
				response = null;
				if (cancelRequested) 
		      	{
		      		cancelRequested = false;
		      		break;
		      	}
			}
			
			timeout = System.currentTimeMillis();
			
			// With the defaults, 3 × 25000 = 75000 ms of total elapsed time ends the retries.
			if (maxRetryCount * ConfigManager.getInstance().getInt("cspTranscationTimeout", 25000) < timeout - start) 
				break;
			
			if (response != null) 
				break; 
		}

		if (fail) {
			System.gc();
		}
		// Closed on every path, so each packet gets its own connection. The result may be null.
		closeStreams();
		
		return response;
	}

	/**
	 * Each close failure is logged, and the stream field is still reset to null.
	 */
	private void closeStreams() {		 
		// Close input stream	
		if (dis != null)
				try { 
					dis.close();					 
				} catch (Exception e) {
					DebugForm.logError(this, e, "Error 1 in Transport.closeHTTPConnection");
				}
			dis = null;
		
		// Close dos stream	
		if (dos != null)
		      	try { 
		      		dos.close(); 		      		
		      	}catch (Exception e) {
		      		DebugForm.logError(this, e, "Error 2 in Transport.closeHTTPConnection");
		      	}
		    dos = null;	
		
		// Close connection
		if (connection != null)
			try {
				connection.close();				
			} catch (Exception e) {
				DebugForm.logError(this, e, "Error 3 in Transport.closeHTTPConnection");
			}
	}

	/**
	 * enqueue packet
	 */
	public final void enqueue(ProtocolPacket q, boolean insert) {
			// insert places the packet at the front, so it is sent next.
			synchronized (queueLock){
				stampTime(q);
				if (insert)
					queue.insertElementAt(q, 0);
				else
					queue.addElement(q);
		}
	}

	/**
	 * Timestamps are refreshed at enqueue, at dequeue, after the request and after delivery.
	 */
	private static void stampTime(ProtocolPacket t) {
		if (t != null) {
			long now = System.currentTimeMillis();
			t.setTimestamp(now);
		}
	}
	
	/**
	 * run
	 */
	public final void run() {
		int coreThreadsSleepingTime = ConfigManager.getInstance().getInt("coreThreadsSleepingTime",2000);
		while (true) {
			if (queue != null) {
				while (queue.size() > 0) {
					try {
						
						// Only taking the head is locked. The network call below runs outside the
						// lock, so enqueue and cancel are not blocked during I/O.
						synchronized (queueLock) { 
							currentTransaction = (ProtocolPacket) queue.firstElement();

							stampTime(currentTransaction);
							queue.removeElementAt(0);
						}

						String result = performRequest();
						stampTime(currentTransaction);
										
						deliverResponese(result);
	
						stampTime(currentTransaction);
						currentTransaction = null;
						System.gc();
					}catch (Exception e) {
						// A failure is logged and the loop moves on while packets remain.
						DebugForm.logError(this, e, "Error in Transport.run()");
					}
				}
			}
			
			try {
				sleep(coreThreadsSleepingTime);
			} catch (Exception e) {
				DebugForm.logError(this, e, "Error in Transport.sleep()");
			}
		}
	}
	
	/**
	 * Marks each sub-transaction whose id equals tId as acknowledged, with enabled set to result.
	 * It returns true if any matched. A null packet gives count -1 and returns false. For example,
	 * if 2 of 3 sub-transactions match, the current packet is marked but cancelRequested stays
	 * unset. If all 3 match, cancelRequested is set.
	 */
	private boolean cancelTransaction(ProtocolPacket q, int tId, boolean result) {
		int count = 0;
		int position = 0;
		boolean isCancelled = false;
				
		count = (q == null ? -1 : q.getSize());

		if (count != -1) {
			for (int i = 0; i < count; i++) {
				if (q.getTransaction(i) == tId) {
					// set transaction for acknowledged
					q.setAcknowledged(true, i);
				
					// enable or disable transaction
					q.setEnabled(result, i);				
					isCancelled = true;
					position++;
				} 
			}
		    
			// cancel processed packet too
			if (q == currentTransaction && count == position) {
		    	cancelRequested = true;
		    }
		}
		
		return isCancelled;
	}

	/**
	 * cancel transaction
	 */
	public final int cancel(int tId, boolean result) {
		int err;

		synchronized (queueLock) {		
			// err becomes 0 if any match is found in the current packet or in any queued packet,
			// and stays 1 otherwise.
			err = cancelTransaction(currentTransaction, tId, result) ? 0 : 1;
			
			if (queue != null && queue.size() > 0) {
				// loop thru all packets in the queue, enable/disable only according to tId
				for (int i = 0; i < queue.size(); i++) {
					ProtocolPacket q = (ProtocolPacket) queue.elementAt(i);
					if (cancelTransaction(q, tId, result)) {
						err = 0;
					}					
				}			
			}
		}

		return err;
	}

	/**
	 * clear socket queue
	 */
	public final void clearQueue() {
		// The packet in flight is not affected.
		synchronized (queueLock) {
			queue.removeAllElements();
		}
	}

	/**
	 * Registers event handler
	 */
	public static void registerHandler(ItemListener callback, String id) {
		// Hashtable.put replaces any earlier listener for the same id and rejects null keys or
		// values.
		handlers.put(id, callback);
	}

	private void addHeaders(HttpConnection conn ) {
		if (headers == null) {
			headers = new Vector();
			// The format is "name#value" entries separated by ';'. Entries whose value is empty or
			// "null" are skipped, so "X-A#1;X-B#null" keeps only X-A=1.
			String hs = ConfigManager.getInstance().getString("HTTP_HEADERS","");
			int hsc = StringUtil.countTokens(hs, ';');
			for(int i=0;i<hsc;i++){
				String header = StringUtil.getToken(hs, ';', i+1);
				int index = header.indexOf('#');
				String value = header.substring(index+1);
				if (value != null && !value.equals("null") && value.length() > 0) {
					headers.addElement(header.substring(0,index));
					headers.addElement(value);
				}
			}
		}
    	if (headers.size() > 1) {
    		for (int i = 0; i < headers.size(); i++) {
    			try {
    			// i advances twice per pass, once for the name and once for the value.
    			conn.setRequestProperty((String) headers.elementAt(i),(String) headers.elementAt(++i));
    			} catch (Exception e) {
    				DebugForm.logError(this, e, "Error in Transport.addHeaders()");
    			}
    		}
    	}
	}
	
	/**
	 * Uploads a stream to the given address with a POST request and
	 * returns the response code.
	 */
	public static int upload(InputStream file, String address, Object[] params, long size) throws IOException {
		// params[2] must be "POST", params[3] is the content type, and params[5], if non-null, is
		// Base64-encoded for Basic auth. A size over MaxMemoryAllocationForImage, or over free
		// memory minus 10240, throws IOException "55". Other failures surface as an exception with
		// an empty message.
		int status = 0;
		
		boolean tooLargeFile = false;

		//check the size against the configured maximum size
		long uploadMaxSize = ConfigManager.getInstance().getLong("MaxMemoryAllocationForImage", 150000L);

		HttpConnection c = null;
		OutputStream os = null;
		try {
			c = (HttpConnection) Connector.open(address);
			if (!params[2].equals("POST")) {
				throw new IllegalArgumentException("Method not implemented");
			}
			
			c.setRequestMethod(HttpConnection.POST);
			c.setRequestProperty("Content-Type", (String) params[3]);

			if (params[5] != null)
				c.setRequestProperty("Authorization", "Basic " + StringUtil.encodeBase64((String)params[5]));
			
			long memLeft = 0;
			
			if(size > uploadMaxSize){
				tooLargeFile = true;
				throw new IOException("55");
			}
						
			//check memory
			memLeft = Runtime.getRuntime().freeMemory();
			// For example, 100000 bytes free and size 95000 gives 89760 < 95000, so the upload is
			// rejected.
			if((memLeft - 10240) < size){
				System.gc();
				tooLargeFile = true;
				throw new IOException("55");
			}
				
			try {
				os = ((OutputConnection)c).openOutputStream();
				//Create some reasonably sized buffer.
				byte[] buffer = new byte[uploadBufferSize];
				int len = 0;
				while ((len = file.read(buffer)) > -1) {
					os.write(buffer, 0, len);
				}
				os.flush();
				status = c.getResponseCode();
			} catch (Exception e) {
				throw unchecked(new Exception(""));
			}
		} catch (IOException e) {
			// Only size failures keep their "55" message. Callers can tell them apart by message
			// text.
			if(tooLargeFile){
				throw unchecked(new IOException(e.getMessage()));
			}else{
				throw unchecked(new Exception(""));
			}
		} catch (Throwable e) {
			throw unchecked(new Exception(""));
		} finally {
			try {
				os.close();
			} catch (Exception ex) {
				// ignore
			}
			try {
				c.close();
			} catch (Exception ex) {
				// ignore
			}
			try {
				file.close();
			} catch (Exception ex) {
				// ignore
			}
		}

		return status;
	}

	/**
	 * Failure messages are "53" when the connection cannot open or the status is not 200, "54" for
	 * 404, and "55" for size or memory limits. Other errors give an empty message. A length of -1
	 * means the Content-Length is used.
	 */
	public static byte[] download(String URL, int length, boolean isServer) throws IOException {
		
		long uploadMaxSize = ConfigManager.getInstance().getLong("MaxMemoryAllocationForImage", 150000L);
	
		byte[] data = null;
		HttpConnection c = null;
		DataInputStream is = null;
		boolean tooLargeFile = false;	
		
		try {
			URL = new String(URL.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw unchecked(e);
		}
		
		try {
			if (!isServer){
					c = (HttpConnection) Connector.open(URL);
			
					c.setRequestMethod(HttpConnection.HEAD);
				}
			
			try {
				c = (HttpConnection) Connector.open(URL);
			} catch(Exception e) {
				tooLargeFile = true;
				throw new IOException(String.valueOf(53));
			}
			
			c.setRequestMethod(HttpConnection.GET);
			
			if (c.getResponseCode() == HttpConnection.HTTP_NOT_FOUND) {
				tooLargeFile = true;
				throw new IOException(String.valueOf(54));
			} else if(c.getResponseCode() != HttpConnection.HTTP_OK) {
				tooLargeFile = true;
				throw new IOException(String.valueOf(53));
			} else {
				is = new DataInputStream(((InputConnection) c).openInputStream());		
	
				if (length == -1) length = (int) ((ContentConnection) c).getLength();
				// With no length known, bytes are counted one at a time, and exceeding the limit
				// throws "55".
				if (length == -1) {
					ByteArrayOutputStream bo = new ByteArrayOutputStream();
					int ch;
					long total = 0;
					while ((ch = is.read()) != -1) {
						bo.write(ch);
						total++;
						if(total > uploadMaxSize){
							bo.close();
							tooLargeFile = true;
							throw new IOException(String.valueOf(55));
						}
					}
					data = bo.toByteArray();
					bo.close();
					bo = null;
				} else {				
					//check size of byte array being downloaded						
					if(length > uploadMaxSize){
						tooLargeFile = true;
						throw new IOException(String.valueOf(55));
					}
					
					//check memory
					long memLeft = Runtime.getRuntime().freeMemory();
					if((memLeft - 10240) < length){
						System.gc();
						tooLargeFile = true;
						throw new IOException(String.valueOf(55));
					}
					
					try{
						data = new byte[length];
						is.readFully(data);
					}catch (Exception e) {
						// A short read or an allocation failure is also reported as "55".
						tooLargeFile = true;
						throw new IOException(String.valueOf(55));
					}
						
				}
			}
		} catch(IOException e) {
			if(tooLargeFile){
				throw unchecked(new IOException(e.getMessage()));
			}else{
				throw unchecked(new Exception(""));
			}
		} catch (Exception e) {
			throw unchecked(new Exception(""));
		} finally {
			try {
				c.close();
			} catch (Exception ex) {
				// ignore
			}
			try {
				is.close();
			} catch (Exception ex) {
				// ignore
			}
		}
		return data;
	}

	/**
	 * Reports an upload or download result to the "Protocol" listener, with the type stored as the
	 * description. For downloads, object 0 becomes [source0, source1, Integer type, obj]. Any
	 * other source is not forwarded.
	 */
	public static void handleResponse(ProtocolPacket item, int type, Object obj) {
		if (item != null) {
			ItemListener l = (ItemListener) handlers.get("Protocol");
			if (l != null) {
				item.setDescription(type + "");
				if (item.getSource().equals("upload")) {
					l.onItemChanged(item);
				}
				if (item.getSource().equals("download")) {
					Object[] sourceParam = (Object[]) item.getFirstObject();
					Object[] params = new Object[4];
					params[0] = sourceParam[0];
					params[1] = sourceParam[1];
					params[2] = new Integer(type);
					params[3] = obj;
					item.setObject(params, 0);
					l.onItemChanged(item);
				}
			}
		}
	}
	
	/**
	 * The listener is chosen by the packet's reason. If none is registered, only the description
	 * is stored.
	 */
	private void deliverResponese(String response) {
		
		ItemListener l;
	    
	    // save response with the queue item		
		if (this.currentTransaction != null) {
			this.currentTransaction.setDescription(response);
	      
			String key = this.currentTransaction.getReason();
	      
			l = (ItemListener) HttpTransport.handlers.get(key);

			if (l != null) {
			    if (response == null) {

			    	// remove other pending packets from the queue
			    	int type = currentTransaction.getType();
	
			    	// A failed request drops every queued packet of the same type before
			    	// onItemRemoved is called.
			    	for (int i = 0; i < this.queue.size(); i++) {
			    		ProtocolPacket item = (ProtocolPacket) this.queue.elementAt(i);
		        
			    		if (item.getType() == type) {
			    			this.queue.removeElementAt(i);
			    			// Stepping back keeps the element that shifted into slot i from being
			    			// skipped.
			    			i--;
			    		}
			    	}
				
			    	// connection error
			    	l.onItemRemoved(this.currentTransaction);
			    }
			    else {
			    	// Transaction is successfully completed, tell that to calling application
			    	l.onItemSelected(this.currentTransaction);
			    	// Successful packets are also passed to CirManager after the listener has been
			    	// told.
			    	CirManager.getInstance().routeResponse(this.currentTransaction);					
			    }
			}
		}
	}

	/**
	 * Rethrows a checked exception without declaring it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException unchecked(Throwable thrown) throws T {
		// The cast to T is erased at runtime, so the checked exception propagates without a throws
		// clause. The method never returns, so callers write "throw unchecked(...)".
		throw (T) thrown;
	}
}
