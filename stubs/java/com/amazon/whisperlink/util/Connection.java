// Stand-in for the platform core's Connection: reaches a registered service through its own
// createProcessor() over an in-memory Thrift transport, so every call runs through Thrift as a
// remote one would.
package com.amazon.whisperlink.util;

import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.services.DefaultBridgeService;
import com.amazon.whisperlink.services.WPProcessor;

import org.apache.thrift.TConfiguration;
import org.apache.thrift.TException;
import org.apache.thrift.TProcessor;
import org.apache.thrift.TServiceClient;
import org.apache.thrift.TServiceClientFactory;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.transport.TMemoryBuffer;
import org.apache.thrift.transport.TMemoryInputTransport;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

import java.io.ByteArrayOutputStream;

public class Connection<I, C extends TServiceClient> {
    /** connectFail reason: no service of that id on that device. */
    public static final int NOT_REACHABLE = 1;

    public interface ConnectCompleteHandler<I> {
        void connectSuccess(I client) throws TException;

        void connectFail(int reason) throws TException;
    }

    private final Device mDevice;
    private final Description mDescription;
    private final TServiceClientFactory<C> mFactory;
    private C mClient;

    public Connection(Device device, Description description, TServiceClientFactory<C> factory) {
        mDevice = device;
        mDescription = description;
        mFactory = factory;
    }

    @SuppressWarnings("unchecked")
    public synchronized I connect() throws TException {
        if (mClient == null) {
            String sid = mDescription == null ? null : mDescription.getSid();
            WPProcessor service = WhisperLinkUtil.findService(mDevice, sid);
            if (service == null) {
                throw new TException("No service " + sid + " on " + WhisperLinkUtil.getFormattedDeviceUuid(mDevice));
            }
            mClient = mFactory.getClient(new TBinaryProtocol(new Loopback(service.createProcessor(), mDevice)));
        }
        return (I) mClient;
    }

    public C getClient() throws TException {
        connect();
        return mClient;
    }

    public synchronized void close() {
        mClient = null;
    }

    /** Hands each written request to the processor on flush and reads its reply back. */
    private static class Loopback extends TTransport {
        private final TProcessor mProcessor;
        private final Device mTarget;
        private final ByteArrayOutputStream mRequest = new ByteArrayOutputStream();
        private TMemoryInputTransport mReply;

        Loopback(TProcessor processor, Device target) throws TTransportException {
            mProcessor = processor;
            mTarget = target;
            mReply = new TMemoryInputTransport(new byte[0]);
        }

        @Override
        public boolean isOpen() {
            return true;
        }

        @Override
        public void open() {
        }

        @Override
        public void close() {
        }

        @Override
        public int read(byte[] buf, int off, int len) throws TTransportException {
            return mReply.read(buf, off, len);
        }

        @Override
        public void write(byte[] buf, int off, int len) {
            mRequest.write(buf, off, len);
        }

        @Override
        public void flush() throws TTransportException {
            TMemoryBuffer out = new TMemoryBuffer(256);
            Device previous = DefaultBridgeService.setCallTarget(mTarget);
            try {
                mProcessor.process(new TBinaryProtocol(new TMemoryInputTransport(mRequest.toByteArray())),
                        new TBinaryProtocol(out));
            } catch (TException e) {
                throw new TTransportException(e);
            } finally {
                DefaultBridgeService.setCallTarget(previous);
                mRequest.reset();
            }
            mReply = new TMemoryInputTransport(out.getArray(), 0, out.length());
        }

        @Override
        public TConfiguration getConfiguration() {
            return TConfiguration.DEFAULT;
        }

        @Override
        public void updateKnownMessageSize(long size) {
        }

        @Override
        public void checkReadBytesAvailable(long numBytes) {
        }
    }
}
