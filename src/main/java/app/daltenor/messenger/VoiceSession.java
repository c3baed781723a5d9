/*
 * Runs an encrypted voice call on one channel. It registers presence through the Http callback and
 * starts a relay transport through a Crypto handle. Once the transport reports open, it captures
 * microphone PCM, encodes it to Opus, encrypts it and sends it, while it decrypts, decodes and
 * plays received packets. Connect, polling, heartbeat, reconnect and close all run on the
 * single-thread control executor, and capture and playback run on the two-thread audio pool. Each
 * connect attempt gets a generation from Crypto.begin, and work tagged with a stale generation is
 * ignored. close ends the session: it refuses new submissions, tears down on the control thread
 * and then releases awaitClosed.
 */
package app.daltenor.messenger;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaRecorder;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/** Encrypted voice session state machine over Android Opus media. */
final class VoiceSession implements AutoCloseable {
    /**
     * RATE is the sample rate in Hz and FRAME is the number of samples in 20 ms at that rate
     * (48000 × 0.02 = 960), so one mono 16-bit frame is 1920 bytes.
     */
    private static final int RATE = 48_000, FRAME = 960;
    /**
     * Crypto used by create(); each method forwards to the matching NativeCore call with the same
     * arguments.
     */
    private static final Crypto NATIVE_CRYPTO = new Crypto() {
        @Override public long create(byte[] seed, String channel) {
            return NativeCore.voiceCreate(seed, channel);
        }
        @Override public void destroy(long handle) { NativeCore.voiceDestroy(handle); }
        @Override public byte[] publicKey(long handle) {
            return NativeCore.voicePublicKey(handle);
        }
        @Override public long begin(long handle) {
            return NativeCore.voiceBeginConnect(handle);
        }
        @Override public boolean transportStart(long handle, String base, String path, byte[] seed) {
            return NativeCore.voiceTransportStart(handle, base, path, seed);
        }
        @Override public void transportStop(long handle) {
            NativeCore.voiceTransportStop(handle);
        }
        @Override public byte[] transportPoll(long handle) {
            return NativeCore.voiceTransportPoll(handle);
        }
        @Override public boolean transportSend(long handle, byte[] frame) {
            return NativeCore.voiceTransportSend(handle, frame);
        }
        @Override public boolean opened(long handle, long generation) {
            return NativeCore.voiceOpened(handle, generation);
        }
        @Override public long lost(long handle, long generation) {
            return NativeCore.voiceTransportLost(handle, generation);
        }
        @Override public byte[] announcement(long handle) {
            return NativeCore.voiceAnnouncement(handle);
        }
        @Override public byte[] receive(long handle, byte[] frame) {
            return NativeCore.voiceReceive(handle, frame);
        }
        @Override public byte[] encrypt(long handle, byte[] opus) {
            return NativeCore.voiceEncrypt(handle, opus);
        }
        @Override public boolean connected(long handle) {
            return NativeCore.voiceIsConnected(handle);
        }
    };

    /**
     * Performs a request with a method, a path and an optional JSON payload; connect, publishState
     * and heartbeat treat any exception as a lost transport, while close ignores it.
     */
    interface Http { String call(String method, String path, String payload) throws Exception; }
    interface Status { void set(String text); }
    /**
     * Operations on one voice handle: begin yields a new attempt generation or 0 to refuse; opened
     * and lost take that generation, and lost returns a reconnect delay in seconds, or a negative
     * value when the loss is to be ignored; transportPoll yields null or an empty array when no
     * event is queued.
     */
    private interface Crypto {
        long create(byte[] seed, String channel);
        void destroy(long handle);
        byte[] publicKey(long handle);
        long begin(long handle);
        boolean transportStart(long handle, String base, String path, byte[] seed);
        void transportStop(long handle);
        byte[] transportPoll(long handle);
        boolean transportSend(long handle, byte[] frame);
        boolean opened(long handle, long generation);
        long lost(long handle, long generation);
        byte[] announcement(long handle);
        byte[] receive(long handle, byte[] frame);
        byte[] encrypt(long handle, byte[] opus);
        boolean connected(long handle);
    }

