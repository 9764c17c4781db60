/*
 * Decodes a block-structured ADPCM sound held in a byte array into a buffer of mu-law bytes, and
 * plays that buffer through the sun.audio player. The constructor reads the channel and rate bits
 * from the flags and sizes the output. prepare must run before any play method: until then wavData
 * is null and the play methods do nothing. prepare calls decodeAndResample, which pulls bits
 * through fillBits and the readBits methods and decodes in pieces with decodeBlock. The predictor,
 * step index and sample counter stay in fields between pieces, and each play method wraps wavData
 * in a SoundMixer stream and keeps it in mixer so stop can end it.
 */
package unnamed;

import java.applet.AudioClip;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import sun.audio.AudioPlayer;

/**
 * play, loop and stop implement java.applet.AudioClip; the other play variants differ only in
 * whether they stop or check the current stream first.
 */
final class Sound implements AudioClip
{
    /**
     * Bit 0 marks stereo, bits 2–3 pick the source rate from RATES, and bits 4–7 are what
     * getFlagBits returns.
     */
    private int flags;
    /**
     * Number of source frames to decode; a stereo frame yields a single mixed output byte.
     */
    private int dataLength;
    /**
     * Output buffer size, the ceiling of dataLength × 16000 / rate.
     */
    private int outLength;
    private byte[] inputData;
    private int startOffset;
    /**
     * readPos advances as bytes enter the bit buffer; startOffset lets decodeAndResample rewind to
     * the start.
     */
    private int readPos;
    private boolean stereo;
    /**
     * Set once prepare succeeds, so later calls reuse wavData instead of decoding again.
     */
    private boolean prepared;
    private byte[] wavData;
    Sound other;
    int spare;
    /**
     * Indexed by flag bits 2–3, and both rate switches key on these values.
     */
    static final int[] RATES = {
        11025, 22050, 44100, 88200
    };
    static final int[] RATE_SHIFTS = {
        3, 2, 1, 0
    };
    private SoundMixer mixer;
    /**
     * Shared by all instances and built on first construction.
     */
    private static byte[] expTable;
    /**
     * Bit reader state: the low bitCount bits of bitBuffer are unread, with the oldest bit
     * highest.
     */
    int bitBuffer;
    int bitCount;
    /**
     * Code width, 2 to 5 bits, taken from the first two bits of the stream plus 2; zero means it
     * has not been read yet.
     */
    int blockBits;
    /**
     * Running count of decoded frames; its low 12 bits give the position inside the current
     * 4096-frame block.
     */
    int sampleIndex;
    /**
     * Per-channel ADPCM state carried from one decodeBlock call to the next; mono uses only index
     * 0.
     */
    int[] predictors = new int[2];
    int[] stepIndexes = new int[2];
    /**
     * Step-index changes per code magnitude for 2-, 3-, 4- and 5-bit codes; INDEX_TABLES is
     * indexed by blockBits - 2.
     */
    static final int[] INDEX_2BIT = {
        -1, 2
    };
    static final int[] INDEX_3BIT = {
        -1, -1, 2, 4
    };
    static final int[] INDEX_4BIT = {
        -1, -1, -1, -1, 2, 4, 6, 8
    };
    static final int[] INDEX_5BIT = {
        -1, -1, -1, -1, -1, -1, -1, -1, 1, 2, 4, 6, 8, 10, 13, 16
    };
    static final int[][] INDEX_TABLES = {
        INDEX_2BIT, INDEX_3BIT, INDEX_4BIT, INDEX_5BIT
    };
    /**
     * The IMA ADPCM step sizes; step indexes are clamped to 0..88 to stay within these 89 entries.
     */
    static final int[] STEP_TABLE = {
        7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 
        19, 21, 23, 25, 28, 31, 34, 37, 41, 45, 
        50, 55, 60, 66, 73, 80, 88, 97, 107, 118, 
        130, 143, 157, 173, 190, 209, 230, 253, 279, 307, 
        337, 371, 408, 449, 494, 544, 598, 658, 724, 796, 
        876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066, 
        2272, 2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358, 
        5894, 6484, 7132, 7845, 8630, 9493, 10442, 11487, 12635, 13899, 
        15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767
    };

