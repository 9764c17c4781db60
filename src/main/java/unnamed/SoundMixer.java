/*
 * Serves one sound buffer as an input stream that repeats it. count is widened to data.length ×
 * repeats, pos counts bytes handed out across all repeats, and bufPos is the wrapping index into
 * the single buffer. The shared static Flash.streamsStopped makes every instance report end of
 * stream at once: StopAllStreams sets it and each new instance clears it.
 */
package unnamed;

import java.io.ByteArrayInputStream;

final class SoundMixer extends ByteArrayInputStream
{
    private int bufLength;
    private int bufPos;

    SoundMixer(byte[] data, int repeats)
    {
        // count is capped at 0x7fffffff, so 1000 bytes × 3 repeats gives 3000, and a huge product
        // cannot overflow.
        super(data);
        // a negative repeat count loops practically forever
        if(repeats < 0)
            count = 0x7fffffff;
        else
            count = (int)Math.min(0x7fffffffL, (long)data.length * repeats);
        bufLength = data.length;
        // Clearing the shared flag lets every stream play again, not only this one.
        Flash.streamsStopped = false;
    }

    public synchronized int read()
    {
        if(Flash.streamsStopped)
            return -1;
        if(pos < count)
        {
            pos++;
            if(bufPos >= bufLength)
                bufPos = 0;
            return buf[bufPos++] & 255;
        } else
        {
            return -1;
        }
    }

    /**
     * Copies only up to the buffer end and leaves pos alone; it returns -1 when bufPos is already
     * at the end, so the caller can wrap.
     */
    private int readChunk(byte b[], int off, int len)
    {
        if(bufPos >= bufLength)
            return -1;
        if(bufPos + len > bufLength)
            len = bufLength - bufPos;
        if(len <= 0)
            return 0;
        System.arraycopy(buf, bufPos, b, off, len);
        bufPos += len;
        return len;
    }

    public synchronized int read(byte b[], int off, int len)
    {
        if(Flash.streamsStopped)
            return -1;
        if(pos >= count)
            return -1;
        if(pos + len > count)
            len = count - pos;
        if(len <= 0)
            return 0;
        // A request that crosses the buffer end is split. For len 500 at bufPos 800 of 1000 it
        // copies 200, gets -1 and wraps, then copies 300.
        if(bufPos + len > bufLength)
        {
            int done = 0;
            while(done < len) 
            {
                int n = readChunk(b, off + done, len - done);
                if(n < 0)
                {
                    bufPos = 0;
                } else
                {
                    done += n;
                }
            }
        } else
        {
            System.arraycopy(buf, bufPos, b, off, len);
            bufPos += len;
        }
        pos += len;
        return len;
    }

    /**
     * Moves both counters and brings bufPos back under bufLength by repeated subtraction; a
     * negative n returns 0 without moving.
     */
    public synchronized long skip(long n)
    {
        if(Flash.streamsStopped)
            return 0L;
        if(pos + n > count)
            n = count - pos;
        if(n < 0L)
            return 0L;
        pos += (int)n;
        bufPos += (int)n;
        while(bufPos >= bufLength) 
            bufPos -= bufLength;
        return n;
    }

    public synchronized int available()
    {
        if(Flash.streamsStopped)
            return 0;
        else
            return count - pos;
    }

    /**
     * Rewinds to the very start whatever the mark is, so the full repeat count plays again.
     */
    public synchronized void reset()
    {
        bufPos = 0;
        pos = 0;
    }

    public static synchronized void StopAllStreams()
    {
        Flash.streamsStopped = true;
    }
}
