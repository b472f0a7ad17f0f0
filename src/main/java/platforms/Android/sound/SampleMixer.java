package platforms.Android.sound;

import LorlaTro.tools.Log;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

import norrolio.common.logger.RemoteLogger;

/**
 * White-box wrapper for a software sample mixer implemented in native code.
 * <br/>The mixer utilizes a single {@link AudioTrack} instance and can mix up to <code>slotsNum</code> (passed in the constructor) sounds at once.
 * A sound needs to be loaded into the mixer (see {@link #buffer(int, java.nio.ByteBuffer, int)}) before it can be played.
 * <br/>
 * <br/><strong>All methods whose names start with "set", "get", "is" or "buffer" are thread-safe.</strong>
 * {@link #release()} is not synchronized and must not be interleaved with calls to the other methods.
 */
public class SampleMixer implements Runnable {

    static {
        // Loads the native library behind every native method below; it has to run before any of
        // them is called.
        System.loadLibrary("glutils");
    }

    /**
     * Listens to completion events.
     * All methods will be called <strong>from the mixer thread</strong>.
     */
    public interface Listener {
        /**
         * A sound has finished playing.
         */
        void onComplete(int sound);
        /**
         * A sound has finished loading.
         * @see #isLoaded(int)
         */
        void onLoaded(int sound);
    }

    /**
     * Runs this object's run() loop, and is started only when an AudioTrack was created.
     */
    private final Thread myStreamThread = new Thread(this);
    private final AtomicBoolean myStop = new AtomicBoolean(false);
    private Listener myListener = null;
    private final int mySampleRate, myBitsPerSample, myChannels;
    private int myBufferSize;
    private final ByteBuffer myBuffer;
    private AudioTrack myTrack;
    private final float myMinVolume, myMaxVolume;
    private final int mySlotsNum;
    private final long myNativePtr;

    /**
     * 
     * @param sampleRateHz sample rate in Hz
     * @param bitsPerSample 8 or 16
     * @param channels 1 for mono, 2 for stereo
     * @param slotsNum number of sounds to mix, up to 32
     */
    public SampleMixer(int sampleRateHz, int bitsPerSample, int channels, int slotsNum) {
        assert bitsPerSample == 8 || bitsPerSample == 16;
        assert channels == 1 || channels == 2;
        mySampleRate = sampleRateHz;
        myBitsPerSample = bitsPerSample;
        myChannels = channels;
        int CHN_MONO = AudioFormat.CHANNEL_OUT_MONO,
                CHN_STEREO = AudioFormat.CHANNEL_OUT_STEREO,
                ENC_8BIT = AudioFormat.ENCODING_PCM_8BIT,
                ENC_16BIT = AudioFormat.ENCODING_PCM_16BIT;
        // getMinBufferSize returns a negative error code for an unsupported configuration, so a
        // non-positive result means "unsupported" and not a size.
        myBufferSize = AudioTrack.getMinBufferSize(
                mySampleRate,
                myChannels == 1 ? CHN_MONO : CHN_STEREO,
                myBitsPerSample == 16 ? ENC_16BIT : ENC_8BIT);
        if (myBufferSize <= 0) {
            Log.d("Failed getting min. buffer size, maybe device expects deprecated constants?", "Sound");
            CHN_MONO = AudioFormat.CHANNEL_CONFIGURATION_MONO;
            CHN_STEREO = AudioFormat.CHANNEL_CONFIGURATION_STEREO;
            myBufferSize = AudioTrack.getMinBufferSize(
                    mySampleRate,
                    myChannels == 1 ? CHN_MONO : CHN_STEREO,
                    myBitsPerSample == 16 ? ENC_16BIT : ENC_8BIT);
        }
        // Every public method checks myTrack for null, so when no buffer size can be found the
        // mixer becomes a silent no-op and not an error.
        if (myBufferSize > 0) {
            myBuffer = ByteBuffer.allocateDirect(myBufferSize);
            // The track holds two mix chunks, so one chunk can be written while the other plays.
            myTrack = new AudioTrack(
                        AudioManager.STREAM_MUSIC,
                        mySampleRate,
                        myChannels == 1 ? CHN_MONO : CHN_STEREO,
                        myBitsPerSample == 16 ? ENC_16BIT : ENC_8BIT,
                        myBufferSize * 2,
                        AudioTrack.MODE_STREAM);
            myMinVolume = AudioTrack.getMinVolume();
            myMaxVolume = AudioTrack.getMaxVolume();
            mySlotsNum = slotsNum;
            // The native mixer must exist before the thread starts, because run() uses myNativePtr
            // straight away.
            myNativePtr = nativeInit(slotsNum, mySampleRate, myChannels);
            myStreamThread.start();
        } else {
            myBuffer = null;
            myTrack = null;
            myMinVolume = 0.f;
            myMaxVolume = 0.f;
            mySlotsNum = 0;
            myNativePtr = 0;
            RemoteLogger.getInstance().log(RemoteLogger.LogLevel.WARN, null, "AudioTrack does not support compiled channel configuration: " + mySampleRate + "Hz " + myBitsPerSample + "-bit " + (myChannels == 1 ? "mono" : "stereo") + ", disabling effects.", null, true);
        }
    }

