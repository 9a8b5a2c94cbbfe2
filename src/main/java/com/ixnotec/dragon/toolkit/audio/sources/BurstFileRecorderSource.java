package com.ixnotec.dragon.toolkit.audio.sources;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioSink;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.audio.AudioType.Encoding;
import com.ixnotec.dragon.toolkit.audio.util.Mp3HeaderParser;
import com.ixnotec.dragon.toolkit.oem.api.FileManager;
import com.ixnotec.dragon.toolkit.oem.api.Logger;
import com.ixnotec.dragon.toolkit.oem.api.NMTAssetFileDescriptor;
import com.ixnotec.dragon.toolkit.oem.api.NMTContext;
import com.ixnotec.dragon.toolkit.oem.api.NMTHandler;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * A {@link RecorderSource} Implemented to stream audio from a file or resource.
 */
public class BurstFileRecorderSource extends RecorderSource<AudioChunk> {
	
	/**
	 * Chunk sizes are bytes per 400 ms read; for 16-bit PCM this is 2 bytes x rate x 0.4, e.g.
	 * 16000 Hz gives 12800 and 11025 Hz gives 8820.
	 */
	private static final int GSM_FR_BUFFER_SIZE_IN_BYTES = 650;
	private static final int ULAW_BUFFER_SIZE_IN_BYTES = 3200;
	private static final int PCM_8K_BUFFER_SIZE_IN_BYTES = 6400;
	private static final int PCM_11K_BUFFER_SIZE_IN_BYTES = 8820;
	private static final int PCM_16K_BUFFER_SIZE_IN_BYTES = 12800;
	private static final int PCM_22K_BUFFER_SIZE_IN_BYTES = 17640;
	private static final int PCM_44K_BUFFER_SIZE_IN_BYTES = 35280;
	private static final int PCM_48K_BUFFER_SIZE_IN_BYTES = 38400;

	// for MP3 at 16kHz mono, 128kbps, 16 bits:
	// MP3 header is 32 bits long
	// for 128kbps CBR: 128kbps / 8 = 16KBps
	// for 16 kHz 16-bit mono: 16,000 frames/sec * 16bits / 8bits_per_byte * 1
	// channel = 32KBps
	// 32 - 16 = 16KBps buffer = buffer needed to fit in the 400ms
	// actual audio chunk (16*.4 = 6.4KB / audio chunk)
	private static final int MP3_128KBPS_BUFFER_SIZE_IN_BYTES = 6400;

	private static final int AMR0_BUFFER_SIZE_IN_BYTES = 260;
	private static final int AMR1_BUFFER_SIZE_IN_BYTES = 280;
	private static final int AMR2_BUFFER_SIZE_IN_BYTES = 320;
	private static final int AMR3_BUFFER_SIZE_IN_BYTES = 360;
	private static final int AMR4_BUFFER_SIZE_IN_BYTES = 400;
	private static final int AMR5_BUFFER_SIZE_IN_BYTES = 420;
	private static final int AMR6_BUFFER_SIZE_IN_BYTES = 540;
	private static final int AMR7_BUFFER_SIZE_IN_BYTES = 640;

	
	/**
	 * Only the PCM_16 path uses the length, to give each chunk a start time of readCount times
	 * this value.
	 */
	private static final int PCM_8K_BUFFER_LENGTH_IN_MILLISECS = 400;
	private static final int PCM_11K_BUFFER_LENGTH_IN_MILLISECS = 400;
	private static final int PCM_16K_BUFFER_LENGTH_IN_MILLISECS = 400;
	private static final int PCM_22K_BUFFER_LENGTH_IN_MILLISECS = 400;
	private static final int PCM_44K_BUFFER_LENGTH_IN_MILLISECS = 400;
	private static final int PCM_48K_BUFFER_LENGTH_IN_MILLISECS = 400;
	private static final int GSM_FR_BUFFER_LENGTH_IN_MILLISECS = 400;
	private static final int ULAW_BUFFER_LENGTH_IN_MILLISECS = 400;
	private static final int MP3_128KBPS_BUFFER_LENGTH_IN_MILLISECS = 400;
	private static final int AMR0_BUFFER_LENGTH_IN_MILLISECS  =400;
	private static final int AMR1_BUFFER_LENGTH_IN_MILLISECS  =400;
	private static final int AMR2_BUFFER_LENGTH_IN_MILLISECS  =400;
	private static final int AMR3_BUFFER_LENGTH_IN_MILLISECS  =400;
	private static final int AMR4_BUFFER_LENGTH_IN_MILLISECS  =400;
	private static final int AMR5_BUFFER_LENGTH_IN_MILLISECS  =400;
	private static final int AMR6_BUFFER_LENGTH_IN_MILLISECS  =400;
	private static final int AMR7_BUFFER_LENGTH_IN_MILLISECS  =400;

