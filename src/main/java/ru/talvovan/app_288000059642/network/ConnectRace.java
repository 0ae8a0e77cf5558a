/*
 * Opens TCP connections to several host and port pairs at once and keeps the first one whose
 * server sends the byte 'R' first. connect builds one ConnectThread per map entry, starts them
 * all, then polls the shared threads list under its monitor for up to three minutes. Each thread
 * connects, wraps the socket in a PacketInputStream and an EncodingDataOutputStream, and reads one
 * byte. On 'R' it claims the winner field under the same monitor and wakes the caller. Losing,
 * failing and cancelled threads close their sockets and leave the list, while the winner leaves
 * its socket and streams open in its fields.
 */
package ru.talvovan.app_288000059642.network;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Map;
import java.util.Random;

import ru.talvovan.app_288000059642.utils.AppLogger;

public class ConnectRace {
    // копия ключей карты в новом списке
    public static ArrayList<String> copyKeys(Map<String, Integer> source) {
        ArrayList<String> copy = new ArrayList<>();
        try {
            new Random();
            // The ArrayList constructor takes a snapshot of the key set, so connect walks a fixed
            // list.
            ArrayList<String> arrayList = new ArrayList<>(source.keySet());
            int size = arrayList.size();
            for (int i = 0; i < size; ++i) {
                copy.add(arrayList.get(i));
            }
        } catch (Exception e) {
            // On any failure the key set is appended directly instead.
            copy.addAll(source.keySet());
        }

        return copy;
    }

    /**
     * Counts the races built in this process; each new ConnectRace takes the next number for its
     * log tag, so the first one logs as NSERVERPORT1.
     */
    public static int instanceNumber = 0;
    public String logTag = "NSERVERPORT";


    /**
     * One connection attempt; as an inner class it reads and updates the enclosing race's threads
     * list and winner field. The state values are 0 created, 2 connected, 3 aborted, 4 greeting
     * received and -1 cancelled by closeAll.
     */
    public class ConnectThread extends Thread {
        public String host;
        public int port;
        public int state;
        public Socket socket;
        public Object lock;

        public PacketInputStream input;
        public EncodingDataOutputStream output;

        public ConnectThread(String host, int port, Object lock) {
            super();
            this.host = host;
            this.port = port;
            this.state = 0;
            this.lock = lock;
        }

        /**
         * Closes and clears input, output and socket, ignoring close errors; run calls it for
         * every attempt that does not end in state 4.
         */
        private void closeStreams() {
            AppLogger.logWarning(logTag, String.format("NSocketInfoThread.run() clear %s:%d", host, port));
            if (input != null) {
                try {
                    input.close();
                } catch (Exception e) {

                }
            }
            input = null;

            if (output != null) {
                try {
                    output.close();
                } catch (Exception e) {

                }
            }
            output = null;

            if (socket != null) {
                try {
                    socket.close();
                } catch (Exception e) {

                }
            }
            socket = null;
        }

        private void offerWinner() {
            // connect waits on this same monitor, so checking and setting winner cannot interleave
            // with other threads or with closeAll.
            synchronized (threads) {
                // поробуем быть победителем
                if (state == -1) {
                    return;
                }
                // A faster thread already won, so this one marks itself aborted and run's finally
                // closes its socket.
                if (winner != null) {
                    state = 3;  // aborted
                } else {
                    AppLogger.logWarning(logTag, String.format("NSocketInfoThread.run() active > %s:%d", host, port));
                    winner = this;
                    // Wakes connect from its wait so it sees the winner at once.
                    threads.notify();
                }
                // Removing itself here keeps the winner out of the list that closeAll walks, so
                // its socket stays open.
                threads.remove(this);
            }
        }