    private final String baseUrl, channel, path; private final byte[] seed; private final Http http;
    private final Status status; private final Crypto crypto; private final long nativeVoice;
    private final ScheduledExecutorService control = Executors.newSingleThreadScheduledExecutor();
    private final ExecutorService audio = Executors.newFixedThreadPool(2);
    private final Object submissionLock = new Object();
    private final CountDownLatch closed = new CountDownLatch(1);
    private volatile boolean accepting = true;
    /**
     * These task fields are only read and written on the control thread, which is why they are not
     * volatile.
     */
    private ScheduledFuture<?> transportTask, heartbeatTask, reconnectTask;
    private volatile AudioRecord recorder; private volatile AudioTrack player;
    /**
     * generation holds the attempt last accepted from begin; audio threads read it to tag
     * failures, so it is volatile.
     */
    private volatile MediaCodec encoder, decoder; private volatile long generation;
    /**
     * running is true from a successful open until teardown, and the capture and playback loops
     * exit once it clears.
     */
    private volatile boolean running, muted, deafened; private volatile int sensitivityDb = -50;
    /**
     * Hands decoded PCM from decode to playLoop; it holds at most twelve buffers, and the oldest
     * is dropped when full.
     */
    private final BlockingQueue<byte[]> decoded = new ArrayBlockingQueue<>(12);

