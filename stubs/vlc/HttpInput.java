/*
 * Stand-in for libVLC's http access module and input cache (part of the libVLC native engine
 * stand-in, see ShadowVlcMediaPlayer): reads a media's MRL over HTTP on its own thread, keeps a
 * bounded read-ahead in front of the playback position, and reopens the stream with a Range
 * request when playback jumps outside what was read. The stream's first bytes are kept for the
 * demuxer's probe, and what is received goes by the demuxer's block reader (embedded subtitles).
 * Only loopback addresses are opened: nothing this stand-in reads may leave the machine.
 */
package stubs.vlc;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class HttpInput {
    /** The stream's first bytes are kept for the demuxer probe, up to this many (a Matroska header
     *  with the Cues of a long film runs to hundreds of KB). */
    static final int HEAD_BYTES = 4 * 1024 * 1024;
    private static final Pattern CONTENT_RANGE = Pattern.compile("bytes (\\d+)-\\d+/(\\d+|\\*)");

    private final String mrl;
    private final String userAgent;

    // Everything below is guarded by this.
    private int generation;
    private HttpURLConnection connection;
    private boolean closed;
    /** Bytes from start to end were received by the current read; playhead is where playback is. */
    private long start;
    private long end;
    private long playhead;
    /** Until the demuxer has the header, reading goes on as far as the head may need. */
    private long readAhead = HEAD_BYTES;
    private boolean eof;
    private IOException failure;
    private long totalLength = -1;
    private boolean seekable;
    private byte[] head = new byte[64 * 1024];
    private int headLength;
    private StreamFormat.BlockReader blockReader;
    private long readBytes;
    private int opens;

    HttpInput(String mrl, String userAgent) {
        this.mrl = mrl;
        this.userAgent = userAgent;
    }

    /** (Re)starts reading at offset; what an earlier read received is dropped. */
    synchronized void open(long offset) {
        generation++;
        disconnect();
        start = offset;
        end = offset;
        playhead = offset;
        eof = false;
        failure = null;
        opens++;
        if (blockReader != null) blockReader.restart(offset);
        int gen = generation;
        Thread reader = new Thread(() -> read(gen, offset), "vlc-stand-in-http");
        reader.setDaemon(true);
        reader.start();
    }

    synchronized void close() {
        closed = true;
        generation++;
        disconnect();
        notifyAll();
    }

    synchronized void setReadAhead(long bytes) {
        readAhead = Math.max(bytes, 64 * 1024);
        notifyAll();
    }

    /** True when offset lies in what the current read holds, so playback can move there. */
    synchronized boolean holds(long offset) {
        return offset >= start && offset <= end;
    }

    /**
     * From now on what is received goes by reader too; what was received before it, it reads from
     * the kept head, or takes up where the input is.
     */
    synchronized void setBlockReader(StreamFormat.BlockReader reader) {
        blockReader = reader;
        if (reader == null) return;
        if (start == 0 && end <= headLength) {
            reader.restart(0);
            reader.bytes(head, 0, (int) end);
        } else {
            reader.restart(end);
        }
    }

    /** Moves playback within what was read; bytes before the playhead may be dropped. */
    synchronized void moveTo(long offset) {
        playhead = offset;
        notifyAll();
    }

    /** Bytes received from offset on. */
    synchronized long available(long offset) {
        return offset < start || offset > end ? 0 : end - offset;
    }

    synchronized boolean eof() {
        return eof;
    }

    synchronized IOException failure() {
        return failure;
    }

    synchronized long totalLength() {
        return totalLength;
    }

    synchronized boolean seekable() {
        return seekable;
    }

    synchronized long readBytes() {
        return readBytes;
    }

    synchronized int opens() {
        return opens;
    }

    /** Probes the format from the stream's first bytes; null while they are still coming in. */
    synchronized StreamFormat probe() throws StreamFormat.UnsupportedFormat {
        boolean complete = eof || headLength == HEAD_BYTES;
        return StreamFormat.probe(head, headLength, complete, totalLength);
    }

    private void read(int gen, long offset) {
        HttpURLConnection c = null;
        try {
            c = connect(mrl, userAgent, offset);
            synchronized (this) {
                if (gen != generation) return;
                connection = c;
            }
            int code = c.getResponseCode();
            if (code >= 400) throw new IOException("HTTP " + code + " error");
            long skip = 0;
            long total = -1;
            Matcher range = CONTENT_RANGE.matcher(String.valueOf(c.getHeaderField("Content-Range")));
            if (code == 206 && range.matches()) {
                if (Long.parseLong(range.group(1)) != offset) throw new IOException("HTTP range mismatch");
                if (!range.group(2).equals("*")) total = Long.parseLong(range.group(2));
            } else if (code == 200) {
                // The server ignored the range: the bytes before offset are read and dropped.
                skip = offset;
                total = c.getContentLengthLong();
            } else {
                throw new IOException("HTTP " + code + " error");
            }
            synchronized (this) {
                if (gen != generation) return;
                if (total >= 0) totalLength = total;
                seekable = code == 206 || "bytes".equalsIgnoreCase(c.getHeaderField("Accept-Ranges"));
            }
            byte[] buffer = new byte[32 * 1024];
            try (InputStream in = c.getInputStream()) {
                while (true) {
                    int n = in.read(buffer);
                    synchronized (this) {
                        if (gen != generation) return;
                        if (n < 0) {
                            eof = true;
                            notifyAll();
                            return;
                        }
                        readBytes += n;
                        int from = 0;
                        if (skip > 0) {
                            from = (int) Math.min(skip, n);
                            skip -= from;
                        }
                        if (start == 0 && end < HEAD_BYTES) {
                            int copy = (int) Math.min(n - from, HEAD_BYTES - end);
                            if (end + copy > head.length) {
                                head = java.util.Arrays.copyOf(head, (int) Math.min(HEAD_BYTES, Math.max(2L * head.length, end + copy)));
                            }
                            System.arraycopy(buffer, from, head, (int) end, copy);
                            headLength = (int) Math.max(headLength, end + copy);
                        }
                        if (blockReader != null) blockReader.bytes(buffer, from, n - from);
                        end += n - from;
                        notifyAll();
                        // Like libVLC's cache, reading pauses while enough lies ahead of playback.
                        while (gen == generation && !closed && end - playhead > readAhead) {
                            wait();
                        }
                        if (gen != generation) return;
                    }
                }
            }
        } catch (IOException e) {
            synchronized (this) {
                if (gen == generation && !closed) {
                    failure = e;
                    notifyAll();
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            if (c != null) c.disconnect();
        }
    }

    private void disconnect() {
        if (connection != null) {
            HttpURLConnection c = connection;
            connection = null;
            // disconnect() closes the socket, so a read blocked in the old thread ends.
            new Thread(c::disconnect, "vlc-stand-in-http-close").start();
        }
    }

    /** Opens a GET on a loopback http(s) address; anything else is refused. */
    static HttpURLConnection connect(String uri, String userAgent, long offset) throws IOException {
        URL url = new URL(uri);
        if (!url.getProtocol().equals("http") && !url.getProtocol().equals("https")) {
            throw new IOException("no access module for " + url.getProtocol());
        }
        for (InetAddress address : InetAddress.getAllByName(url.getHost())) {
            if (!address.isLoopbackAddress()) throw new IOException("refused: " + url.getHost() + " is not loopback");
        }
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setConnectTimeout(10_000);
        c.setReadTimeout(30_000);
        c.setRequestProperty("User-Agent", userAgent);
        c.setRequestProperty("Accept", "*/*");
        if (offset > 0) c.setRequestProperty("Range", "bytes=" + offset + "-");
        return c;
    }
}
