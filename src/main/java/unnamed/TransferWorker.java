package unnamed;

import java.io.IOException;
import java.io.InputStream;

final class TransferWorker extends Thread {
    private final ProtocolPacket request;
    private final Object[] params;
    private final WvProtocolHandler callback;

    TransferWorker(WvProtocolHandler handler, ProtocolPacket request, Object[] params) {
        this.callback = handler;
        this.request = request;
        this.params = params;
    }

    public final void run() {
        // params[6] must be an InputStream and params[7] a Long for an upload. I/O failures report
        // 55 and any other failure reports 8, so the caller always receives a response.
        if (this.request.getSource().equals("upload")) {
            try {
                long version = ((Long) this.params[7]).longValue();
                HttpTransport.handleResponse(this.request, HttpTransport.upload((InputStream) this.params[6], this.request.getText(), this.params,
                        version), null);
            } catch (IOException e) {
                HttpTransport.handleResponse(this.request, 55, null);
            } catch (Exception e2) {
                HttpTransport.handleResponse(this.request, 8, null);
            } catch (Throwable th) {
                HttpTransport.handleResponse(this.request, 8, null);
            }
        } else if (this.request.getSource().equals("download")) {
            try {
                // params[3] must be an Integer. For a download, the IOException message is parsed
                // as a status code; a message that is not numeric throws NumberFormatException
                // from inside the catch, and no response is sent.
                HttpTransport.handleResponse(this.request, 200, HttpTransport.download(this.request.getText(), ((Integer) this.params[3]).intValue(), false));
            } catch (IOException e3) {
                HttpTransport.handleResponse(this.request, Integer.parseInt(e3.getMessage()), null);
            } catch (Exception e4) {
                HttpTransport.handleResponse(this.request, 8, null);
            } catch (Throwable th2) {
                HttpTransport.handleResponse(this.request, 8, null);
            }
        }
    }
}