    /**
     * Keeps bits 4–7 in place, e.g. flags 0x35 gives 0x30.
     */
    int getFlagBits()
    {
        return flags & 240;
    }

    Sound(int soundFlags, int sampleCount, byte data[], int offset)
    {
        flags = soundFlags;
        dataLength = sampleCount;
        inputData = data;
        readPos = offset;
        startOffset = offset;
        stereo = (flags & 1) != 0;
        initExpTable();
        // output length in 8 kHz samples
        switch(RATES[flags >> 2 & 3])
        {
        default:
            break;

        case 11025:
            // Rounds up: 11025 frames at 11025 Hz give (11025 × 16000 + 11024) / 11025 = 16000
            // output bytes.
            outLength = (int)(((long)dataLength * 16000L + 11024L) / 11025L);
            break;

        case 22050:
            outLength = (int)(((long)dataLength * 16000L + 22049L) / 22050L);
            break;

        case 44100:
            outLength = (int)(((long)dataLength * 16000L + 44099L) / 44100L);
            break;

        case 88200:
            outLength = (int)(((long)dataLength * 16000L + 88199L) / 88200L);
            break;
        }
    }

    /**
     * Stops any current stream first, so only the new mixer keeps playing through this object.
     */
    public synchronized void play(int repeats)
    {
        stop();
        if(wavData != null)
        {
            mixer = new SoundMixer(wavData, repeats);
            AudioPlayer.player.start(mixer);
        }
    }

    public synchronized void play()
    {
        play(1);
    }

    /**
     * Does not call stop, so an earlier stream stays with the player and mixer refers only to the
     * new one.
     */
    synchronized void playRepeated(int repeats)
    {
        if(wavData != null)
        {
            mixer = new SoundMixer(wavData, repeats);
            AudioPlayer.player.start(mixer);
        }
    }

    synchronized void playOnce()
    {
        playRepeated(1);
    }

    /**
     * Returns while the current mixer still reports unread bytes. available gives 0 once all
     * streams are stopped, so a stopped sound restarts here.
     */
    synchronized void playIfIdle(int repeats)
    {
        if(mixer != null && mixer.available() > 0)
        {
            return;
        } else
        {
            stop();
            if(wavData != null)
            {
                mixer = new SoundMixer(wavData, repeats);
                AudioPlayer.player.start(mixer);
            }
            return;
        }
    }

    synchronized void playIfIdle()
    {
        playIfIdle(1);
    }

    /**
     * A repeat count of -1 makes the mixer 0x7fffffff bytes long.
     */
    public synchronized void loop()
    {
        stop();
        if(wavData != null)
        {
            mixer = new SoundMixer(wavData, -1);
            AudioPlayer.player.start(mixer);
        }
    }

    /**
     * Removes the stream from the player before closing it, and clears mixer so playIfIdle treats
     * the sound as idle; a close failure is ignored.
     */
    public synchronized void stop()
    {
        if(mixer != null)
        {
            AudioPlayer.player.stop(mixer);
            try
            {
                mixer.close();
            }
            catch(IOException e) { }
            mixer = null;
        }
    }

    /**
     * Returns false only if writing the header throws; prepared then stays false, so a later call
     * decodes again.
     */
    synchronized boolean prepare()
    {
        if(prepared)
            return true;
        wavData = decodeAndResample();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(0);
        DataOutputStream header = new DataOutputStream(bytes);
        try
        {
            header.writeInt(0x2e736e64); // ".snd" magic
            // After the magic, the fields follow the Sun .au layout: data offset, data size
            // (outLength), encoding 1 for 8-bit mu-law, 8000 Hz and one channel, then a zero word.
            header.writeInt(0);
            header.writeInt(outLength);
            header.writeInt(1);
            header.writeInt(8000);
            header.writeInt(1);
            header.writeInt(0);
        }
        catch(IOException e)
        {
            return false;
        }
        byte headerBytes[] = bytes.toByteArray();
        for(int i = 0; i < 0; i++)
            wavData[i] = headerBytes[i];

        prepared = true;
        return true;
    }