    /**
     * Held so cleanup() can close the resource descriptor after its stream is read.
     */
    private NMTAssetFileDescriptor _assetFileDesc;

    // Converts .mp3 data into usable audio frames
    private Mp3HeaderParser _mp3Parser;
    
    private InputStream _inputStream = null;
	private final int _resourceId;
    private final NMTContext _context;
    private String _fileName;

	private boolean _littleEndian;

	/**
	 * Every chunk is queued during startRecordingInternal before any sink reads, so the whole file
	 * is delivered as one burst.
	 */
	private LinkedBlockingQueue<AudioChunk> _audioChunkQueue;
	private boolean _done;

    private final FileManager _fileManager;

	private AudioType _audioType;

	/**
	 * Creates a new recorder source from a resource ID.
	 * @param audioType Audio type of the recording. 
	 * @param resourceId id of the uncompressed resource to stream.
	 * @param context The NMTContext. 
	 */
	public BurstFileRecorderSource(AudioType audioType, int resourceId,
			NMTContext context) {
		// The handler is null here, so the base class picks its default handler.
		super(audioType, null, null);
		Checker.checkArgForNull("audioType", audioType);
		// isCodecSupported always returns true in this class, so this check never rejects a type.
		Checker.checkArgForCondition("audioType", "a type supported by this player",
		        isCodecSupported(audioType));
		Checker.checkArgForNull("NMTContext", context);
		_audioType = audioType;
		_resourceId = resourceId;
		_context = context;
		_fileName = null;
		_littleEndian = true;
		_audioChunkQueue = new LinkedBlockingQueue<AudioChunk>();
		_done = false;
        _fileManager = null;
	}

    /**
     * Creates a new recorder source from a previously saved recording. Note that the file is not saved at the specified path using {@link FileManager}.
     * 
     * @param audioType
     *            Audio type of the recording.
     * @param fileName
     *            File name or path to the audio file.
     * @param fileManager
     *            Interface used to abstract file system operations. The given file name uses NMTFileManager's file naming conventions.
     *            If this parameter is null or the file name is an absolute path, the file is opened directly from the file system.
     * @param littleEndian
     *            Defines whether 16-bit PCM data is stored in little-endian. This flag has no effect when reading 8-bit audio.
     * @param handler
     *            Optional handler on which this recorder sources events and callbacks will be handled. If null, the current thread's looper will
     *            be used.
     */
	public BurstFileRecorderSource(AudioType audioType, String fileName, FileManager fileManager, boolean littleEndian, NMTHandler handler) {
		super(audioType, null, handler);
		Checker.checkArgForNull("audioType", audioType);
		_audioType = audioType;
		_fileName = fileName;
		_littleEndian = littleEndian;
		// -1 marks "no resource"; prepareAudioChunks only opens a resource when the id differs
		// from -1 and a context exists.
		_resourceId = -1; // invalid
		_context = null; // invalid
        _fileManager = fileManager;
		_audioChunkQueue = new LinkedBlockingQueue<AudioChunk>();
		_done = false;
	}

