package com.ixnotec.dragon.toolkit.audio.sources;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.audio.util.Mp3HeaderParser;
import com.ixnotec.dragon.toolkit.oem.api.FileManager;
import com.ixnotec.dragon.toolkit.oem.api.Logger;
import com.ixnotec.dragon.toolkit.oem.api.NMTAssetFileDescriptor;
import com.ixnotec.dragon.toolkit.oem.api.NMTContext;
import com.ixnotec.dragon.toolkit.oem.api.NMTHandler;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;
import com.ixnotec.dragon.toolkit.oem.impl.HandlerOem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An audio source that streams a file in real-time from some input source (eg. Asset, SDCard).
 * Usage:
 * <pre>
 * {@code
 *
 * public class MyAudioSink implements AudioSink {
 *     @Override
 *     protected void onNewAudio(AudioChunk audio) {
 *         System.out.println(audio);
 *     }
 *     // TODO: Implement the other AudioSink methods (though most can be no-op).
 * }
 *
 * StreamingFileRecorderSource source = new StreamingFileRecorderSource(AudioType.PCM_16, 400, filePath, true);
 * source.setSink(new MyAudioSink());
 * source.startRecording();
 * }
 * </pre>
 */
public class StreamingFileRecorderSource extends RecorderSource<AudioChunk> {

    /**
     * Default pacing: one read every 400 ms.
     */
    private static final int BUFFER_LENGTH_IN_MILLISECS = 400;

    private FileInputStream _fis = null;
    private FileManager _fileManager;
    private NMTHandler _handler;

    private NMTAssetFileDescriptor _assetFileDesc;
    private boolean _done;
    private int _bufIdx;
    private boolean _littleEndian;
    private byte[] _buf;
    private String _fileName;
    private final int _bufferLengthInMs;
    private final int _resourceId;
    private final NMTContext _context;
    private Runnable _timerRunnable;
    private Mp3HeaderParser _mp3Parser;

    /**
     * Constructor to create a new {@link StreamingFileRecorderSource} instance.
     * @param audioType The audio type.
     * @param bufferLengthInMs The size of the buffer to stream (in ms).
     * @param fileName asset filename to read.
     * @param fileManager the file manager.
     * @param littleEndian True if little endian, false if big endian.
     * @param mainThreadHandler The Handler to use.
     */
    public StreamingFileRecorderSource(AudioType audioType,
                                       int bufferLengthInMs,
                                       String fileName,
                                       FileManager fileManager,
                                       boolean littleEndian,
                                       NMTHandler mainThreadHandler) {
        super(audioType, null, mainThreadHandler);

        this._done = false;
        this._bufIdx = 0;
        this._mp3Parser = null;

        if (audioType == AudioType.GSM_FR) {
            // Only GSM_FR requires an even length, and the check runs before any field is set.
            Checker.checkArgForCondition("bufferLengthInMs", "multiple of two", (bufferLengthInMs % 2 == 0));
        }
        _fileName = fileName;
        _littleEndian = littleEndian;
        _resourceId = -1;
        _context = null;
        _bufferLengthInMs = bufferLengthInMs;
        _fileManager = fileManager;
    }

    /**
     * Constructor to create a new {@link StreamingFileRecorderSource} instance. <br />
     * Looks for the given raw resource with the given buffer size.
     * @param audioType The audio type.
     * @param bufferLengthInMs Buffer size.
     * @param resourceId Android Raw resourceId
     * @param context Application context
     **/
    public StreamingFileRecorderSource(AudioType audioType, int bufferLengthInMs, int resourceId, NMTContext context) {
        // No main handler is passed here. The read timer always uses its own HandlerOem created at
        // start.
        super(audioType, null, null);

        this._done = false;
        this._bufIdx = 0;
        this._mp3Parser = null;

        if (audioType == AudioType.GSM_FR) {
            Checker.checkArgForCondition("bufferLengthInMs", "multiple of two", (bufferLengthInMs % 2 == 0));
        }
        _resourceId = resourceId;
        _context = context;
        _fileName = null;
        _littleEndian = true;
        _bufferLengthInMs = bufferLengthInMs;
        _fileManager = null;
    }

    /**
     * This class streams a file.
     * @param audioType as described in {@link AudioType}
     * @param filePath This string can be an absolute or a relative file path.
     * @param littleEndian Convert bytes to shorts in little-endian order, if false big endian.
     */
    public StreamingFileRecorderSource(AudioType audioType, String filePath, boolean littleEndian) {
        this(audioType, BUFFER_LENGTH_IN_MILLISECS, filePath, null, littleEndian, null);
    }

    /**
     * This class streams a file (PCM data in little-endian order).
     * @param audioType as described in {@link AudioType}
     * @param filePath This string can be an absolute or a relative file path.
     */
    public StreamingFileRecorderSource(AudioType audioType, String filePath) {
        this(audioType, BUFFER_LENGTH_IN_MILLISECS, filePath, true);
    }

