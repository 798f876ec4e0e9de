/*
 * Callbacks for a ProtocolPacket being selected, changed or removed.
 */
package unnamed;

public interface ItemListener {

	void onItemSelected(ProtocolPacket source);
	
	void onItemChanged(ProtocolPacket source);
	
	void onItemRemoved(ProtocolPacket source);
}
