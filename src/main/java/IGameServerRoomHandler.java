/*
 * GameServerMain implements this; its onRoomEvent parses the frame as a HotelBroadcast and throws
 * when the payload isn't one.
 */
import com.google.protobuf.InvalidProtocolBufferException;

import io.grpc.stub.StreamObserver;

import stream.Simple;

/**
 * Receives the broadcasts of a checked-in room.
 */
public interface IGameServerRoomHandler {

    void onRoomEvent(Room room, Simple.Package.Frame receivedFrame, StreamObserver<Simple.Package.Frame> clientChannel) throws InvalidProtocolBufferException;
}
