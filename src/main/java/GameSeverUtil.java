/*
 * Builds a Frame that carries only a command ID and message bytes; every other Frame field keeps
 * its protobuf default.
 */
import com.google.protobuf.ByteString;

import stream.Simple;

public class GameSeverUtil {

    /**
     * Builds the frame that pushes a message to the hosting platform.
     */
    public static Simple.Package.Frame PushToHotelBuild(int cmdId, ByteString message) {
        return Simple.Package.Frame.newBuilder().setCmdId(cmdId).setMessage(message).build();
    }
}