    private VoiceSession(String baseUrl, String channel, byte[] seed, Http http, Status status,
                         Crypto crypto) {
        this.baseUrl = baseUrl; this.channel = channel;
        this.path = "/api/v1/channels/" + channel + "/voice/relay";
        // The seed is copied so that zeroing it in close does not touch the caller's array.
        this.seed = seed.clone(); this.http = http; this.status = status; this.crypto = crypto;
        // The handle exists from construction on and is released only by close, so every session
        // must be closed.
        nativeVoice = crypto.create(seed, channel);
    }
    static VoiceSession create(String baseUrl, String channel, byte[] seed, Http http, Status status) {
        return new VoiceSession(baseUrl, channel, seed, http, status, NATIVE_CRYPTO);
    }
    /**
     * Builds the session over an in-process Crypto that keeps only a generation counter and a
     * connected flag. It encrypts nothing (encrypt yields an empty array, receive yields null),
     * and its public key is the seed copy. Every poll returns the lost event {3}. Trace: start
     * calls begin, which returns 1, the poll reports lost, and lost(1) returns 1 and raises the
     * generation to 2. After one second begin returns 3, and the cycle repeats.
     */
    VoiceSession(String baseUrl, String channel, byte[] seed, Http http, Status status) {
        this(baseUrl, channel, seed, http, status, new Crypto() {
            private final byte[] key = seed.clone();
            private long generation;
            private boolean connected;
            private boolean closed;

            @Override public long create(byte[] seed, String channel) { return 1L; }
            @Override public void destroy(long handle) { closed = true; connected = false; }
            @Override public byte[] publicKey(long handle) { return key.clone(); }
            @Override public long begin(long handle) {
                if (closed) return 0;
                generation += 1;
                return generation;
            }
            @Override public boolean transportStart(long handle, String base, String path, byte[] seed) {
                return true;
            }
            @Override public void transportStop(long handle) {}
            @Override public byte[] transportPoll(long handle) { return new byte[] { 3 }; }
            @Override public boolean transportSend(long handle, byte[] frame) { return true; }
            @Override public boolean opened(long handle, long generation) {
                if (closed || generation != this.generation) return false;
                connected = true;
                return true;
            }
            @Override public long lost(long handle, long generation) {
                if (closed || generation != this.generation) return -1;
                connected = false;
                this.generation += 1;
                return 1;
            }
            @Override public byte[] announcement(long handle) { return new byte[0]; }
            @Override public byte[] receive(long handle, byte[] frame) { return null; }
            @Override public byte[] encrypt(long handle, byte[] opus) { return new byte[0]; }
            @Override public boolean connected(long handle) { return connected; }
        });
    }
    boolean isMuted() { return muted; } boolean isDeafened() { return deafened; }
    /**
     * Reports the handle's connected flag, not the running field, so it can differ from whether
     * audio is flowing.
     */
    boolean isRunning() { return crypto.connected(nativeVoice); }
    /**
     * Returns true once close's teardown task has finished, or false when the timeout passes
     * first.
     */
    boolean awaitClosed(long timeout, TimeUnit unit) throws InterruptedException {
        return closed.await(timeout, unit);
    }
    byte[] sessionPublicKey() { return crypto.publicKey(nativeVoice); }
    /**
     * Deafening sets the current player's volume to 0 at once, and playLoop also skips writes;
     * either change is sent by PATCH only while running.
     */
    void setMuted(boolean value) { muted = value; publishState(); } void setDeafened(boolean value) { deafened = value; AudioTrack out = player; if (out != null) out.setVolume(value ? 0 : 1); publishState(); }
    /**
     * Clamps to the range -80 to -10 dBFS, so -100 becomes -80 and 0 becomes -10.
     */
    void setSensitivityDb(int value) { sensitivityDb = Math.max(-80, Math.min(-10, value)); }
    int sensitivityDb() { return sensitivityDb; }
    /**
     * Holding submissionLock makes the accepting check and the submit atomic with close, so no
     * dispatched task is queued behind close's teardown task; returns false once closed.
     */
    private boolean dispatch(Runnable task) {
        synchronized (submissionLock) {
            if (!accepting) return false;
            control.execute(task);
            return true;
        }
    }
    /**
     * running is checked again inside the task because teardown may run between queuing and
     * execution; a failed PATCH counts as a loss of the current generation.
     */
    private void publishState() {
        if (!running) return;
        dispatch(() -> {
            if (!running) return;
            try { http.call("PATCH", "/api/v1/channels/" + channel + "/voice", "{\"muted\":" + muted + ",\"deafened\":" + deafened + "}"); }
            catch (Exception exception) { transportLost(generation); }
        });
    }
    /**
     * Only queues the first attempt; progress is reported through Status.
     */
    void start() { dispatch(() -> { status.set("Connecting to voice…"); connect(); }); }
    /**
     * Runs on the control thread. A 0 from begin means the handle refuses a new attempt. Otherwise
     * the attempt becomes the current generation, presence is POSTed and the transport started,
     * and any failure is passed to transportLost with this attempt.
     */
    private void connect() {
        if (!accepting) return;
        long attempt = crypto.begin(nativeVoice);
        if (attempt == 0) return;
        generation = attempt;
        try {
            http.call("POST", "/api/v1/channels/" + channel + "/voice", null);
            if (!crypto.transportStart(nativeVoice, baseUrl, path, seed))
                throw new IllegalStateException("voice transport unavailable");
            // Cancels the previous poller so that only one polls, tagged with the newest attempt,
            // every 20 ms.
            if (transportTask != null) transportTask.cancel(false);
            transportTask = control.scheduleWithFixedDelay(() -> pollTransport(attempt), 0, 20, TimeUnit.MILLISECONDS);
        } catch (Exception exception) { transportLost(attempt); }
    }
    /**
     * Drains every queued event. The first byte of the event is 1 for opened, 2 for a relay
     * payload in the remaining bytes, and 3 for lost, which ends the pass. Payloads are dropped
     * unless audio runs and attempt is still current.
     */
    private void pollTransport(long attempt) {
        for (;;) {
            byte[] event = crypto.transportPoll(nativeVoice);
            if (event == null || event.length == 0) return;
            // Opened events are not filtered by generation here, because crypto.opened rejects a
            // stale attempt.
            if (event[0] == 1) opened(attempt);
            else if (event[0] == 2 && accepting && running && this.generation == attempt) handle(Arrays.copyOfRange(event, 1, event.length));
            else if (event[0] == 3) { transportLost(attempt); return; }
        }
    }
    /**
     * Media is set up before running is set, so the loops find a recorder and an encoder, and
     * running is true before the loops start, or they would exit at once. The heartbeat is
     * scheduled only when none is active, so reconnects do not stack heartbeats; teardownTransport
     * leaves it running, and only close cancels it.
     */
    private void opened(long attempt) {
        if (!accepting || !crypto.opened(nativeVoice, attempt)) return;
        try {
            setupAudio(); running = true; status.set("Connected · end-to-end encrypted");
            sendAnnouncement(); audio.execute(this::captureLoop); audio.execute(this::playLoop);
            if (heartbeatTask == null || heartbeatTask.isDone()) heartbeatTask = control.scheduleAtFixedRate(this::heartbeat, 20, 20, TimeUnit.SECONDS);
        } catch (Exception exception) { transportLost(attempt); }
    }
    /**
     * Every 20 seconds, while running, re-POSTs presence, re-PATCHes mute state and re-sends the
     * announcement; any failure counts as a loss of the current generation.
     */
    private void heartbeat() {
        if (!accepting || !running) return;
        try {
            http.call("POST", "/api/v1/channels/" + channel + "/voice", null);
            http.call("PATCH", "/api/v1/channels/" + channel + "/voice",
                    "{\"muted\":" + muted + ",\"deafened\":" + deafened + "}");
            sendAnnouncement();
        } catch (Exception exception) { transportLost(generation); }
    }
    /**
     * crypto.lost decides whether the loss counts: a negative result means it is stale or already
     * handled, so repeated reports from polling, capture or heartbeat tear down only once. The
     * returned delay, in seconds, schedules the next connect and replaces any pending reconnect.
     */
    private void transportLost(long attempt) {
        if (!accepting) return;
        long delay = crypto.lost(nativeVoice, attempt);
        if (delay < 0) return;
        teardownTransport();
        if (reconnectTask != null) reconnectTask.cancel(false);
        status.set("Connection interrupted · reconnecting…");
        reconnectTask = control.schedule(this::connect, delay, TimeUnit.SECONDS);
    }
    /**
     * Sends the handle's current announcement frame; a false result or an exception counts as a
     * loss of the current generation.
     */
    private void sendAnnouncement() {
        try {
            byte[] frame = crypto.announcement(nativeVoice);
            if (!crypto.transportSend(nativeVoice, frame)) transportLost(generation);
        } catch (Exception exception) { transportLost(generation); }
    }
    /**
     * Runs on the control thread from pollTransport. In the decrypted event, a first byte of 1
     * asks for a new announcement, and 2 carries an Opus packet in the remaining bytes; exceptions
     * are swallowed so a bad payload does not stop the polling pass.
     */
    private void handle(byte[] payload) {
        try {
            byte[] event = crypto.receive(nativeVoice, payload);
            if (event == null || event.length == 0) return;
            if (event[0] == 1) sendAnnouncement();
            else if (event[0] == 2) decode(Arrays.copyOfRange(event, 1, event.length));
        } catch (Exception exception) {}
    }
    /**
     * Runs on the capture thread, and muting drops packets after encoding, so the encoder keeps
     * running.
     */
    private void sendOpus(byte[] opus) {
        if (muted || opus.length == 0) return;
        try {
            byte[] records = crypto.encrypt(nativeVoice, opus);
            ByteBuffer input = ByteBuffer.wrap(records);
            // Encrypted output is a sequence of 16-bit length-prefixed frames.
            while (input.remaining() >= 2) {
                // Masking gives a length of 0 to 65535. For example, records {0,3,a,b,c,0,1,d}
                // yield the frames [a,b,c] and [d], while a length larger than the bytes left
                // stops parsing.
                int length = input.getShort() & 0xffff;
                if (length > input.remaining()) break;
                byte[] frame = new byte[length]; input.get(frame);
                crypto.transportSend(nativeVoice, frame);
            }
        } catch (Exception exception) {}
    }
    /**
     * Synchronized with decode and teardownMedia, so the decoder is not swapped mid-decode; any
     * previous media is released first. The encoder is 24 kbit/s mono Opus taking at most one
     * 1920-byte frame per input.
     */
    private synchronized void setupAudio() throws Exception {
        teardownMedia();
        // FRAME * 4 is 3840 bytes, two 16-bit mono frames; the larger of that and the platform
        // minimum is used, and playback likewise gets at least 7680 bytes, four frames.
        int captureBytes = Math.max(AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), FRAME * 4);
        recorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, captureBytes);
        int playBytes = Math.max(AudioTrack.getMinBufferSize(RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT), FRAME * 8);
        player = new AudioTrack(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build(),
                new AudioFormat.Builder().setSampleRate(RATE).setEncoding(AudioFormat.ENCODING_PCM_16BIT).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build(),
                playBytes, AudioTrack.MODE_STREAM, AudioManager.AUDIO_SESSION_ID_GENERATE);
        MediaFormat opusEncode = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_OPUS, RATE, 1);
        opusEncode.setInteger(MediaFormat.KEY_BIT_RATE, 24_000);
        opusEncode.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, FRAME * 2);
        encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_OPUS);
        encoder.configure(opusEncode, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE); encoder.start();
        decoder = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_AUDIO_OPUS);
        decoder.configure(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_OPUS, RATE, 1), null, null, 0); decoder.start();
        recorder.startRecording(); player.play();
    }
    /**
     * Each pass reads up to one frame, measures its level, queues it to the encoder and drains
     * every ready packet. Recorder and encoder are re-read each pass because teardown nulls them;
     * a null field or a read exception ends the loop.
     */
    private void captureLoop() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
        byte[] pcm = new byte[FRAME * 2]; long presentation = 0;
        while (running) {
            AudioRecord microphone = recorder; MediaCodec opus = encoder; if (microphone == null || opus == null) return;
            int read; try { read = microphone.read(pcm, 0, pcm.length); } catch (RuntimeException e) { return; }
            if (read <= 0) continue;
            // Level of the captured frame in dBFS, compared against the sensitivity gate.
            long sum = 0; int samples = read / 2;
            for (int i = 0; i + 1 < read; i += 2) { short s = (short) (pcm[i] & 0xff | pcm[i + 1] << 8); sum += (long) s * s; }
            // For example, an RMS of 3277 gives 3277/32768 ≈ 0.1, and 20·log10(0.1) = -20 dBFS,
            // which passes the default -50 gate; pure silence gives 20·log10(1e-9) = -180; samples
            // is 0 only for a one-byte read.
            double dbfs = samples == 0 ? -80 : 20 * Math.log10(Math.sqrt((double) sum / samples) / 32768.0 + 1e-9);
            try {
                int input = opus.dequeueInputBuffer(10_000);
                // The presentation time advances 20000 µs per queued buffer, whatever the length
                // of the read.
                if (input >= 0) { ByteBuffer b = opus.getInputBuffer(input); ((Buffer) b).clear(); b.put(pcm, 0, read); opus.queueInputBuffer(input, 0, read, presentation, 0); presentation += 20_000; }
                MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                for (;;) {
                    int output = opus.dequeueOutputBuffer(info, 0); if (output < 0) break;
                    ByteBuffer b = opus.getOutputBuffer(output); byte[] frame = new byte[info.size]; ((Buffer) b).position(info.offset); b.get(frame);
                    // The codec-configuration block is no audio packet and is not sent.
                    opus.releaseOutputBuffer(output, false); if (dbfs >= sensitivityDb && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) sendOpus(frame);
                }
            } catch (Exception exception) {
                // A codec failure is reported on the control thread, tagged with the generation
                // current at failure time; after close, dispatch refuses it.
                long attempt = generation; dispatch(() -> transportLost(attempt)); return;
            }
        }
    }
    /**
     * Does not wait for an input buffer: if none is free, the packet is dropped. Input timestamps
     * are wall-clock microseconds.
     */
    private synchronized void decode(byte[] opus) throws Exception {
        MediaCodec codec = decoder; if (codec == null) return;
        int input = codec.dequeueInputBuffer(0); if (input < 0) return;
        ByteBuffer b = codec.getInputBuffer(input); ((Buffer) b).clear(); b.put(opus);
        codec.queueInputBuffer(input, 0, opus.length, System.nanoTime() / 1000, 0);
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        for (;;) {
            int output = codec.dequeueOutputBuffer(info, 0); if (output < 0) return;
            ByteBuffer out = codec.getOutputBuffer(output); byte[] pcm = new byte[info.size]; ((Buffer) out).position(info.offset); out.get(pcm);
            codec.releaseOutputBuffer(output, false);
            // Drop the oldest frame when the playback queue is full.
            if (!decoded.offer(pcm)) { decoded.poll(); decoded.offer(pcm); }
        }
    }
    /**
     * The 200 ms poll timeout lets the loop notice that running has cleared; while deafened,
     * frames are taken and discarded, and the interrupt from shutdownNow ends the loop.
     */
    private void playLoop() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
        while (running) {
            try {
                byte[] pcm = decoded.poll(200, TimeUnit.MILLISECONDS);
                AudioTrack out = player; if (pcm != null && !deafened && out != null) out.write(pcm, 0, pcm.length);
            } catch (InterruptedException exception) { Thread.currentThread().interrupt(); return; }
            catch (RuntimeException ignored) {}
        }
    }
    /**
     * Clears running first so the audio loops stop, then stops polling and the transport, releases
     * media and drops queued PCM; heartbeat and reconnect tasks are left in place.
     */
    private void teardownTransport() {
        running = false;
        if (transportTask != null) { transportTask.cancel(false); transportTask = null; }
        crypto.transportStop(nativeVoice); teardownMedia(); decoded.clear();
    }
    /**
     * Each field is nulled before release, so loops that re-read it see null rather than a
     * released object; a failing stop is ignored, so release still runs.
     */
    private synchronized void teardownMedia() {
        AudioRecord oldRecorder = recorder; recorder = null; if (oldRecorder != null) { try { oldRecorder.stop(); } catch (RuntimeException ignored) {} oldRecorder.release(); }
        AudioTrack oldPlayer = player; player = null; if (oldPlayer != null) { try { oldPlayer.stop(); } catch (RuntimeException ignored) {} oldPlayer.release(); }
        MediaCodec oldEncoder = encoder; encoder = null; if (oldEncoder != null) { try { oldEncoder.stop(); } catch (RuntimeException ignored) {} oldEncoder.release(); }
        MediaCodec oldDecoder = decoder; decoder = null; if (oldDecoder != null) { try { oldDecoder.stop(); } catch (RuntimeException ignored) {} oldDecoder.release(); }
    }
    /**
     * Only the first call clears accepting under submissionLock and queues the final task; later
     * calls return at once. The task runs on the control thread after work already queued, and the
     * finally block shuts both executors and releases awaitClosed even if teardown throws.
     */
    @Override public void close() {
        synchronized (submissionLock) {
            if (!accepting) return;
            accepting = false;
            control.execute(() -> {
                try {
                    if (reconnectTask != null) reconnectTask.cancel(false);
                    if (heartbeatTask != null) heartbeatTask.cancel(false);
                    teardownTransport();
                    try { http.call("DELETE", "/api/v1/channels/" + channel + "/voice", null); } catch (Exception ignored) {}
                    // The seed is zeroed only after the handle is destroyed, and the status is set
                    // last.
                    crypto.destroy(nativeVoice); Arrays.fill(seed, (byte) 0); status.set("Voice call ended");
                } finally {
                    // shutdownNow interrupts the audio loops, while shutdown lets this running
                    // control task finish.
                    audio.shutdownNow(); control.shutdown(); closed.countDown();
                }
            });
        }
    }
}