    /**
     * This class streams a file.
     * @param audioType as described in {@link AudioType}
     * @param bufferLengthInMs is buffer length (UI responsiveness vs. CPU usage)
     * @param fileName This string can be an absolute path, or a relative filename. If the filename is a relative path
     *            and a file manager is given then the file manager will be used to open the file.
     * @param fileManager the file manager.
     * @param littleEndian Convert bytes to shorts in little-endian order, if false big endian.
     */
    public StreamingFileRecorderSource(AudioType audioType, int bufferLengthInMs, String fileName,
                                       FileManager fileManager, boolean littleEndian) {
        this(audioType, bufferLengthInMs, fileName, fileManager, littleEndian, null);

    }

    /**
     * This class streams a file.
     * @param audioType as described in {@link AudioType}
     * @param bufferLengthInMs is buffer length (UI responsiveness vs. CPU usage)
     * @param filePath This string can be an absolute or a relative file path.
     * @param littleEndian Convert bytes to shorts in little-endian order, if false big endian.
     */
    public StreamingFileRecorderSource(AudioType audioType, int bufferLengthInMs, String filePath, boolean littleEndian) {
        this(audioType, bufferLengthInMs, filePath, null, littleEndian);

    }

    @Override
    protected boolean startRecordingInternal(final AudioType audioType) {
        _done = false;
        _mp3Parser = null;

        _handler = new HandlerOem();

        /*
         * If a filename was specified then check if its an absolute path and if so open it for reading.
         */
        try {
            if (_fileName != null) {
                File f = new File(_fileName);
                // This is true when the path is absolute. Only relative paths go through the file
                // manager, and absolute paths are always opened directly.
                boolean fileManExists = f.isAbsolute();

                if ((_fileManager != null) && (!fileManExists))
                    _fis = _fileManager.openFileForReading(_fileName);
                else
                    _fis = new FileInputStream(new File(_fileName));
            }
            else {
                // Resource mode needs both an id and a context. Without them this returns false
                // before handleStarted.
                if (_resourceId == -1 || _context == null) {
                    Logger.error(this, "startRecordingInternal() FileInputStream has not been created!!!");
                    return false;
                }

                _assetFileDesc = _context.openRawResourceFd(_resourceId);
                if (_assetFileDesc == null) {
                    // This throws rather than returning false, and nothing here catches it.
                    throw new IllegalArgumentException("resourceId must refer to an uncompressed resource");
                }

                _fis = _assetFileDesc.createInputStream();
            }
        }
        catch (FileNotFoundException e) {
            // Setting _done makes a later stop a no-op. Exceptions other than
            // FileNotFoundException propagate out of this method.
            Logger.error(this, "startRecordingInternal() FileNotFoundException!!!");
            _done = true;
            return false;
        }

        handleStarted();

        // This stays -1 for encodings and frequencies not listed, so _buf is not allocated here.
        // Speex and Opus size _buf per packet in the timer. For AMR the factor is bytes per 20 ms,
        // so AMR4 at 400 ms gives 400 * 20 / 20 = 400 bytes.
        int bufferSize = -1;

        if (audioType.encoding == AudioType.Encoding.PCM_16) {
            // Sizes are 16-bit mono bytes per interval, e.g. 400 ms at 16000 Hz gives 400 * 16000
            // * 2 / 1000 = 12800 bytes. Multiplying first stays within int at 48000 Hz only up to
            // about 22000 ms.
            if (audioType.frequency == 8000)
                bufferSize = _bufferLengthInMs * 8000 * 2 / 1000;
            else if (audioType.frequency == 11025)
                bufferSize = _bufferLengthInMs * 11025 * 2 / 1000;
            else if (audioType.frequency == 16000)
                bufferSize = _bufferLengthInMs * 16000 * 2 / 1000;
            else if (audioType.frequency == 22050)
                bufferSize = _bufferLengthInMs * 22050 * 2 / 1000;
            else if (audioType.frequency == 44100)
                bufferSize = _bufferLengthInMs * 44100 * 2 / 1000;
            else if (audioType.frequency == 48000)
                bufferSize = _bufferLengthInMs * 48000 * 2 / 1000;
        }
        else if (audioType.encoding == AudioType.Encoding.ULAW)
            bufferSize = _bufferLengthInMs * 8000 / 1000;
        else if (audioType.encoding == AudioType.Encoding.GSM_FR) {
            // 400 ms gives 400 * 65 / 40 = 650 bytes. Integer division drops any remainder.
            bufferSize = _bufferLengthInMs * 65 / 40;
        }
        else if (audioType.encoding == (AudioType.Encoding.AMR0))
            bufferSize = _bufferLengthInMs * 13 / 20;
        else if (audioType.encoding == (AudioType.Encoding.AMR1))
            bufferSize = _bufferLengthInMs * 14 / 20;
        else if (audioType.encoding == (AudioType.Encoding.AMR2))
            bufferSize = _bufferLengthInMs * 16 / 20;
        else if (audioType.encoding == (AudioType.Encoding.AMR3))
            bufferSize = _bufferLengthInMs * 18 / 20;
        else if (audioType.encoding == (AudioType.Encoding.AMR4))
            bufferSize = _bufferLengthInMs * 20 / 20;
        else if (audioType.encoding == (AudioType.Encoding.AMR5))
            bufferSize = _bufferLengthInMs * 21 / 20;
        else if (audioType.encoding == (AudioType.Encoding.AMR6))
            bufferSize = _bufferLengthInMs * 27 / 20;
        else if (audioType.encoding == (AudioType.Encoding.AMR7))
            bufferSize = _bufferLengthInMs * 32 / 20;
        else if (audioType.encoding == (AudioType.Encoding.MP3_128KBPS)) {
            /* For MP3 files, just get the buffer size from the MP3 frame header */
            if (_mp3Parser == null) {
                _mp3Parser = new Mp3HeaderParser(_fis);
                // The ID3v2 tag is skipped so that the first frame header can be read for sizing.
                _mp3Parser.stripID3v2Tag();
            }
            bufferSize = _mp3Parser.getNextBufferSize();
        }

        // A non-positive size leaves _buf as it was.
        if (bufferSize > 0)
            _buf = new byte[bufferSize];

        /* Set a timer established with the pre-calculated buffer bytes and time :-) */
        _timerRunnable = new Runnable() {
            public void run() {
                // stop and cleanup set _done, so a run already dequeued exits without reading.
                if (_done) {
                    return;
                }

                int bytesRead = 0;
                boolean allDone = false;
                int speexBufferLen = 0;
                /* For Speex, read one byte. The value of this byte is the length of the speex raw audio data */
                if (audioType.encoding == AudioType.Encoding.SPEEX || audioType.encoding == AudioType.Encoding.OPUS) {
                    // The packet length prefix is read one byte per loop.
                    byte[] speexBufLenArr = new byte[1];
                    int lengthBytesRead = 0;

                    int headerLength = 0;
                    speexBufferLen = 0;

                    do {
                        /*
                         * Find header length specified in bytes by reading in the first few bytes. The length is
                         * specified as an integer. Use the lower 7 bits in each byte to specify the length. The MSB
                         * bits specify if the next byte contains more length information.
                         */
                        try {
                            lengthBytesRead = _fis.read(speexBufLenArr);
                        }
                        catch (IOException e) {
                            Logger.error(this, "TimerRunnable.run() reading header _fis.read() threw " + e + "!!!");
                            lengthBytesRead = 0;
                        }

                        /* Check if we could read the first byte with the speex buffer length. */
                        if (lengthBytesRead != speexBufLenArr.length) {
                            Logger.debug(this, "allDone 1");

                            allDone = true;
                            _done = true;

                            /* Cleanup resources */
                            cleanup();

                            handleSourceClosed();
                            return;
                        }

                        // The length is big-endian, 7 bits per byte, and a set top bit means
                        // another byte follows. For example, 0x81 0x05 gives (1 << 7) | 5 = 133.
                        headerLength = (speexBufLenArr[0] & 0x7F);
                        /*
                         * The bits read so far are the more significant ones; shift them up and append the
                         * lower 7 bits of this byte.
                         */
                        speexBufferLen = (speexBufferLen << 7) | headerLength;

                    } while ((speexBufLenArr[0] & (~0x7F)) != 0);

                    /* Try and parse the speex buffer length as a number */
                    if (speexBufferLen <= 0) {
                        // A zero length, or one that overflowed to negative, is reported as
                        // dropped frames and closes the source.
                        Logger.error(this, "Read file length error: speexBufferLen =" + speexBufferLen);
                        handleFramesDropped();
                        allDone = true;
                        _done = true;
                        cleanup();
                        handleSourceClosed();
                        return;
                    }

                    // A fresh buffer sized exactly to one packet, so a single read covers the
                    // whole packet.
                    _buf = new byte[speexBufferLen];
                }

                if (audioType.encoding == (AudioType.Encoding.MP3_128KBPS)) {
                    /* For MP3 files, get the buffer size from the MP3 frame header and then fill the buffer */
                    int mp3BufferSize = _mp3Parser.getNextBufferSize();

                    // A non-positive frame size from the parser is treated as end of stream.
                    if (mp3BufferSize > 0) {
                        /* Allocate a new buffer if necessary */
                        if (_buf.length != mp3BufferSize)
                            _buf = new byte[mp3BufferSize];

                        /* Fill the buffer */
                        bytesRead = _mp3Parser.fillBuffer(_buf);
                    }
                    else
                        bytesRead = -1;
                }
                else {
                    /* Read bytes */
                    try {
                        // The read may return fewer bytes than _buf.length, and only bytesRead
                        // bytes are used below. After an IOException, 0 bytes means the timer
                        // simply tries again next interval.
                        bytesRead = _fis.read(_buf);
                    }
                    catch (IOException e) {
                        Logger.error(this, "TimerRunnable.run() _fis.read() threw " + e + "!!!");
                        bytesRead = 0;
                    }
                }

                /* Check for end of stream */
                if (bytesRead == -1) {
                    // Only -1 ends the stream. A read of 0 bytes reschedules.
                    allDone = true;
                }

                if (bytesRead > 0) {
                    AudioChunk audio = null;
                    if (audioType.encoding == AudioType.Encoding.PCM_16) {
                        /* Transform the byte array to a short array */
                        short[] shortBuf = new short[bytesRead / 2];
                        int j = 0;

                        for (int i = 0; i < bytesRead - 1; i += 2) {
                            if (_littleEndian)
                                shortBuf[j] = (short) ((_buf[i] & 0xFF) | (_buf[i + 1] << 8 & 0xFF00));
                            else
                                shortBuf[j] = (short) ((_buf[i] << 8 & 0xFF00) | (_buf[i + 1] & 0xFF));

                            j++;
                        }

                        // The timestamp is the chunk index times the interval, e.g. the third
                        // chunk at 400 ms is stamped 800.
                        audio = new AudioChunk(audioType, shortBuf, _bufferLengthInMs * _bufIdx++);
                    }
                    else {
                        // _buf is reused on the next tick, so each chunk gets its own copy.
                        byte buf2[] = new byte[bytesRead];
                        System.arraycopy(_buf, 0, buf2, 0, bytesRead);

                        /* Fudge the duration value to some arbitrary value */
                        audio = new AudioChunk(audioType, buf2, 100);
                    }
                    handleNewAudio(audio);
                }

                if (!allDone) {
                    // Self-rescheduling paces reads to one buffer per interval, which approximates
                    // real time.
                    _handler.postDelayed(_timerRunnable, _bufferLengthInMs);
                }
                else {
                    Logger.debug(this, "allDone 2");
                    _done = true;
                    /* Cleanup resources */
                    cleanup();

                    handleSourceClosed();
                }
            }
        };

        /*
         * Only set the timer AFTER everything have been set up. Otherwise the _handler may post the timeRunnable before
         * we have finished setting up everything above.
         */
        _handler.postDelayed(_timerRunnable, _bufferLengthInMs);

        return true;
    }