    /**
     * Maps each byte value to the index of its highest set bit, which encodeMuLaw uses as the
     * segment number.
     */
    void initExpTable()
    {
        if(expTable == null)
        {
            expTable = new byte[256];
            for(int exponent = 0; exponent < 8; exponent++)
            {
                int index;
                // Fills entries 2^exponent .. 2^(exponent+1)-1 with exponent, so each entry is the
                // index of the highest set bit, e.g. expTable[200] = 7.
                for(int n = index = 1 << exponent; n > 0; n--)
                    expTable[index++] = (byte)exponent;

            }

            expTable[0] = 0;
        }
    }

    /**
     * Packs a 16-bit sample into one inverted mu-law byte: the sign goes in bit 7, a 3-bit segment
     * in bits 4–6 and 4 mantissa bits below. For 1000: 1000 + 132 = 1132, 1132 >> 7 = 8 gives
     * segment 3, the mantissa is (1132 >> 6) & 15 = 1, and the code is ~0x31 & 0xff = 0xCE.
     */
    private static byte encodeMuLaw(int sample)
    {
        int sign;
        if(sample < 0)
        {
            sign = 128;
            sample = -sample;
        } else
        {
            sign = 0;
        }
        // The bias of 132 before the exponent lookup; the clamp keeps sample >> 7 within the
        // 256-entry table.
        sample += 132;
        if(sample > 32767)
            sample = 32767;
        int exponent = expTable[sample >> 7];
        int code = ~(sign | exponent << 4 | sample >> exponent + 3 & 0xf) & 0xff;
        // Large negative samples near full scale give an all-zero code, which is replaced by 2.
        if(code == 0)
            code = 2;
        return (byte)code;
    }

    // decodes the ADPCM data and resamples it to 8 kHz mu-law
    private byte[] decodeAndResample()
    {
        // Rewinds to startOffset and reads the code width through skipBlock(0). It then decodes up
        // to 2048 frames at a time into block and picks output bytes with a 16.16 position that
        // advances by rate / 16000 per byte. At 11025 Hz that is 45158 / 65536, about 0.689 source
        // frames per byte.
        int step = 0;
        int position = 0;
        int outPos = 0;
        // 16.16 fixed-point step through the source samples
        switch(RATES[flags >> 2 & 3])
        {
        default:
            break;

        case 11025:
            step = 45158;
            break;

        case 22050:
            step = 90316;
            break;

        case 44100:
            step = 180633;
            break;

        case 88200:
            step = 361267;
            break;
        }
        readPos = startOffset;
        byte block[] = new byte[2048];
        skipBlock(0);
        byte output[] = new byte[outLength];
        int remaining = dataLength;
        while(remaining > 0) 
        {
            int blockEnd;
            if(remaining > 2048)
            {
                decodeBlock(block, 2048);
                // 2048 << 16, the end of a full block in 16.16 form.
                blockEnd = 0x8000000;
            } else
            {
                decodeBlock(block, remaining);
                // For the last block the loop stops before the final frame; that frame is written
                // directly to the last output byte below.
                blockEnd = remaining - 1 << 16;
            }
            while(position < blockEnd && outPos < outLength)
            {
                output[outPos++] = block[position >> 16];
                position += step;
            }
            // After a full block, subtracting the block length carries the fractional overshoot
            // into the next block.
            if(remaining <= 2048)
                output[outLength - 1] = block[remaining - 1];
            else
                position -= 0x8000000;
            remaining -= 2048;
        }
        return output;
    }

