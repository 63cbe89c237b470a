import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Writes the payload of a request and reads the payload of its reply, both by command id.
 */
public interface PacketHandler {

	public void write(int cmd, DataOutputStream out) throws Exception;

	public void read(int cmd, DataInputStream in) throws Exception;
}
