/*
 * Passes each call to the next handler with one added forwarding layer; the anonymous subclass
 * overrides nothing, so every method goes straight through to the original call, and the headers
 * pass as received.
 */
import io.grpc.ForwardingServerCall;
import io.grpc.Metadata;
import io.grpc.ServerCall;
import io.grpc.ServerCallHandler;
import io.grpc.ServerInterceptor;

/**
 * Wraps each call, so that GameServerRoomEventHandler.getChannel finds the stream behind the
 * wrapper's delegate.
 */
public class HeaderServerInterceptor implements ServerInterceptor {

    @Override
    public <ReqT, RespT> ServerCall.Listener<ReqT> interceptCall(ServerCall<ReqT, RespT> call, Metadata headers,
                                                                 ServerCallHandler<ReqT, RespT> next) {
        return next.startCall(new ForwardingServerCall.SimpleForwardingServerCall<ReqT, RespT>(call) {
        }, headers);
    }
}
