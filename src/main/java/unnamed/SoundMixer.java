package unnamed;

import java.io.ByteArrayInputStream;

/**
 * Replays one byte array a set number of times; pos and count track total bytes delivered across
 * all repeats, bufPos the position within the array.
 */
final class SoundMixer extends ByteArrayInputStream
{
    private int bufLength;
    private int bufPos;

    SoundMixer(byte[] abyte0, int i)
    {
        super(abyte0);
        // a negative repeat count loops practically forever
        if(i < 0)
            count = 0x7fffffff;
        else
            count = (int)Math.min(0x7fffffffL, (long)abyte0.length * i);
        // count is the total length over all repeats, e.g. 1000 bytes played 3 times give 3000.
        bufLength = abyte0.length;
        Flash.streamsStopped = false;
    }

    public synchronized int read()
    {
        if(Flash.streamsStopped)
            return -1;
        if(pos < count)
        {
            pos++;
            // Wraps to the start of the array for the next repeat.
            if(bufPos >= bufLength)
                bufPos = 0;
            return buf[bufPos++] & 255;
        } else
        {
            return -1;
        }
    }

    private int readChunk(byte abyte0[], int i, int j)
    {
        // Returns -1 at the end of the array so the caller can wrap.
        if(bufPos >= bufLength)
            return -1;
        if(bufPos + j > bufLength)
            j = bufLength - bufPos;
        if(j <= 0)
            return 0;
        System.arraycopy(buf, bufPos, abyte0, i, j);
        bufPos += j;
        return j;
    }

    public synchronized int read(byte abyte0[], int i, int j)
    {
        if(Flash.streamsStopped)
            return -1;
        if(pos >= count)
            return -1;
        // Never reads past the total length across all repeats.
        if(pos + j > count)
            j = count - pos;
        if(j <= 0)
            return 0;
        // A request crossing the end of the array is copied in pieces, wrapping bufPos to 0
        // between them.
        if(bufPos + j > bufLength)
        {
            int k = 0;
            while(k < j) 
            {
                int l = readChunk(abyte0, i + k, j - k);
                if(l < 0)
                {
                    bufPos = 0;
                } else
                {
                    k += l;
                }
            }
        } else
        {
            System.arraycopy(buf, bufPos, abyte0, i, j);
            bufPos += j;
        }
        pos += j;
        return j;
    }

    public synchronized long skip(long l)
    {
        if(Flash.streamsStopped)
            return 0L;
        if(pos + l > (long)count)
            l = count - pos;
        if(l < 0L)
            return 0L;
        pos += (int)l;
        // Advances the array position modulo its length to stay aligned with pos.
        bufPos += (int)l;
        while(bufPos >= bufLength) 
            bufPos -= bufLength;
        return l;
    }

    public synchronized int available()
    {
        if(Flash.streamsStopped)
            return 0;
        else
            return count - pos;
    }

    public synchronized void reset()
    {
        // Restarts from the first repeat, not from a mark.
        bufPos = 0;
        pos = 0;
    }

    public static synchronized void StopAllStreams()
    {
        Flash.streamsStopped = true;
    }
}