    /**
     * Stop the mixer thread, discard all sounds.
     */
    public final void release() {
        // Joins the thread, so nativeDestroy and AudioTrack.release have finished when this
        // returns. After that, run() has set myTrack to null and a second call does nothing.
        if (myTrack != null) {
            myStop.set(true);
            boolean interrupted = false;
            while (myStreamThread.isAlive()) {
                try {
                    myStreamThread.join();
                } catch (InterruptedException ignored) {
                    interrupted = true;
                }
            }
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Returns the previous listener, which may be null.
     */
    public final Listener setListener(Listener listener) {
        synchronized (this) {
            final Listener ret = myListener;
            myListener = listener;
            return ret;
        }
    }

    /** Loads sound data (a direct buffer) into a slot and notifies the listener. */
    public final void buffer(int slot, ByteBuffer data, int dataSizeBytes) {
        if (myTrack != null) {
            assert data.isDirect();
            // onLoaded runs on the thread that calls buffer, not on the mixer thread, and it runs
            // while the lock is held.
            synchronized (this) {
                nativeBuffer(myNativePtr, slot, data, dataSizeBytes);
                if (myListener != null) {
                    myListener.onLoaded(slot);
                }
            }
        }
    }

    public final void free(int slot) {
        if (myTrack != null) {
            synchronized (this) {
                nativeFree(myNativePtr, slot);
            }
        }
    }

    public final boolean isLoaded(int slot) {
        if (myTrack == null) {
            return false;
        } else {
            synchronized (this) {
                return nativeIsLoaded(myNativePtr, slot);
            }
        }
    }

    public final void play(int slot, boolean loop) {
        if (myTrack != null) {
            synchronized (this) {
                // Slots that are not loaded are ignored.
                if (nativeIsLoaded(myNativePtr, slot)) {
                    nativePlay(myNativePtr, slot, loop);
                }
            }
        }
    }

    /** Pause the sound in a slot. */
    public final void pause(int slot) {
        if (myTrack != null) {
            synchronized (this) {
                nativePause(myNativePtr, slot);
            }
        }
    }

    /** Seek the position of the sound in a slot. */
    public final void seek(int slot, int ms) {
        if (myTrack != null) {
            synchronized (this) {
                nativeSeek(myNativePtr, slot, ms);
            }
        }
    }

    /** Get the position of the sound in a slot, 0 if effects are disabled. */
    public final int getPosition(int slot) {
        if (myTrack == null) {
            return 0;
        } else {
            synchronized (this) {
                return nativeGetPosition(myNativePtr, slot);
            }
        }
    }

    /** Get the length of the sound in a slot, 0 if effects are disabled. */
    public final int getLength(int slot) {
        if (myTrack == null) {
            return 0;
        } else {
            synchronized (this) {
                return nativeGetLength(myNativePtr, slot);
            }
        }
    }

    /**
     * Sets volume for all playing channels.
     * @param left value between 0 and 1
     * @param right value between 0 and 1
     * @see android.media.AudioTrack#setStereoVolume(float, float)
     */
    public final void setVolume(float left, float right) {
        if (myTrack != null) {
            // Maps 0..1 linearly onto the track's volume range; with min 0 and max 1, a left value
            // of 0.5 gives 0.5. Inputs are not clamped.
            myTrack.setStereoVolume(myMinVolume + (myMaxVolume - myMinVolume) * left, myMinVolume + (myMaxVolume - myMinVolume) * right);
        }
    }

    @Override public void run() {
        // Fills the whole track buffer with zero bytes before play(), so playback starts with a
        // full queue.
        myTrack.write(new byte[myBufferSize * 2], 0, myBufferSize * 2);
        myTrack.play();
        final int SLEEP_THRESHOLD_MS = 10;
        // For stereo 16-bit a frame is 4 bytes, so a 4096-byte chunk holds 1024 frames. The first write waits
        // until the head has played one chunk, which keeps one chunk queued ahead.
        int bytesPerFrame = myChannels * myBitsPerSample / 8,
                framesPerChunk = myBufferSize / bytesPerFrame,
                nextUpdatePos = framesPerChunk;
        final byte[] buffer = new byte[myBufferSize];
        while (!myStop.get()) {
            synchronized (this) {
                // Mixing holds the same lock as the slot calls, so slot state cannot change during
                // a fill. Bit i of the result is slot i, which is why there can be at most 32
                // slots in an int.
                int finishedSlots = nativeFillBuffer(myNativePtr, myBuffer, myBufferSize);
                if (myListener != null) {
                    for (int i = 0; i < mySlotsNum; i++) {
                        if (((1 << i) & finishedSlots) != 0) {
                            myListener.onComplete(i);
                        }
                    }
                }
            }
            while (true) {
                // Both values are counted in frames.
                int diff = nextUpdatePos - myTrack.getPlaybackHeadPosition();
                if (diff <= 0)
                    break; // break out to fill buffer
                // Converts the remaining frames to ms; 1024 frames at 44100 Hz is 23 ms. The loop
                // sleeps for half of that and checks again, and it spins with yield() once half
                // would fall under the threshold.
                int ms = diff * 1000 / mySampleRate;
                if (ms / 2 < SLEEP_THRESHOLD_MS) {
                    Thread.yield();
                    continue;
                }
                try {
                    Thread.sleep(ms / 2);
                } catch (InterruptedException e) {
                    break; // break out to fill buffer
                }
            }
            // fill buffer
            myBuffer.position(0); // copy from the beginning
            // get() advances the position, which is why it is reset first. The mix is copied into
            // a heap array because write() takes a byte[].
            myBuffer.get(buffer);
            myTrack.write(buffer, 0, myBufferSize);
            // The next write is due one chunk further on.
            nextUpdatePos += framesPerChunk;
        }
        // Destroying under the lock keeps it from overlapping a native call made from another
        // thread.
        synchronized (this) {
            nativeDestroy(myNativePtr);
        }
        myTrack.release();
        myTrack = null;
    }

    private native long nativeInit(int slotsNum, int hz, int channels);
    private native void nativeBuffer(long mixer, int slot, ByteBuffer data, int bytes);
    /**
     * Fills the buffer with current data.
     * @return bitmask of slots that finished playing
     */
    private native int nativeFillBuffer(long mixer, ByteBuffer buffer, int sizeBytes);
    private native void nativePlay(long mixer, int slot, boolean loop);
    private native void nativeFree(long mixer, int slot);
    private native void nativePause(long mixer, int slot);
    private native void nativeSeek(long mixer, int slot, int ms);
    private native int nativeGetPosition(long mixer, int slot);
    private native int nativeGetLength(long mixer, int slot);
    private native boolean nativeIsLoaded(long mixer, int slot);
    private native void nativeDestroy(long mixer);

}
