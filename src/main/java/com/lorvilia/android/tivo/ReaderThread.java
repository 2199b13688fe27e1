/*
 * Keeps one TCP connection to a Tivo for the remote: run() connects, then reads bytes until end of
 * stream or interrupt(), turning channel-status lines into spinner positions and other lines into
 * toasts on the UI thread. sendToTivo() writes commands on the same socket from the caller's
 * thread, and interrupt() closes that socket to end the blocked read. The static scanForTivo() is
 * separate: it probes the local /24 subnet on the same port with a pool of ten threads and posts
 * the outcome to a dialog.
 */
package com.lorvilia.android.tivo;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * Connect to a Tivo, send it commands, and receive responses
 */
public class ReaderThread extends Thread {
    private static final String TAG = "ReaderThread";
    /**
     * TCP port used both for the remote connection and for every scan probe.
     */
    private static final int DEFAULTPORT = 31339;

    private TivoRemote tivoRemote;
    private SpinnerHandler spinnerHandler;
    /**
     * Three-character prefixes of the channel entries, in the given order, so an index found here
     * is passed straight to the spinner as its position.
     */
    private List<String> channelList;
    private Socket socket = null;
    private OutputStream out = null;
    private InputStream in = null;
    private volatile String host;
    private volatile boolean isConnected;

    public ReaderThread(TivoRemote tivoRemote, String host, SpinnerHandler spinnerHandler, CharSequence[] channels) {
        super("ReaderThread");
        // With a null or empty host the constructor returns before any field is set.
        if (host == null || host.length() == 0) return;
        this.tivoRemote = tivoRemote;
        this.spinnerHandler = spinnerHandler;
        this.host = host;
        channelList = new ArrayList<String>();
        for (CharSequence channel : channels) {
            // Each entry is cast to String, and substring(0, 3) needs at least three characters.
            String ch = (String) channel;
            channelList.add(ch.substring(0,3));
        }
    }

    private synchronized void setConnected(boolean isConnected) {
        this.isConnected = isConnected;
    }

    public synchronized boolean isConnected() {
        // True only while the flag is set and the socket itself reports a connection; the flag is
        // cleared by interrupt() and when run() ends.
        return isConnected && socket.isConnected();
    }

    @SuppressWarnings("deprecation")
	private void connect() {
        // Checks for an active network first, then opens the socket, storing its streams and
        // setting the flag only on success; each failure becomes a toast.
        ConnectivityManager connMgr = (ConnectivityManager)
                tivoRemote.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

        if (networkInfo != null && networkInfo.isConnected()) {
            try {
                SocketAddress sockaddr = new InetSocketAddress(host, DEFAULTPORT);
                socket = new Socket();
                socket.setSendBufferSize(1024);
                socket.setReceiveBufferSize(1024);
                socket.setKeepAlive(false);
                socket.setSoLinger(false, 0);
                // A read timeout of zero makes in.read() block until data, end of stream or socket
                // close, which is how interrupt() ends the loop in run().
                socket.setSoTimeout(0);
                // Gives up after 3000 ms, which lands in the SocketTimeoutException branch.
                socket.connect(sockaddr, 3000);
                out = socket.getOutputStream();
                in = socket.getInputStream();
                setConnected(true);
            } catch (SocketTimeoutException e) {
                Log.w(TAG, e);
                showError("Time out connecting to Tivo.\nPlease check your network.");
            } catch (SocketException e) {
                Log.w(TAG, e);
                showError("Can't connect to Tivo on " + host + "\nPlease check your network.");
            } catch (UnknownHostException e) {
                Log.w(TAG, e);
                showError("Can't resolve Tivo address '" + host + "'.\nPlease check your settings.");
            } catch (Exception e) {
                Log.w(TAG, e);
                showError(e);
            }
        } else {
            showError("Can't find network");
        }
    }

