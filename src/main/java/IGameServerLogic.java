/*
 * Callback contract between server model and game logic: serve calls onStart before listening,
 * onStop after listening ends, onGameClientEvent per frame.
 */
import com.google.protobuf.InvalidProtocolBufferException;

import io.grpc.stub.StreamObserver;

import stream.Simple;

/**
 * The game logic that GameServiceServerModel hands every frame to.
 */
public interface IGameServerLogic {

    void onStart();

    void onStop();

    boolean onGameClientEvent(Simple.Package.Frame receivedFrame, StreamObserver<Simple.Package.Frame> clientChannel) throws InvalidProtocolBufferException;
}