    /**
     * Creates a new recorder source from a previously saved recording. Note that the file is not saved at the specified path using {@link FileManager}.
     * 
     * @param audioType
     *            Audio type of the recording.
     * @param fileName
     *            File name or path to the audio file.
     * @param fileManager
     *            Interface used to abstract file system operations. The given file name uses NMTFileManager's file naming conventions. If this
     *            parameter is null or the file name is an absolute path, the file is opened directly from the file system.
     * @param littleEndian
     *            Defines whether 16-bit PCM data is stored in little-endian. This flag has no effect when reading 8-bit audio.
     */
    public BurstFileRecorderSource(AudioType audioType, String fileName, FileManager fileManager, boolean littleEndian) {
        this(audioType, fileName, fileManager, littleEndian, null);
    }

	/**
	 * Creates a new recorder source from a previously saved recording.
	 * Note that the file will not be saved with NMTFileManager's naming
	 * convention/ modifier.
	 * 
	 * @param audioType Audio type of the recording.
	 * @param fileName file name of the audio recording.
	 * @param littleEndian Set to true if 16-bit data is configured in little endian format.
	 */
	public BurstFileRecorderSource(AudioType audioType, String fileName,
			boolean littleEndian) {
		this(audioType, fileName, null, littleEndian);
	}
	
	public BurstFileRecorderSource(AudioType audioType, String fileName){
		this(audioType, fileName, true);
	}

	/**
	 * Creates a new recorder source from an open stream of audio data.
	 * The stream is closed once all of its data has been read.
	 * 
	 * @param audioType Audio type of the recording.
	 * @param inputStream open stream of audio data. 
	 */
	public BurstFileRecorderSource(AudioType audioType, InputStream inputStream) {
		this(audioType, inputStream, true);
	}
	/**
	 * Creates a new recorder source from an open stream of audio data.
	 * The stream is closed once all of its data has been read.
	 * 
	 * @param audioType Audio type of the recording.
	 * @param inputStream open stream of audio data. 
	 * @param littleEndian Set to true if 16-bit data is configured in little endian format.
	 */
	public BurstFileRecorderSource(AudioType audioType, InputStream inputStream, boolean littleEndian) {
		// A null file name with a non-null stream makes prepareAudioChunks skip opening anything
		// and read the given stream.
		this(audioType, (String) null, littleEndian);
		this._inputStream = inputStream;
	}
	

	@Override
	protected AudioChunk getAudioChunk() {
		// Returns null rather than blocking once the queue is empty.
		return _audioChunkQueue.size() > 0 ? _audioChunkQueue.remove() : null;
	}

	@Override
	public AudioType getAudioType() {
		return _audioType;
	}

	@Override
	public boolean isActive() {
		// Stays active until the input is closed and every queued chunk is taken.
		return ! _done || _audioChunkQueue.size() > 0;
	}

	@Override
	public int getChunksAvailable() {
		return this._audioChunkQueue.size();
	}
	