    public void run() {
        // The read loop runs only if connect() succeeded; whatever ends it, the flag is cleared on
        // exit.
        connect();
        if (isConnected()) {
            try {
                int data = -1;
                StringBuilder line = new StringBuilder(20);
                while (!isInterrupted()) {
                    data = in.read();
                    if (data == -1) {
                        break;
                    }
                    line.append((char) data);
                    // Any character below a space, such as a carriage return or line feed, ends a
                    // line; it has already been appended, which is why the toast text drops the
                    // last character.
                    if (data < ' ') {
                        if (line.toString().startsWith("CH_STATUS")) {
                            // Takes the characters at offsets 11 to 13; if they were "045",
                            // position becomes the index of the first channel starting with "045",
                            // or -1 when none does.
                            String chanNum = line.substring(11, 14);
                            final int position = channelList.indexOf(chanNum);
                            tivoRemote.runOnUiThread(new Runnable() {
                                public void run() {
                                    spinnerHandler.setPosition(position);
                                }
                            });
                        } else {
                            final String message = line.substring(0, line.length() - 1);
                            tivoRemote.runOnUiThread(new Runnable() {
                                public void run() {
                                    Toast.makeText(tivoRemote, message, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                        // Reset so the next line starts empty.
                        line.setLength(0);
                    }
                }
                // End of stream while the flag is still set means the Tivo closed the link; after
                // interrupt() the flag is false and nothing is shown.
                if (isConnected() && data == -1) {
                    showError("Connection to Tivo lost.\nMake sure nothing else is connected!");
                }
            } catch (IOException e) {
                // A read cut short by a deliberate disconnect is not reported either.
                if (isConnected()) {
                    showError(e);
                }
            }
        }
        setConnected(false);
    }

    public void interrupt() {
        // The flag is cleared before the socket closes so the IOException this raises in the
        // blocked read is not reported by run(). With no socket yet, the thread's interrupt flag
        // is not set either.
        setConnected(false);
        if (socket != null) {
            super.interrupt();
            try {
                socket.shutdownInput();
            } catch(IOException e) {}
            try {
                socket.shutdownOutput();
            } catch(IOException e) {}
            try {
                socket.close();
            } catch (IOException e) {}
        }
    }

    /**
     * Returns false when no stream exists yet; on a write failure it shows the error, shuts the
     * connection down and also returns false.
     */
    public boolean sendToTivo(CharSequence command) {
        try {
            if (out != null) {
                for (int i = 0; i < command.length(); i++) {
                    // OutputStream.write(int) keeps only the low eight bits, so each char goes out
                    // as one byte.
                    out.write(command.charAt(i));
                }
                // Every command ends with a carriage return.
                out.write('\r');
                out.flush();
                return true;
            }
        } catch (IOException e) {
            showError(e.toString());
            interrupt();
        }
        return false;
    }

    public void showError(final Object e) {
        // Takes a message or an exception; its toString() is logged and shown as a long toast
        // posted to the UI thread, so any thread may call this.
        Log.w(TAG, e.toString());
        tivoRemote.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(tivoRemote, e.toString(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Scan state shared by the probe tasks and the final UI callback, reset at the start of every
     * scan.
     */
    static transient volatile boolean found;
    static transient volatile String scanHost;
    static transient CharSequence result;

    /** Scan for Tivo
     */
    public static void scanForTivo(final Preferences preferences, final ProgressDialog progress,
                            final AlertDialog alertDialog) {
        try {
            found = false;
            scanHost = "";
            result = "Tivo Not Found!";
            // At most ten probes connect at once; the rest queue in the pool.
            ExecutorService executor = Executors.newFixedThreadPool(10);
            ConnectivityManager connManager = (ConnectivityManager) preferences
                    .getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            int ip = 0;
            if (mWifi.isConnected()) {
                WifiManager wifiManager = (WifiManager) preferences
                        .getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();

                // The int holds the address with its first octet in the lowest byte; it stays zero
                // when Wi-Fi is not connected, and the scan is then skipped.
                ip = wifiInfo.getIpAddress();
            } else result = "Wifi Not Connected!";

            if (ip != 0) {
                preferences.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progress.show(); //Progress dialog first
                    }
                });

                byte[] addr = new byte[4];
                addr[3] = (byte) ((ip >> 24) & 0xFF);
                addr[2] = (byte) ((ip >> 16) & 0xFF);
                addr[1] = (byte) ((ip >> 8) & 0xFF);
                addr[0] = (byte) (ip & 0xFF);

                // last octet of this device's own address, skipped in the scan
                final int thisIP = addr[3] & 0xFF;

                Log.d(TAG,
                        (addr[0] & 0xFF) + "." + (addr[1] & 0xFF) + "." + (addr[2] & 0xFF) + "."
                                + (addr[3] & 0xFF));
                // Starts at 100 and wraps with & 255, covering 100 to 255 and then 0 to 99, so the
                // 256 iterations visit every last octet once and skip only this device's.
                int i = 100;
                for (int j = 0; j < 256; j++) {
                    if (thisIP != i) {
                        addr[3] = (byte) (i);
                        final InetAddress inetAddress = InetAddress.getByAddress(addr);
                        final InetSocketAddress socketAddress = new InetSocketAddress(inetAddress,
                                DEFAULTPORT);
                        Runnable conn = new Runnable() {
                            @Override
                            public void run() {
                                Log.d(TAG, socketAddress.toString());
                                // Every probe advances the progress bar, including those skipped
                                // after a find.
                                progress.incrementProgressBy(1);
                                // Checked before connecting, so tasks still queued after a success
                                // return without opening a socket.
                                if (!found) { // only need one ip address
                                    Socket socket = null;
                                    try {
                                        socket = new Socket();
                                        socket.setKeepAlive(false);
                                        socket.setPerformancePreferences(1, 0, 0);
                                        socket.setReuseAddress(false);
                                        socket.setSoLinger(false, 0);
                                        socket.setTcpNoDelay(true);
                                        // A refused or timed-out connect throws and is ignored;
                                        // only a completed connect within 4000 ms marks the
                                        // address found.
                                        socket.connect(socketAddress,4000);
                                        found = true;
                                        // getHostName() may perform a reverse lookup and falls
                                        // back to the numeric address.
                                        scanHost = socketAddress.getHostName();
                                    } catch (IOException e) {
                                    } finally {
                                        try {
                                            if (socket != null) socket.close();
                                        } catch (IOException e) {}
                                    }
                                }
                            }
                        };
                        try {
                            executor.submit(conn);
                        } catch (RejectedExecutionException e) {
                        }
                    }
                    i = (i + 1) & 255;
                }
                // shutdown lets queued probes run, and the result waits for them to end: 26 rounds
                // of ten probes, 4 s at most each.
                executor.shutdown();
                // Blocks the calling thread for up to two minutes; the UI is touched only through
                // runOnUiThread.
                executor.awaitTermination(2, TimeUnit.MINUTES);
            }
        } catch (Exception e) {
            Log.w(TAG, e);
            // The exception text replaces the default message shown in the dialog.
            result = e.toString();
        }

        // Runs even after an exception above and shows its cause.
        preferences.runOnUiThread(new Runnable() {
            @SuppressWarnings("deprecation")
			public void run() {
                progress.dismiss();
                if (found) {
                    // A found host overrides any earlier message and is saved through the
                    // preferences screen.
                    result = "Tivo Found at " + scanHost;
                    preferences.setHostName(scanHost);
                }
                alertDialog.setMessage(result);
                alertDialog.show();
            }
        });
    }
}
