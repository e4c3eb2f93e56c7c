// Stand-in for the maker's networking library, which can't be had: see README.md.
package com.miverex.interop.networking;

import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import com.miverex.interop.networking.devicehandling.IBtDevice;
import com.miverex.interop.networking.devicehandling.IDevice;
import com.miverex.interop.networking.linklayer.ILinkLayerPacket;
import com.miverex.interop.networking.linklayer.ILinkLayerParser;
import com.miverex.interop.networking.linklayer.LinkLayerPacket;
import com.miverex.interop.networking.util.LogWrapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A Bluetooth device reached over an RFCOMM socket. One background thread a connection opens the
 * socket, then reads it and hands each packet that the parser splits out to the listeners.
 */
public class MsaNetworkedDevice implements IMsaNetworkedDevice<ILinkLayerPacket> {
    private static final String TAG = MsaNetworkedDevice.class.getName();
    /** The serial port profile */
    public static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final IBtDevice _device;
    private final ILinkLayerParser _parser;
    private final List<IMsaNetworkDeviceListener<ILinkLayerPacket>> _listeners = new CopyOnWriteArrayList<>();
    private BluetoothSocket _socket;
    private Thread _thread;
    private boolean _connecting;
    private boolean _connected;

    public MsaNetworkedDevice(IDevice device, ILinkLayerParser parser) {
        _device = (IBtDevice) device;
        _parser = parser;
    }

    @Override
    public synchronized boolean isConnected() {
        return _connected;
    }

    @Override
    public synchronized boolean isConnecting() {
        return _connecting;
    }

    @Override
    public void addListener(IMsaNetworkDeviceListener<ILinkLayerPacket> listener) {
        _listeners.add(listener);
    }

    @Override
    public void removeListener(IMsaNetworkDeviceListener<ILinkLayerPacket> listener) {
        _listeners.remove(listener);
    }

    @Override
    public synchronized void connect(final Context context) {
        if (_connecting || _connected) {
            return;
        }
        _connecting = true;
        _thread = new Thread(new Runnable() {
            @Override
            public void run() {
                runLink(context);
            }
        }, "MsaNetworkedDevice " + _device.getAddress());
        _thread.start();
    }

    /**
     * Closes the link; the thread that reads it tells the listeners. A link still connecting fails.
     */
    @Override
    public void disconnect() {
        BluetoothSocket socket;
        Thread thread;
        synchronized (this) {
            socket = _socket;
            thread = _thread;
            _socket = null;
            _thread = null;
        }
        close(socket);
        // A closed socket ends a blocking read on a device; the interrupt ends it on a pipe.
        if (thread != null && thread != Thread.currentThread()) {
            thread.interrupt();
        }
    }

    @Override
    public void write(ILinkLayerPacket packet) {
        BluetoothSocket socket;
        synchronized (this) {
            socket = _connected ? _socket : null;
        }
        if (socket == null) {
            LogWrapper.d(TAG, "Not connected, packet dropped");
            return;
        }
        try {
            synchronized (socket) {
                OutputStream out = socket.getOutputStream();
                out.write(packet.getFullPacket());
                out.flush();
            }
        } catch (IOException e) {
            LogWrapper.e(TAG, "Write failed", e);
            return;
        }
        for (IMsaNetworkDeviceListener<ILinkLayerPacket> listener : _listeners) {
            listener.devicePacketWrote(this, packet);
        }
    }

    private synchronized boolean isCurrent(BluetoothSocket socket) {
        return _socket == socket;
    }

    private void runLink(Context context) {
        for (IMsaNetworkDeviceListener<ILinkLayerPacket> listener : _listeners) {
            listener.deviceConnectionStarted(this);
        }
        BluetoothSocket socket = null;
        try {
            BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            socket = manager.getAdapter().getRemoteDevice(_device.getAddress())
                    .createRfcommSocketToServiceRecord(SERIAL_PORT);
            synchronized (this) {
                // disconnect() may come before the socket is made
                if (_thread != Thread.currentThread()) {
                    throw new IOException("Disconnected while connecting");
                }
                _socket = socket;
            }
            socket.connect();
            if (!isCurrent(socket)) {
                throw new IOException("Disconnected while connecting");
            }
        } catch (IOException | RuntimeException e) {
            LogWrapper.e(TAG, "Connection failed", e);
            close(socket);
            synchronized (this) {
                _socket = null;
                _thread = null;
                _connecting = false;
            }
            for (IMsaNetworkDeviceListener<ILinkLayerPacket> listener : _listeners) {
                listener.deviceConnectionFailed(this);
            }
            return;
        }
        synchronized (this) {
            _connecting = false;
            _connected = true;
        }
        for (IMsaNetworkDeviceListener<ILinkLayerPacket> listener : _listeners) {
            listener.deviceConnected(this);
        }
        read(socket);
        close(socket);
        synchronized (this) {
            if (_socket == socket) {
                _socket = null;
            }
            _thread = null;
            _connected = false;
        }
        for (IMsaNetworkDeviceListener<ILinkLayerPacket> listener : _listeners) {
            listener.deviceDisconnected(this);
        }
    }

    /**
     * Returns when the link ends: closed here, or lost.
     */
    private void read(BluetoothSocket socket) {
        byte[] buffer = new byte[1024];
        try {
            InputStream in = socket.getInputStream();
            int count;
            while (isCurrent(socket) && (count = in.read(buffer)) > 0) {
                for (LinkLayerPacket packet : _parser.parse(buffer, count)) {
                    for (IMsaNetworkDeviceListener<ILinkLayerPacket> listener : _listeners) {
                        if (packet.isDecoded()) {
                            listener.devicePacketRead(this, packet);
                        } else {
                            listener.devicePacketDecodeFailed(this, packet);
                        }
                    }
                }
            }
        } catch (IOException e) {
            LogWrapper.i(TAG, "Link ended: " + e.getMessage());
        }
    }

    private static void close(BluetoothSocket socket) {
        if (socket == null) {
            return;
        }
        try {
            socket.close();
        } catch (IOException e) {
            LogWrapper.e(TAG, "Close failed", e);
        }
    }
}
