package unnamed;

import java.applet.AudioClip;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import sun.audio.AudioPlayer;

/**
 * Holds one compressed sound and, after prepare(), its decoded 8-bit mu-law bytes; only one mixer
 * plays at a time per instance.
 */
final class Sound implements AudioClip
{
    private int flags;
    private int dataLength;
    private int outLength;
    private byte[] inputData;
    private int startOffset;
    private int readPos;
    private boolean stereo;
    private boolean prepared;
    private byte[] wavData;
    Sound other;
    int spare;
    /**
     * Indexed by bits 2-3 of the flags.
     */
    static final int[] RATES = {
        11025, 22050, 44100, 88200
    };
    static final int[] RATE_SHIFTS = {
        3, 2, 1, 0
    };
    private SoundMixer mixer;
    private static byte[] expTable;
    int bitBuffer;
    int bitCount;
    int blockBits;
    int sampleIndex;
    int[] predictors = new int[2];
    int[] stepIndexes = new int[2];
    /**
     * Step-index adjustments per code magnitude for 2- to 5-bit codes; INDEX_TABLES is indexed by
     * blockBits - 2.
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
     * 89 quantizer step sizes; the step index is always clamped to 0..88 to stay inside this
     * table.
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

    int getFlagBits()
    {
        // Keeps only bits 4-7 of the flags.
        return flags & 240;
    }

    Sound(int i, int j, byte abyte0[], int k)
    {
        flags = i;
        dataLength = j;
        inputData = abyte0;
        readPos = k;
        startOffset = k;
        // Bit 0 selects two interleaved channels.
        stereo = (flags & 1) != 0;
        initExpTable();
        // output length in 8 kHz samples
        switch(RATES[flags >> 2 & 3])
        {
        default:
            break;

        case 11025:
            // Rounds up, so a partial final output sample still gets a slot: 11025 source samples
            // give 16000 output samples.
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

    public synchronized void play(int i)
    {
        stop();
        if(wavData != null)
        {
            mixer = new SoundMixer(wavData, i);
            AudioPlayer.player.start(mixer);
        }
    }

    public synchronized void play()
    {
        play(1);
    }

    synchronized void playRepeated(int i)
    {
        if(wavData != null)
        {
            mixer = new SoundMixer(wavData, i);
            AudioPlayer.player.start(mixer);
        }
    }

    synchronized void playOnce()
    {
        playRepeated(1);
    }

    synchronized void playIfIdle(int i)
    {
        if(mixer != null && mixer.available() > 0)
        {
            return;
        } else
        {
            stop();
            if(wavData != null)
            {
                mixer = new SoundMixer(wavData, i);
                AudioPlayer.player.start(mixer);
            }
            return;
        }
    }

    synchronized void playIfIdle()
    {
        playIfIdle(1);
    }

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
     * Removes the mixer from the player before closing it; a close failure is ignored because the
     * mixer is dropped either way.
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
            catch(IOException ioexception) { }
            mixer = null;
        }
    }

    synchronized boolean prepare()
    {
        // Decoding happens once; later calls return at once.
        if(prepared)
            return true;
        wavData = decodeAndResample();
        if(wavData == null)
            return false;
        ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream(0);
        DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
        try
        {
            // The header fields after the magic are header offset, data size (outLength bytes),
            // encoding 1 (8-bit mu-law), 8000 Hz and one channel.
            dataoutputstream.writeInt(0x2e736e64); // ".snd" magic
            dataoutputstream.writeInt(0);
            dataoutputstream.writeInt(outLength);
            dataoutputstream.writeInt(1);
            dataoutputstream.writeInt(8000);
            dataoutputstream.writeInt(1);
            dataoutputstream.writeInt(0);
        }
        catch(IOException ioexception)
        {
            return false;
        }
        byte abyte0[] = bytearrayoutputstream.toByteArray();
        for(int i = 0; i < 0; i++)
            wavData[i] = abyte0[i];

        prepared = true;
        return true;
    }

    void initExpTable()
    {
        // Built once and shared by all instances.
        if(expTable == null)
        {
            expTable = new byte[256];
            for(int i = 0; i < 8; i++)
            {
                int k;
                // Fills entries 2^i .. 2^(i+1)-1 with i, so each entry is the index of the highest
                // set bit, e.g. expTable[200] = 7.
                for(int j = k = 1 << i; j > 0; j--)
                    expTable[k++] = (byte)i;

            }

            expTable[0] = 0;
        }
    }

    private static byte encodeMuLaw(int i)
    {
        int j;
        if(i < 0)
        {
            j = 128;
            i = -i;
        } else
        {
            j = 0;
        }
        // The bias of 132 before the exponent lookup; the clamp keeps i >> 7 within the 256-entry
        // table.
        i += 132;
        if(i > 32767)
            i = 32767;
        int k = expTable[i >> 7];
        // Sign, 3-bit exponent and 4-bit mantissa, inverted as mu-law requires.
        int l = ~(j | k << 4 | i >> k + 3 & 0xf) & 0xff;
        // An all-zero result byte is never returned; 2 is used in its place.
        if(l == 0)
            l = 2;
        return (byte)l;
    }

    // decodes the ADPCM data and resamples it to 8 kHz mu-law
    private byte[] decodeAndResample()
    {
        int i = 0;
        int j = 0;
        int k = 0;
        int l = 0;
        int i1 = outLength;
        // 16.16 fixed-point step through the source samples
        switch(RATES[flags >> 2 & 3])
        {
        default:
            break;

        case 11025:
            // Source-to-output ratio in 16.16 fixed point: 11025 / 16000 * 65536 is about 45158.
            i = 45158;
            break;

        case 22050:
            i = 90316;
            break;

        case 44100:
            i = 180633;
            break;

        case 88200:
            i = 361267;
            break;
        }
        readPos = startOffset;
        byte abyte0[] = null;
        // Decodes at most 2048 source samples at a time into this buffer.
        if((abyte0 = new byte[2048]) == null)
            return null;
        // Reads the code-width header and resets the stream to its first sample.
        skipBlock(0);
        byte abyte1[] = null;
        if((abyte1 = new byte[outLength]) == null)
            return null;
        int j1 = dataLength;
        while(j1 > 0) 
        {
            int k1;
            if(j1 > 2048)
            {
                decodeBlock(abyte0, 2048);
                // 2048 << 16, the fixed-point end of a full chunk.
                k1 = 0x8000000;
            } else
            {
                decodeBlock(abyte0, j1);
                // Last sample of the final chunk in 16.16; the final output slot is filled
                // separately below.
                k1 = j1 - 1 << 16;
            }
            while(j < k1 && l < i1)
            {
                abyte1[l++] = abyte0[j >> 16];
                j += i;
            }
            if(j1 <= 2048)
                abyte1[outLength - 1] = abyte0[j1 - 1];
            else
                j -= 0x8000000;
            j1 -= 2048;
        }
        return abyte1;
    }

    private void fillBits()
    {
        // Loads whole bytes most significant first until more than 24 bits are buffered, so a read
        // of up to 16 bits always fits in the 32-bit buffer.
        while(bitCount <= 24) 
        {
            bitBuffer = bitBuffer << 8 | inputData[readPos++] & 0xff;
            bitCount += 8;
        }
    }

    private int readBitsUnsigned(int i)
    {
        if(bitCount < i)
            fillBits();
        // Takes the oldest i buffered bits; the unsigned shift zero-fills.
        int j = bitBuffer << 32 - bitCount >>> 32 - i;
        bitCount -= i;
        return j;
    }

    private int readBitsSigned(int i)
    {
        if(bitCount < i)
            fillBits();
        // Arithmetic shift sign-extends the top bit of the field.
        int j = bitBuffer << 32 - bitCount >> 32 - i;
        bitCount -= i;
        return j;
    }

    private void skipBits(int i)
    {
        // Up to 32 bits are skipped in 16-bit reads; larger counts drop the buffer and jump whole
        // bytes, then read the leftover 0-7 bits.
        if(i <= 32)
        {
            int j;
            for(; i > 0; i -= j)
            {
                j = Math.min(16, i);
                readBitsUnsigned(j);
            }

        } else
        {
            i -= bitCount;
            bitCount = 0;
            readPos += i / 8;
            readBitsUnsigned(i & 7);
        }
    }

    private void skipBlock(int i)
    {
        // The first two bits of the stream give the code width, 2 to 5 bits.
        if(blockBits == 0)
            blockBits = readBitsUnsigned(2) + 2;
        int j = sampleIndex & 0xfffff000;
        if(j > 0 && i > j + sampleIndex)
        {
            sampleIndex += j;
            i -= j;
            int k = j * blockBits;
            if(stereo)
                k *= 2;
            skipBits(k);
        }
        j = i >> 12;
        // Each 4096-sample block per channel is a 16-bit predictor, a 6-bit step index and 4095
        // codes: 22 + 4095 * blockBits bits.
        j *= 22 + 4095 * blockBits;
        if(stereo)
            j *= 2;
        skipBits(j);
        byte abyte0[] = new byte[2048];
        int k1 = 1024;
        if(stereo)
            k1 = 512;
        // Samples inside the target block are decoded rather than skipped, because the predictor
        // depends on every earlier code.
        int l = i & 0xfff;
        while(l > 0) 
        {
            int i1 = Math.min(k1, l);
            decodeBlock(abyte0, i1 + i1);
            l -= i1;
        }
    }

    private void decodeBlock(byte abyte0[], int i)
    {
        int k = 0;
        if(blockBits == 0)
            blockBits = readBitsUnsigned(2) + 2;
        int ai[] = INDEX_TABLES[blockBits - 2];
        // j1 is the highest magnitude bit of a code and j its sign bit; for 4-bit codes j1 = 4 and
        // j = 8.
        int j1 = 1 << blockBits - 2;
        int j = 1 << blockBits - 1;
        if(!stereo)
        {
            int k1 = predictors[0];
            int i2 = stepIndexes[0];
            int i3 = 0;
            int l1 = sampleIndex;
            while(i-- > 0) 
            {
                l1++;
                // every 4096 samples a raw predictor and step index start a new block
                if((l1 & 0xfff) == 1)
                {
                    k1 = readBitsSigned(16);
                    abyte0[k++] = encodeMuLaw(k1);
                    i2 = readBitsUnsigned(6);
                } else
                {
                    i3 = readBitsUnsigned(blockBits);
                    int l2 = STEP_TABLE[i2];
                    int k2 = 0;
                    // Adds the step shifted once per lower magnitude bit, plus a final
                    // eighth-style remainder; with step 7 and 4-bit code 0101 the difference is 7
                    // + 1 + 0 = 8.
                    for(int i4 = j1; i4 != 0;)
                    {
                        if((i3 & i4) != 0)
                            k2 += l2;
                        l2 >>= 1;
                        i4 >>= 1;
                    }

                    k2 += l2;
                    if((i3 & j) != 0)
                        k1 -= k2;
                    else
                        k1 += k2;
                    i2 += ai[i3 & ~j];
                    if(i2 < 0)
                        i2 = 0;
                    else
                    if(i2 > 88)
                        i2 = 88;
                    // Saturates the predictor to the 16-bit range.
                    if(k1 != (short)k1)
                        k1 = k1 >= 0 ? 0x7fff : -32768;
                    abyte0[k++] = encodeMuLaw(k1);
                }
            }
            // Predictor, step index and sample count persist so the next call continues where this
            // one stopped.
            predictors[0] = k1;
            stepIndexes[0] = i2;
            sampleIndex = l1;
            return;
        }
        // stereo: both channels are decoded and mixed down to mono
        int j3 = -1;
        int l3 = 0;
        while(i-- > 0) 
        {
            sampleIndex++;
            if((sampleIndex & 0xfff) == 1)
            {
                for(int j4 = 0; j4 < 2; j4++)
                {
                    predictors[j4] = readBitsSigned(16);
                    if(j4 == 0)
                    {
                        l3 = predictors[j4];
                    } else
                    {
                        // Output is the average of both channels, one byte per stereo sample pair.
                        l3 = l3 + predictors[j4] >> 1;
                        abyte0[k++] = encodeMuLaw(l3);
                    }
                    stepIndexes[j4] = readBitsUnsigned(6);
                }

            } else
            {
                for(int k4 = 0; k4 < 2; k4++)
                {
                    j3 = readBitsUnsigned(blockBits);
                    int i5 = STEP_TABLE[stepIndexes[k4]];
                    int j5 = 0;
                    int k3 = j1;
                    while(k3 != 0) 
                    {
                        if((j3 & k3) != 0)
                            j5 += i5;
                        i5 >>= 1;
                        k3 >>= 1;
                    }
                    j5 += i5;
                    if((j3 & j) != 0)
                        predictors[k4] -= j5;
                    else
                        predictors[k4] += j5;
                    stepIndexes[k4] += ai[j3 & ~j];
                    if(stepIndexes[k4] < 0)
                        stepIndexes[k4] = 0;
                    else
                    if(stepIndexes[k4] > 88)
                        stepIndexes[k4] = 88;
                    if(predictors[k4] != (short)predictors[k4])
                        predictors[k4] = predictors[k4] >= 0 ? 0x7fff : -32768;
                    if(k4 == 0)
                    {
                        l3 = predictors[k4];
                    } else
                    {
                        l3 = l3 + predictors[k4] >> 1;
                        abyte0[k++] = encodeMuLaw(l3);
                    }
                }

            }
        }
    }




}