        @Override
        public void run() {
            try {
                AppLogger.logWarning(logTag, String.format("NSocketInfoThread.run() start %s:%d", host, port));
                InetAddress address = InetAddress.getByName(host);
                InetSocketAddress socketAddress = new InetSocketAddress(address, port);
                socket = new Socket();
                AppLogger.logWarning(logTag, String.format("NSocketInfoThread.run() before connect %s:%d", host, port));
                // Blocks until the connection succeeds or fails; closeAll closes the socket to cut
                // the wait short.
                socket.connect(socketAddress);
                if (socket.isConnected()) {
                    AppLogger.logWarning(logTag, String.format("NSocketInfoThread.run() connected to %s:%d", host, port));
                    state = 2;
                    InputStream in = socket.getInputStream();
                    OutputStream out = socket.getOutputStream();
                    input = new PacketInputStream(in);
                    output = new EncodingDataOutputStream(out);
                    byte lookForByte = 'R';
                    // The first byte from the server decides the race: only 'R' makes this attempt
                    // eligible, and end of stream reads as -1.
                    byte readedByte = input.readSignedByte(300000);
                    if (readedByte == lookForByte) {
                        AppLogger.logWarning(logTag, String.format("NSocketInfoThread.run() received hello on %s:%d", host, port));
                        // State 4 is set before offerWinner so that, if this thread wins, the
                        // finally block keeps its streams open.
                        state = 4;  // load
                        offerWinner();
                    } else {
                        AppLogger.logWarning(logTag, String.format("!NSocketInfoThread.run() received %d on %s:%d", readedByte, host, port));
                        state = 3;  // aborted
                    }
                } else {
                    AppLogger.logWarning(logTag, String.format("!NSocketInfoThread.run() not connected to %s:%d", host, port));
                    state = 3;  // aborted
                }
            } catch (Exception e) {
                AppLogger.logError(logTag, String.format("NSocketInfoThread.run() except %s:%d - %s", host, port, e.getMessage()));
                state = 3;  // aborted
            } finally {
                // Only a thread still in state 4 keeps its socket; offerWinner turns a loser to 3
                // and closeAll turns a cancelled thread to -1, so both are closed here.
                if (state != 4) {
                    closeStreams();
                }
                // Threads that never reached offerWinner are removed here too; connect reads an
                // empty list as every attempt having failed.
                synchronized (threads) {
                    threads.remove(this);
                }
            }
        }
    }

    /**
     * Set at most once, by the first thread through offerWinner, and read by connect under the
     * threads monitor.
     */
    public ConnectThread winner = null;
    /**
     * Attempts still running; the list is also the monitor shared by connect, offerWinner and run.
     */
    public ArrayList<ConnectThread> threads = new ArrayList<>();

    public ConnectRace() {
        super();
        instanceNumber += 1;
        logTag = String.format("NSERVERPORT%d", instanceNumber);
    }


    /**
     * Returns true once some server greets with 'R'. It returns false for a null or empty map, a
     * lost network, all attempts failing, or three minutes without a winner. Example: with two
     * entries where the first refuses and the second greets, it returns true and winner holds the
     * second thread.
     */
    public boolean connect(Map<String, Integer> serverPorts) {
        if (serverPorts == null || serverPorts.size() == 0) {
            return false;
        }

        ArrayList<String> arrayList = copyKeys(serverPorts);
        Object lock = new Object();

        for (String key: arrayList) {
            // Network availability is checked before each thread is created; if it is gone, false
            // returns before any thread has started.
            if (!NClient.isNetworkAvailable()) {
                return false;
            }
            if (key == null) {
                continue;
            }
            Integer i = serverPorts.get(key);
            if (i == null) {
                continue;
            }
            try {
                ConnectThread thread = new ConnectThread(key, i, lock);
                threads.add(thread);
            } catch (Exception exc) {
                AppLogger.logError(logTag, exc.getMessage());
            }
        }

        // Threads start only after every one of them is in the list.
        for (int ii = 0; ii < threads.size(); ++ii) {
            ConnectThread thread = threads.get(ii);
            if (thread != null) {
                thread.start();
            }
        }

        // 3 * 60 * 1000 = 180000 ms in all; each wait lasts at most 10 ms, so winner and the list
        // size are rechecked often even without notify.
        final long timeout = 3 * 60 * 1000;
        final long limit = System.currentTimeMillis() + timeout;
        while (System.currentTimeMillis() < limit) {
            synchronized (threads) {
                try {
                    threads.wait(10);
                } catch (Exception e) {

                }
                if (winner != null) {
                    // Cancels the remaining attempts; the winner already removed itself, so it is
                    // not touched.
                    closeAll();
                    return true;
                }
                // Every thread removes itself when it ends, so an empty list with no winner means
                // all attempts failed.
                if (threads.size() == 0) {
                    return false;
                }
            }
        }
        // On timeout the remaining attempts are cancelled, yet a winner that arrived at the last
        // moment still counts.
        synchronized (threads) {
            closeAll();
        }

        if (winner != null) {
            return true;
        }
        return false;
    }

    /**
     * Marks each listed thread -1 so it cannot win, interrupts it and closes its socket to break a
     * blocking connect or read, then empties the list. connect calls it while holding the threads
     * monitor.
     */
    public void closeAll() {
        for (int i = 0; i < threads.size(); ++i) {
            ConnectThread thread = threads.get(i);
            if (thread == null) {
                continue;
            }
            thread.state = -1;
            try {
                AppLogger.logWarning(logTag
                        , String.format("doUnsafeClearConnectThreadsList() interrupt %s:%d"
                                , thread.host, thread.port));
                thread.interrupt();
            } catch (Exception e) {
            }
            try {
                if (thread.socket != null) {
                    thread.socket.close();
                }
            } catch (Exception e) {
            }
        }
        threads.clear();
    }


}
