/*
 * Holds a room's ID, the stream its pushes go out on and its users in check-in order; the list
 * accepts the same user twice.
 */
import io.grpc.stub.StreamObserver;

import java.util.ArrayList;
import java.util.List;

import stream.Simple;

/**
 * A checked-in room: its users and the stream that pushes reach it on.
 */
public class Room {
    public long roomID;
    public StreamObserver<Simple.Package.Frame> channel;
    public List<User> inRoomUserList = new ArrayList<User>();

    public Room(long roomID, StreamObserver<Simple.Package.Frame> channel) {
        this.roomID = roomID;
        this.channel = channel;
    }
}
