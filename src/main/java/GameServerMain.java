/*
 * Starts the game server and supplies its room logic: main reads the port and the game ID from the
 * arguments, serve runs the server model between the logic's start and stop hooks, and onRoomEvent
 * relays each room broadcast's payload to every user of the room except its sender.
 */
import com.google.protobuf.InvalidProtocolBufferException;

import io.grpc.stub.StreamObserver;

import stream.Simple;

/**
 * The start: serves the game logic, which relays each room broadcast to the room's other users.
 * Arguments: the port and the game ID.
 */
public class GameServerMain extends GameServerRoomEventHandler {

    static {
        // getChannel reads a NioSocketChannel, so Netty's native epoll transport stays off.
        System.setProperty("io.grpc.netty.shaded.io.netty.transport.noNative", "true");
    }

    static GameServiceServerModel server;

    public static void main(String[] args) throws Exception {
        GameServerData.gameID = Integer.parseInt(args[1]);
        serve(Integer.parseInt(args[0]), new GameServerMain());
    }

    static void serve(int port, GameServerMain logic) throws Exception {
        // Kept in the static field before blocking, so another thread can call server.shutDown;
        // onStop runs only once blockForListening returns.
        server = new GameServiceServerModel(port, logic);
        logic.onStart();
        server.blockForListening();
        logic.onStop();
    }

    @Override
    public void onRoomEvent(Room room, Simple.Package.Frame receivedFrame, StreamObserver<Simple.Package.Frame> clientChannel) throws InvalidProtocolBufferException {
        Gshotel.HotelBroadcast boardMsg = Gshotel.HotelBroadcast.parseFrom(receivedFrame.getMessage());
        // E.g. users 1 and 2 in room 5 and a broadcast from user 1 give others [2]; a user checked
        // in twice is listed twice.
        int[] others = room.inRoomUserList.stream().mapToInt(user -> user.userID)
                .filter(userID -> userID != boardMsg.getUserID()).toArray();
        sendMsgToOtherUserInRoom(room.roomID, boardMsg.getCpProto().toByteArray(), others);
    }
}
