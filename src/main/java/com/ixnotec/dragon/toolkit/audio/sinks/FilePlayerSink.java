package com.ixnotec.dragon.toolkit.audio.sinks;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.oem.api.FileManager;
import com.ixnotec.dragon.toolkit.oem.api.Logger;
import com.ixnotec.dragon.toolkit.oem.api.NMTHandler;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

/**
 * Plays audio by writing it to a file or to a caller-supplied stream. PCM_16 is written as raw
 * samples in the chosen byte order. SPEEX and OPUS chunks are each preceded by a length prefix.
 */
public class FilePlayerSink extends PlayerSink {
	private static final int AUDIO_REQUEST_SIZE_MS = 1000;

	private OutputStream _outputStream = null;
	private boolean _done = false;
	private boolean _littleEndian;
	private String _fileName;
	private final FileManager _fileManager;
	private AudioType _audioType;

	public FilePlayerSink(AudioType audioType, String fileName, boolean littleEndian) {
		this(audioType, fileName, (FileManager) null, littleEndian, (NMTHandler)null);
	}	
	
	public FilePlayerSink(AudioType audioType, String fileName) {
		this(audioType, fileName, (FileManager) null, true, (NMTHandler)null);
	}

	public FilePlayerSink(AudioType audioType, String fileName, FileManager fileManager, boolean littleEndian, NMTHandler workerThreadHandler, NMTHandler audioHandler) {
        super(audioType, workerThreadHandler, audioHandler);

        _fileName = fileName;
        _littleEndian = littleEndian;
        _fileManager = fileManager;
    }
	
	public FilePlayerSink(AudioType audioType, String fileName, FileManager fileManager, boolean littleEndian, NMTHandler workerThreadHandler) {
		this(audioType, fileName, fileManager, littleEndian, workerThreadHandler, null);
	}

	public FilePlayerSink(AudioType audioType, OutputStream outputStream) {
		this(audioType, outputStream, true);
	}

    public FilePlayerSink(AudioType audioType, OutputStream outputStream, boolean littleEndian) {
		this(audioType, (String)null, littleEndian);
		// A stream supplied here is used as is; startPlayingInternal then opens no file.
		_outputStream = outputStream;
	}

	@Override
	protected boolean startPlayingInternal(AudioType audioType) {
		_audioType = audioType;
		
		if (_outputStream == null) {
			/* Absolute paths are opened directly, bypassing the file manager */
			boolean absolutePath = new File( _fileName ).isAbsolute();

			if (_fileManager == null || absolutePath ) {
				try {
					_outputStream = new FileOutputStream(new File(_fileName));
				} catch (FileNotFoundException e) {
					// Marking done makes a later cleanup() return before it touches the unopened
					// stream.
					_done = true;
					return false;
				}
			} else {
				_outputStream = _fileManager.openFileForWriting(_fileName);
				if (_outputStream == null) {
					_done = true;
					return false;
				}
			}
		}

		handleStarted();

		// Queue up a reasonable quantity of audio to play.
		handleAudioNeeded(AUDIO_REQUEST_SIZE_MS);

		return true;
	}

	@Override
	protected boolean isCodecSupported(AudioType audioType) {
		/* 
		 * Allow the app to configure the FilePlayerSink with any codec because
		 * it can't do a lot with the codecs anyway
		 */
		return true;
	}

	@Override
	protected void stopPlayingInternal() {
		cleanup();
	}


	@Override
	protected void newChunksInternal(List<AudioChunk> chunks) {
		// We can get a few call backs after we're supposed to be done, so just ignore all of them
		if (_done) { return; }

        // Asks for the next second before writing this batch. handleAudioNeeded subtracts what is
        // still outstanding, so about 1000 ms at most is on request at once.
        handleAudioNeeded(AUDIO_REQUEST_SIZE_MS);

		for (AudioChunk chunk : chunks) {
			byte[] buffer;
			if (_audioType.encoding == AudioType.Encoding.PCM_16) {
				// Turn the short array into a byte array.
				short[] shorts = chunk.audioShorts;
				buffer = new byte[shorts.length * 2];
				for (int i = 0; i < shorts.length; i++) {
					short s = shorts[i];
					if(_littleEndian) {
						// Example: 0x1234 becomes 0x34 0x12 when little-endian and 0x12 0x34
						// otherwise.
						buffer[i * 2] = (byte)s;
						buffer[i * 2 + 1] = (byte)(s >> 8);
					}  else {
						buffer[i * 2 + 1] = (byte)s;
						buffer[i * 2] = (byte)(s >> 8);
					}
				}
			} else {
				buffer = chunk.audioBytes;
			}

			try {
				// We need to write the frame size for compressed audio formats
				// since they have no implicit way of dividing up the chunk on read.
				if (_audioType.encoding == AudioType.Encoding.SPEEX || _audioType.encoding == AudioType.Encoding.OPUS) {
					// The prefix holds 7 bits per byte, most significant group first, with the
					// high bit set on every byte but the last. Example: 300 bytes gives 0x82 0x2C.
					if (buffer.length < 1 << 7) {
						_outputStream.write(buffer.length & 0x7F);
					} else if (buffer.length < 1 << 14) {
						_outputStream.write(0x80 | ((buffer.length >> 7) & 0x7F));
						_outputStream.write(buffer.length & 0x7F);
					} else if (buffer.length < 1 << 21) {
						_outputStream.write(0x80 | ((buffer.length >> 14) & 0x7F));
						_outputStream.write(0x80 | ((buffer.length >> 7) & 0x7F));
						_outputStream.write(buffer.length & 0x7F);
					} else if (buffer.length < 1 << 28) {
						_outputStream.write(0x80 | ((buffer.length >> 21) & 0x7F));
						_outputStream.write(0x80 | ((buffer.length >> 14) & 0x7F));
						_outputStream.write(0x80 | ((buffer.length >> 7) & 0x7F));
						_outputStream.write(buffer.length & 0x7F);
					} else {
						// This is too big!  Just fail with an error.
						Logger.error(this, "chunksAvailableInternal() buffer size is too big!!!");
						// Stops playback; the rest of this batch is not written.
						cleanup();
						return;
					}
                }
				_outputStream.write(buffer);
			} catch (IOException e) {
				// Any write error ends the playback.
				Logger.error(this, "chunksAvailableInternal() exception thrown!!!");
				cleanup();
				return;
			}
		}
	}


	@Override
	protected void noNewChunksInternal() {
		cleanup();
	}

	private void cleanup() {
		// Calls after the first do nothing, so stop, end of stream and write errors can all end up
		// here. Errors from close are ignored.
		if (_done) { return; }

		try {
			_outputStream.close();
		} catch (IOException e) {}

		_done = true;
		handleStopped();
	}
}
