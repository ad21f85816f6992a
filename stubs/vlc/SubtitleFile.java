/*
 * Stand-in for libVLC's subtitle demuxer (part of the libVLC native engine stand-in, see
 * ShadowVlcMediaPlayer): a slave added with Media.addSlave is fetched over HTTP and its cues are
 * read, so that it becomes an SPU track whose text shows at the playing time. SubRip, WebVTT and
 * SSA/ASS dialogue lines are understood; a file with no cue is not opened, as in libVLC. The cues of
 * an embedded text track (see MatroskaFormat) are kept here too, as its demuxer reads them.
 */
package stubs.vlc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class SubtitleFile {
    private static final Pattern SRT_TIME = Pattern.compile(
            "\\s*((?:\\d+:)?\\d{1,2}:\\d{2}[.,]\\d{1,3})\\s*-->\\s*((?:\\d+:)?\\d{1,2}:\\d{2}[.,]\\d{1,3}).*");
    private static final Pattern TAG = Pattern.compile("<[^>]*>|\\{\\\\[^}]*\\}");

    final String uri;
    final String codec;
    final List<Cue> cues;

    private SubtitleFile(String uri, String codec, List<Cue> cues) {
        this.uri = uri;
        this.codec = codec;
        this.cues = cues;
    }

    /** An embedded track's cues, which its demuxer adds as it reads them (codec: its fourcc). */
    static SubtitleFile embedded(String codec) {
        return new SubtitleFile(null, codec, new ArrayList<>());
    }

    /** A cue the demuxer read; one it read before (the input went back over it) is kept once. */
    void add(long startMs, long endMs, String text) {
        synchronized (cues) {
            for (Cue cue : cues) {
                if (cue.startMs == startMs && cue.text.equals(text)) return;
            }
            cues.add(new Cue(startMs, endMs, text));
        }
    }

    /** The text showing at timeMs, or null when no cue covers it; overlapping cues are joined. */
    String textAt(long timeMs) {
        StringBuilder out = null;
        synchronized (cues) {
            for (Cue cue : cues) {
                if (cue.startMs <= timeMs && timeMs < cue.endMs) {
                    if (out == null) out = new StringBuilder(); else out.append('\n');
                    out.append(cue.text);
                }
            }
        }
        return out == null ? null : out.toString();
    }

    /** The text without its markup (HTML-like tags, ASS override blocks). */
    static String plain(String text) {
        return TAG.matcher(text).replaceAll("");
    }

    /** Fetches and reads a slave; null when it can't be had or holds no cue (libVLC drops it). */
    static SubtitleFile load(String uri, String userAgent) {
        String text;
        try {
            HttpURLConnection connection = HttpInput.connect(uri, userAgent, 0);
            try {
                if (connection.getResponseCode() != 200) return null;
                try (InputStream in = connection.getInputStream()) {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    in.transferTo(bytes);
                    text = bytes.toString(StandardCharsets.UTF_8);
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return null;
        }
        if (text.startsWith("\uFEFF")) text = text.substring(1);
        String codec;
        List<Cue> cues;
        if (text.contains("[Events]") || text.contains("\nDialogue:")) {
            codec = "ssa ";
            cues = parseSsa(text);
        } else {
            codec = text.startsWith("WEBVTT") ? "webv" : "subt";
            cues = parseSrt(text);
        }
        return cues.isEmpty() ? null : new SubtitleFile(uri, codec, cues);
    }

    private static List<Cue> parseSrt(String text) {
        List<Cue> cues = new ArrayList<>();
        String[] lines = text.replace("\r\n", "\n").replace('\r', '\n').split("\n", -1);
        for (int i = 0; i < lines.length; i++) {
            Matcher m = SRT_TIME.matcher(lines[i]);
            if (!m.matches()) continue;
            StringBuilder body = new StringBuilder();
            int j = i + 1;
            for (; j < lines.length && !lines[j].trim().isEmpty(); j++) {
                if (body.length() > 0) body.append('\n');
                body.append(TAG.matcher(lines[j]).replaceAll(""));
            }
            cues.add(new Cue(time(m.group(1)), time(m.group(2)), body.toString()));
            i = j;
        }
        return cues;
    }

    private static List<Cue> parseSsa(String text) {
        List<Cue> cues = new ArrayList<>();
        for (String line : text.replace("\r\n", "\n").split("\n")) {
            if (!line.startsWith("Dialogue:")) continue;
            // Dialogue: Layer,Start,End,Style,Name,MarginL,MarginR,MarginV,Effect,Text
            String[] fields = line.substring("Dialogue:".length()).split(",", 10);
            if (fields.length < 10) continue;
            String body = TAG.matcher(fields[9]).replaceAll("").replace("\\N", "\n").replace("\\n", "\n");
            cues.add(new Cue(time(fields[1].trim()), time(fields[2].trim()), body));
        }
        return cues;
    }

    /** "h:mm:ss.cc", "hh:mm:ss,mmm" or "mm:ss.mmm" to ms. */
    private static long time(String value) {
        String[] parts = value.replace(',', '.').split(":");
        long ms = 0;
        for (int i = 0; i < parts.length - 1; i++) ms = ms * 60 + Long.parseLong(parts[i].trim());
        String[] seconds = parts[parts.length - 1].split("\\.");
        ms = (ms * 60 + Long.parseLong(seconds[0].trim())) * 1000;
        if (seconds.length > 1) {
            String fraction = (seconds[1].trim() + "00").substring(0, 3);
            ms += Long.parseLong(fraction);
        }
        return ms;
    }

    static final class Cue {
        final long startMs;
        final long endMs;
        final String text;

        Cue(long startMs, long endMs, String text) {
            this.startMs = startMs;
            this.endMs = endMs;
            this.text = text;
        }
    }
}
