package com.evbelor.cp2100lib.simulated;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothSocket;

/**
 * Robolectric shadow for BluetoothSocket, the radio link to the simulated CP2100: connecting to the
 * address of an installed SimulatedCp2100 joins the socket's streams to that printer; any other
 * address finds no device. Use with @Config(shadows = SimulatedPrinterSocket.class).
 */
@Implements(BluetoothSocket.class)
public class SimulatedPrinterSocket extends ShadowBluetoothSocket {
    @RealObject private BluetoothSocket socket;

    @Implementation
    @Override
    protected void connect() throws IOException {
        SimulatedCp2100 printer = SimulatedCp2100.at(socket.getRemoteDevice().getAddress());
        if (printer == null) throw new IOException("no device at " + socket.getRemoteDevice().getAddress());
        super.connect();
        printer.serve(getOutputStreamSink(), getInputStreamFeeder());
    }
}