	/**
	 * Reads the whole input into queued chunks on the calling thread, then closes it via
	 * cleanup(). If nothing can be opened it returns without calling cleanup(), so _done stays
	 * false.
	 */
	private void prepareAudioChunks(){

		if(_inputStream == null){

			try {

                if (_fileName != null) {
                    File file = new File(_fileName);
                    boolean isAbsolutePath = file.isAbsolute();
                    // With no file manager, or with an absolute path, the file system is used
                    // directly.
                    if (_fileManager == null || isAbsolutePath) {
                        _inputStream = new FileInputStream(new File(_fileName));
                    }
                    else {
                        _inputStream = _fileManager.openFileForReading(_fileName);
                    }
                }
                else if(_resourceId != -1 && _context != null) {
					_assetFileDesc = _context.openRawResourceFd(_resourceId);
					if (_assetFileDesc == null)
						throw new IllegalArgumentException("resourceId must refer to an uncompressed resource");
					_inputStream = _assetFileDesc.createInputStream();
				}
				else
				{
					Logger.error(this, "prepareAudioChunks() FileInputStream has not been created!!!");
					return;
				}
			}
			catch (FileNotFoundException e) {
				Logger.error(this, "prepareAudioChunks() FileNotFoundException!!!");
				return;
			}
		}

		if (_inputStream == null)
			return;
		
		int bufferLengthInMilliSecs = PCM_16K_BUFFER_LENGTH_IN_MILLISECS;
		// Encodings not listed below, such as SPEEX and OPUS, keep -1 here, so no fixed buffer is
		// allocated and each chunk is sized from its length prefix instead.
		int bufferSizeInBytes = -1;
		if (this._audioType.encoding == Encoding.PCM_16) {
			if (this._audioType.frequency == 8000) {
				bufferSizeInBytes = PCM_8K_BUFFER_SIZE_IN_BYTES;
				bufferLengthInMilliSecs = PCM_8K_BUFFER_LENGTH_IN_MILLISECS;
			} else if (this._audioType.frequency == 11025) {
				bufferSizeInBytes = PCM_11K_BUFFER_SIZE_IN_BYTES;
				bufferLengthInMilliSecs = PCM_11K_BUFFER_LENGTH_IN_MILLISECS;
			} else if (this._audioType.frequency == 16000) {
				bufferSizeInBytes = PCM_16K_BUFFER_SIZE_IN_BYTES;
				bufferLengthInMilliSecs = PCM_16K_BUFFER_LENGTH_IN_MILLISECS;
			}else if (this._audioType.frequency == 22050) {
                bufferSizeInBytes = PCM_22K_BUFFER_SIZE_IN_BYTES;
                bufferLengthInMilliSecs = PCM_22K_BUFFER_LENGTH_IN_MILLISECS;
            } else if (this._audioType.frequency == 44100) {
                bufferSizeInBytes = PCM_44K_BUFFER_SIZE_IN_BYTES;
                bufferLengthInMilliSecs = PCM_44K_BUFFER_LENGTH_IN_MILLISECS;
            } else if (this._audioType.frequency == 48000) {
                bufferSizeInBytes = PCM_48K_BUFFER_SIZE_IN_BYTES;
                bufferLengthInMilliSecs = PCM_48K_BUFFER_LENGTH_IN_MILLISECS;
            }
		} 
		else if (this._audioType.encoding == Encoding.ULAW) {
			bufferSizeInBytes = ULAW_BUFFER_SIZE_IN_BYTES;
			bufferLengthInMilliSecs = ULAW_BUFFER_LENGTH_IN_MILLISECS;
		}
		else if (this._audioType.encoding == Encoding.GSM_FR) {
			bufferSizeInBytes = GSM_FR_BUFFER_SIZE_IN_BYTES;
			bufferLengthInMilliSecs = GSM_FR_BUFFER_LENGTH_IN_MILLISECS;
		}
		else if (this._audioType.encoding == Encoding.AMR0) {
			bufferSizeInBytes = AMR0_BUFFER_SIZE_IN_BYTES;
			bufferLengthInMilliSecs = AMR0_BUFFER_LENGTH_IN_MILLISECS;
		}
		else if (this._audioType.encoding == Encoding.AMR1) {
			bufferSizeInBytes = AMR1_BUFFER_SIZE_IN_BYTES;
			bufferLengthInMilliSecs = AMR1_BUFFER_LENGTH_IN_MILLISECS;
		}
		else if (this._audioType.encoding == Encoding.AMR2) {
			bufferSizeInBytes = AMR2_BUFFER_SIZE_IN_BYTES;
			bufferLengthInMilliSecs = AMR2_BUFFER_LENGTH_IN_MILLISECS;
		}
		else if (this._audioType.encoding == Encoding.AMR3) {
			bufferSizeInBytes = AMR3_BUFFER_SIZE_IN_BYTES;
			bufferLengthInMilliSecs = AMR3_BUFFER_LENGTH_IN_MILLISECS;
		}
		else if (this._audioType.encoding == Encoding.AMR4) {
			bufferSizeInBytes = AMR4_BUFFER_SIZE_IN_BYTES;
			bufferLengthInMilliSecs = AMR4_BUFFER_LENGTH_IN_MILLISECS;
		}
		else if (this._audioType.encoding == Encoding.AMR5) {
			bufferSizeInBytes = AMR5_BUFFER_SIZE_IN_BYTES;
			bufferLengthInMilliSecs = AMR5_BUFFER_LENGTH_IN_MILLISECS;
		}
		else if (this._audioType.encoding == Encoding.AMR6) {
			bufferSizeInBytes = AMR6_BUFFER_SIZE_IN_BYTES;
			bufferLengthInMilliSecs = AMR6_BUFFER_LENGTH_IN_MILLISECS;
		}
		else if (this._audioType.encoding == Encoding.AMR7) {
			bufferSizeInBytes = AMR7_BUFFER_SIZE_IN_BYTES;
			bufferLengthInMilliSecs = AMR7_BUFFER_LENGTH_IN_MILLISECS;
		} 
		else if (this._audioType.encoding == Encoding.MP3_128KBPS) {
			if(_mp3Parser == null)
			{
				_mp3Parser = new Mp3HeaderParser(_inputStream);
				_mp3Parser.stripID3v2Tag();
			}
			bufferSizeInBytes = _mp3Parser.getNextBufferSize();
			// MP3 chunks take their size from the parser frame by frame, so no fixed duration is
			// used.
			bufferLengthInMilliSecs = 0;
		}
		
		int bytesRead = 0; // number of bytes read from disk each time
		// A PCM_16 rate not listed above leaves the size at -1 and audioBytes null, so the input
		// is closed without being read.
		int length = (bufferSizeInBytes > 0) ? bufferSizeInBytes: -1;
		byte[] audioBytes = length > 0 ? new byte[length ]: null;
		if (audioBytes == null && this._audioType.encoding == Encoding.PCM_16) {
			Logger.error(this, "prepareAudioChunks() unsupported PCM_16 frequency " + this._audioType.frequency);
			cleanup();
			return;
		}
		
		boolean allDone = false;
		int readCount = 0;
		while (!allDone) {
			
			// Each SPEEX or OPUS chunk is read as a length prefix followed by that many bytes.
			if (_audioType.encoding == Encoding.SPEEX || _audioType.encoding == Encoding.OPUS) {
				// each speex/opus audio chunk is preceded by its length in bytes
				// the length is stored as a sequence of 7-bit groups, most significant first;
				// the high bit of each prefix byte is set when another prefix byte follows
				// read the length and dynamically create the audio buf
				byte[] prefixBuf = new byte[1];
				int prefixBufReadCount = 0;
				int totalbufLen = 0;
				do {
					try {
						prefixBufReadCount = _inputStream.read(prefixBuf);
					} catch (IOException e) {
						Logger.error(this, "prepareAudioChunks() reading header _fis.read() threw "+e+"!!!");
						prefixBufReadCount = 0;
					}
					if (prefixBufReadCount != prefixBuf.length){
						Logger.debug(this, "allDone 1");
						cleanup();
						return; // no more prefix to read, we're done
					}
					// Guards the shift below from overflowing; any value above MAX_VALUE >> 7
					// would exceed int range after << 7. Example: prefix bytes 0x81 0x00 give (1
					// << 7) | 0 = 128.
					if (totalbufLen > (Integer.MAX_VALUE >> 7)) {
						Logger.error(this, "prepareAudioChunks() Read file length error: length prefix too long");
						cleanup();
						return;
					}
					totalbufLen <<= 7; // multiply by 2^7
					totalbufLen |= (prefixBuf[0] & 0x7F); // mask out the continuation bit and append the 7 value bits
				
				} while ((prefixBuf[0] & 0x80) != 0); // Keep going as long as the continuation bit is set
				
				// A zero length, for example from a single 0x00 prefix byte, ends the stream
				// rather than producing an empty chunk.
				if (totalbufLen <= 0){
					Logger.error(this, "prepareAudioChunks() Read file length error: speexBufferLen ="+totalbufLen);
					cleanup();
					return;
				}
				
				try {
					audioBytes = readPrefixedChunk(totalbufLen);
					// An empty result means end of stream and becomes -1 so the loop ends.
					bytesRead = audioBytes.length > 0 ? audioBytes.length : -1;
				} catch (IOException e) {
					Logger.error(this, "prepareAudioChunks() _fis.read() threw "+e+"!!!");
					audioBytes = new byte[0];
					bytesRead = 0;
				}
			}
			
			if (_audioType.encoding == Encoding.MP3_128KBPS) {
				// Read an AudioChunk-sized chunk of raw audio data and place it in audioBytes
				int bufferSize = _mp3Parser.getNextBufferSize();
				if (bufferSize > 0) {
					if (audioBytes.length != bufferSize)
						audioBytes = new byte[bufferSize];
					bytesRead = _mp3Parser.fillBuffer(audioBytes);
				}
				else {
					bytesRead = -1;
				}

			}
			else if (_audioType.encoding != Encoding.SPEEX && _audioType.encoding != Encoding.OPUS) {
				try {
					bytesRead = _inputStream.read(audioBytes, 0, audioBytes.length);
				} catch (IOException e) {
					Logger.error(this, "prepareAudioChunks() _fis.read() threw "+e+"!!!");
					bytesRead = -1;
				}
			}
			
			// A read of 0 queues nothing and does not end the loop; an IOException ends it like the
			// end of the stream.
			if (bytesRead == -1) {
				allDone = true; // end of file stream
			}
			else
				length = audioBytes.length;
			
			AudioChunk audioChunk = null;
			if(bytesRead > 0){
				if (this._audioType.encoding == Encoding.PCM_16) {
					// An odd trailing byte is dropped; for example, 7 bytes give 3 samples.
					int noOfShorts = bytesRead >> 1;
					short[] pcm16 = new short[noOfShorts];
					for (int j = 0; j < bytesRead - 1; j += 2) {
						if (_littleEndian)
							pcm16[j >> 1] = (short) ((audioBytes[j + 1] << 8 & 0xff00) | (audioBytes[j] & 0xff));
						else
							pcm16[j >> 1] = (short) ((audioBytes[j] << 8 & 0xff00) | (audioBytes[j + 1] & 0xff));
					}

					// The timestamp is the chunk index times 400 ms, so it assumes each earlier
					// read was a full buffer.
					audioChunk = new AudioChunk(_audioType, pcm16, readCount * bufferLengthInMilliSecs);	
					readCount++;
				} else {
					byte[] buf = new byte[bytesRead];
					System.arraycopy(audioBytes, 0, buf, 0, bytesRead);
					// Non-PCM chunks are copied to exact length because audioBytes is reused on
					// the next read.
					audioChunk = new AudioChunk(_audioType, buf, 100);
				}
				
				_audioChunkQueue.add(audioChunk);
			}
			
			if (allDone)
			{
				cleanup();
			}

		}
	}

	
	/**
	 * Reads up to len bytes in pieces of at most 8192 bytes, so a large length prefix does not
	 * allocate its full size at once. It stops early at end of stream, so the result may be
	 * shorter than len.
	 */
	private byte[] readPrefixedChunk(int len) throws IOException {
		byte[] buf = new byte[Math.min(len, 8192)];
		ByteArrayOutputStream out = new ByteArrayOutputStream(buf.length);
		int remaining = len;
		while (remaining > 0) {
			int n = _inputStream.read(buf, 0, Math.min(buf.length, remaining));
			if (n < 0)
				break;
			out.write(buf, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}

	private void cleanup() {
		if (_inputStream != null) {
			try {
				_inputStream.close();
			} catch (IOException e) {
			}
		}

		if (_assetFileDesc != null)
			_assetFileDesc.close();
		
		// Setting _done with an empty queue makes isActive() return false.
		_done = true;
	}

	@Override
	protected boolean startRecordingInternal(AudioType type) {
		handleStarted();
		prepareAudioChunks();
		// A null chunk tells listeners that the end of the audio has been reached.
		handleNewAudio(null);//user needs to know end is reached.
		handleSourceClosed();
		return true;
	}
	
	@Override
	protected void onSinkConnected(AudioSink<AudioChunk> audioSink)
	{
		super.onSinkConnected(audioSink);
		// A sink attached after the burst is told right away about chunks that are already queued.
		if (!isEmpty())
			audioSink.chunksAvailable(this);
	}

	@Override
	protected void stopRecordingInternal() {
		//this implementation does not record.
	}

	@Override
	protected boolean isCodecSupported(AudioType type) {
		return true;
	}

}