    @Override
    protected void stopRecordingInternal() {
        // This makes stop idempotent: cleanup and the close notification happen only once.
        if (_done) {
            return;
        }

        _done = true;

        /* Cleanup resources */
        cleanup();

        handleSourceClosed();
    }

    /**
     * Cleans up any existing object resources.
     */
    private void cleanup() {
        if (_handler != null) {
            // The pending timer is removed before the stream is closed, so a queued run never
            // reads a closed stream.
            _handler.removeCallbacks(_timerRunnable);
        }

        if (_fis != null) {
            try {
                // Close errors are ignored so that cleanup always reaches stopRecording.
                _fis.close();
            }
            catch (IOException e) {
                // ignore
            }
        }

        if (_assetFileDesc != null) {
            _assetFileDesc.close();
        }

        // Every caller sets _done first, so if this re-enters stopRecordingInternal it returns at
        // once.
        stopRecording();
    }

    @Override
    protected boolean isCodecSupported(AudioType audioType) {
        // Only types with a size rule at start, or sized per packet in the timer, are accepted.
        if (audioType.encoding == AudioType.Encoding.PCM_16) {
            int f = audioType.frequency;
            return f == 8000 || f == 11025 || f == 16000 || f == 22050 || f == 44100 || f == 48000;
        }
        return audioType.encoding == AudioType.Encoding.ULAW
                || audioType.encoding == AudioType.Encoding.GSM_FR
                || audioType.encoding == AudioType.Encoding.AMR0
                || audioType.encoding == AudioType.Encoding.AMR1
                || audioType.encoding == AudioType.Encoding.AMR2
                || audioType.encoding == AudioType.Encoding.AMR3
                || audioType.encoding == AudioType.Encoding.AMR4
                || audioType.encoding == AudioType.Encoding.AMR5
                || audioType.encoding == AudioType.Encoding.AMR6
                || audioType.encoding == AudioType.Encoding.AMR7
                || audioType.encoding == AudioType.Encoding.MP3_128KBPS
                || audioType.encoding == AudioType.Encoding.SPEEX
                || audioType.encoding == AudioType.Encoding.OPUS;
    }

}