    /**
     * Appends whole bytes below the unread bits until more than 24 are buffered. Reads never ask
     * for more than 16 bits, so older consumed bits can fall off the top.
     */
    private void fillBits()
    {
        while(bitCount <= 24) 
        {
            bitBuffer = bitBuffer << 8 | inputData[readPos++] & 0xff;
            bitCount += 8;
        }
    }

    /**
     * Shifting left by 32 - bitCount drops the consumed bits, and the shift right by 32 - n keeps
     * the top n. For example, with bitCount 10 and n 4 it returns buffer bits 9..6 and leaves 6
     * bits unread.
     */
    private int readBitsUnsigned(int n)
    {
        if(bitCount < n)
            fillBits();
        // Takes the oldest n buffered bits; the unsigned shift zero-fills.
        int value = bitBuffer << 32 - bitCount >>> 32 - n;
        bitCount -= n;
        return value;
    }

    /**
     * Same as readBitsUnsigned, but the arithmetic shift sign-extends, so a 16-bit 0xFFFF reads as
     * -1.
     */
    private int readBitsSigned(int n)
    {
        if(bitCount < n)
            fillBits();
        int value = bitBuffer << 32 - bitCount >> 32 - n;
        bitCount -= n;
        return value;
    }

    /**
     * Up to 32 bits are read off in pieces of at most 16. A longer skip drops the buffered bits,
     * moves readPos by whole bytes and reads the leftover n & 7 bits.
     */
    private void skipBits(int n)
    {
        if(n <= 32)
        {
            int chunk;
            for(; n > 0; n -= chunk)
            {
                chunk = Math.min(16, n);
                readBitsUnsigned(chunk);
            }

        } else
        {
            n -= bitCount;
            bitCount = 0;
            readPos += n / 8;
            readBitsUnsigned(n & 7);
        }
    }

    /**
     * Passes over frames without keeping output: whole 4096-frame blocks are skipped by bit count,
     * and the rest is decoded into a scratch array so the predictor state stays in step.
     */
    private void skipBlock(int samples)
    {
        if(blockBits == 0)
            blockBits = readBitsUnsigned(2) + 2;
        int count = sampleIndex & 0xfffff000;
        if(count > 0 && samples > count + sampleIndex)
        {
            sampleIndex += count;
            samples -= count;
            int bits = count * blockBits;
            if(stereo)
                bits *= 2;
            skipBits(bits);
        }
        count = samples >> 12;
        // A block holds a 16-bit predictor and a 6-bit step index, then 4095 codes; for 4-bit mono
        // that is 22 + 4095 × 4 = 16402 bits.
        count *= 22 + 4095 * blockBits;
        if(stereo)
            count *= 2;
        skipBits(count);
        byte scratch[] = new byte[2048];
        int chunk = 1024;
        if(stereo)
            chunk = 512;
        int rest = samples & 0xfff;
        while(rest > 0) 
        {
            int n = Math.min(chunk, rest);
            decodeBlock(scratch, n + n);
            rest -= n;
        }
    }

