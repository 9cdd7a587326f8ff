// A stand-in for the hosting platform, not part of the server: it opens one CSStream stream, sends a
// frame for each argument in order, prints every frame that comes back and closes the stream.
// Run against the shaded jar: java -cp target/gameserver-1.0.jar stubs/PlatformStub.java HOST PORT FRAME...
// A FRAME is cmdId:roomID:userID[:text], e.g. 1601:7:1 checks user 1 into room 7, 1503:7:1:hi broadcasts hi.
import com.google.protobuf.ByteString;
import com.google.protobuf.Message;
import com.google.protobuf.TextFormat;

import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;
import io.grpc.stub.StreamObserver;

import stream.CSStreamGrpc;
import stream.Gsdirectory;
import stream.Simple;

public class PlatformStub {

    public static void main(String[] args) throws Exception {
        ManagedChannel channel = ManagedChannelBuilder.forAddress(args[0], Integer.parseInt(args[1])).usePlaintext().build();
        StreamObserver<Simple.Package.Frame> stream = CSStreamGrpc.newStub(channel).stream(new StreamObserver<Simple.Package.Frame>() {
            @Override
            public void onNext(Simple.Package.Frame frame) {
                try {
                    System.out.println("received cmdId " + frame.getCmdId() + " " + frame.getType() + ": "
                            + TextFormat.shortDebugString(read(frame.getCmdId(), frame.getMessage())));
                } catch (Exception e) {
                    System.out.println("received cmdId " + frame.getCmdId() + ", unreadable payload: " + e);
                }
            }

            @Override
            public void onError(Throwable t) {
                System.out.println("stream error: " + t.getMessage());
            }

            @Override
            public void onCompleted() {
            }
        });
        for (int i = 2; i < args.length; i++) {
            String[] f = args[i].split(":", 4);
            int cmdId = Integer.parseInt(f[0]);
            long roomID = f.length > 1 ? Long.parseLong(f[1]) : 0;
            int userID = f.length > 2 ? Integer.parseInt(f[2]) : 0;
            ByteString text = ByteString.copyFromUtf8(f.length > 3 ? f[3] : "");
            System.out.println("sending cmdId " + cmdId);
            stream.onNext(Simple.Package.Frame.newBuilder().setCmdId(cmdId)
                    .setMessage(payload(cmdId, roomID, userID, text)).build());
        }
        // wait a fixed time for late frames, then close
        Thread.sleep(1500);
        stream.onCompleted();
        channel.shutdownNow();
    }

    static ByteString payload(int cmdId, long roomID, int userID, ByteString text) {
        switch (cmdId) {
            case 1501: return Gshotel.Connect.newBuilder().build().toByteString();
            case 1503: return Gshotel.HotelBroadcast.newBuilder().setRoomID(roomID).setUserID(userID).setCpProto(text).build().toByteString();
            case 1506: return Gshotel.CloseConnect.newBuilder().setRoomID(roomID).build().toByteString();
            case 1601: return Gshotel.PlayerCheckin.newBuilder().setRoomID(roomID).setUserID(userID).build().toByteString();
            default: return Gsmvs.Request.newBuilder().setRoomID(roomID).setUserID(userID).build().toByteString();
        }
    }

    static Message read(int cmdId, ByteString m) throws Exception {
        switch (cmdId) {
            case 1502: return Gshotel.ConnectAck.parseFrom(m);
            case 1504: return Gshotel.HotelBroadcast.parseFrom(m);
            case 1505: return Gshotel.PushToHotelMsg.parseFrom(m);
            case 1507: return Gshotel.CloseConnectAck.parseFrom(m);
            case 1602: return Gshotel.PlayerCheckinAck.parseFrom(m);
            case 1607: return Gshotel.GSSetFrameSyncRateAck.parseFrom(m);
            case 1611:
            case 1613: return Gshotel.GSFrameBroadcastAck.parseFrom(m);
            case 3002: return Gsdirectory.GSLoginAck.parseFrom(m);
            default: return Gsmvs.Reply.parseFrom(m);
        }
    }
}
