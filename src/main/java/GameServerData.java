import io.grpc.stub.StreamObserver;

import stream.Simple;

/**
 * Values shared by the server and the logic.
 */
public class GameServerData {
    // the game ID every push carries, set from the start's arguments
    public static int gameID;
    // the stream of the last join room request
    public static StreamObserver<Simple.Package.Frame> ResponseObserver;
}