    /**
     * Writes count frames into out as one mu-law byte each, continuing from the predictor, step
     * index and sampleIndex left by the previous call; out must hold at least count bytes.
     */
    private void decodeBlock(byte out[], int count)
    {
        int outPos = 0;
        if(blockBits == 0)
            blockBits = readBitsUnsigned(2) + 2;
        int indexTable[] = INDEX_TABLES[blockBits - 2];
        // topBit is the highest magnitude bit of a code and signBit its sign bit; for 4-bit codes
        // topBit = 4 and signBit = 8.
        int topBit = 1 << blockBits - 2;
        int signBit = 1 << blockBits - 1;
        if(!stereo)
        {
            // Channel-0 state is copied to locals and written back after the loop.
            int predictor = predictors[0];
            int stepIndex = stepIndexes[0];
            int code = 0;
            int sample = sampleIndex;
            while(count-- > 0) 
            {
                sample++;
                // every 4096 samples a raw predictor and step index start a new block
                if((sample & 0xfff) == 1)
                {
                    predictor = readBitsSigned(16);
                    out[outPos++] = encodeMuLaw(predictor);
                    stepIndex = readBitsUnsigned(6);
                } else
                {
                    // Each set magnitude bit adds the step halved that many times, and the last
                    // halved step is added after the loop. For 4-bit code 0101 with step 16 that
                    // is 16 + 4 + 2 = 22, and the index then moves by INDEX_4BIT[5] = 4.
                    code = readBitsUnsigned(blockBits);
                    int step = STEP_TABLE[stepIndex];
                    int diff = 0;
                    for(int bit = topBit; bit != 0;)
                    {
                        if((code & bit) != 0)
                            diff += step;
                        step >>= 1;
                        bit >>= 1;
                    }

                    diff += step;
                    if((code & signBit) != 0)
                        predictor -= diff;
                    else
                        predictor += diff;
                    // Masking off the sign bit indexes the table by magnitude alone; the clamp
                    // keeps the next STEP_TABLE lookup in range.
                    stepIndex += indexTable[code & ~signBit];
                    if(stepIndex < 0)
                        stepIndex = 0;
                    else
                    if(stepIndex > 88)
                        stepIndex = 88;
                    // The cast to short detects a predictor outside the 16-bit range, which then
                    // saturates at 32767 or -32768.
                    if(predictor != (short)predictor)
                        predictor = predictor >= 0 ? 0x7fff : -32768;
                    out[outPos++] = encodeMuLaw(predictor);
                }
            }
            predictors[0] = predictor;
            stepIndexes[0] = stepIndex;
            sampleIndex = sample;
            return;
        }
        // stereo: both channels are decoded and mixed down to mono
        int code = -1;
        int mixed = 0;
        while(count-- > 0) 
        {
            // Here sampleIndex is updated directly. Each frame reads channel 0 and then channel 1,
            // whether from the block header or as codes.
            sampleIndex++;
            if((sampleIndex & 0xfff) == 1)
            {
                for(int channel = 0; channel < 2; channel++)
                {
                    predictors[channel] = readBitsSigned(16);
                    if(channel == 0)
                    {
                        mixed = predictors[channel];
                    } else
                    {
                        // + binds before >>, so this is the average of both channels, e.g. 1000
                        // and -200 give 400.
                        mixed = mixed + predictors[channel] >> 1;
                        out[outPos++] = encodeMuLaw(mixed);
                    }
                    stepIndexes[channel] = readBitsUnsigned(6);
                }

            } else
            {
                for(int channel = 0; channel < 2; channel++)
                {
                    code = readBitsUnsigned(blockBits);
                    int step = STEP_TABLE[stepIndexes[channel]];
                    int diff = 0;
                    int bit = topBit;
                    while(bit != 0) 
                    {
                        if((code & bit) != 0)
                            diff += step;
                        step >>= 1;
                        bit >>= 1;
                    }
                    diff += step;
                    if((code & signBit) != 0)
                        predictors[channel] -= diff;
                    else
                        predictors[channel] += diff;
                    stepIndexes[channel] += indexTable[code & ~signBit];
                    if(stepIndexes[channel] < 0)
                        stepIndexes[channel] = 0;
                    else
                    if(stepIndexes[channel] > 88)
                        stepIndexes[channel] = 88;
                    if(predictors[channel] != (short)predictors[channel])
                        predictors[channel] = predictors[channel] >= 0 ? 0x7fff : -32768;
                    if(channel == 0)
                    {
                        mixed = predictors[channel];
                    } else
                    {
                        mixed = mixed + predictors[channel] >> 1;
                        out[outPos++] = encodeMuLaw(mixed);
                    }
                }

            }
        }
    }




}
