/*
 * Reads numbered entries from a packed resource stream: a big-endian 16-bit entry count, one
 * big-endian 16-bit size per entry, then the entry bytes back to back. The header is parsed by the
 * first public call, after which reads move forward through one open stream, tracking the current
 * entry and byte position; seeking backwards reopens the stream. The entry last read by readEntry
 * stays in buffer, which the unsigned and int helpers decode.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public class ResourceArchive
{

    private String resourcePath;
    private int entryCount;
    private int entryOffsets[];
    private short entrySizes[];
    private int entryIndex;
    private int readPosition;
    private int dataStart;
    private int bufferedPosition;
    private InputStream stream;
    private boolean opened;
    public byte buffer[];

    public ResourceArchive(String path)
    {
        resourcePath = path;
    }

    private void open()
    {
        try
        {
            stream = getClass().getResourceAsStream(resourcePath);
            entryCount = (stream.read() << 8) + stream.read();
            entryOffsets = new int[entryCount];
            entrySizes = new short[entryCount];
            // Data starts after the count and size fields: with 3 entries at byte 8, and each
            // offset is the previous one plus its size.
            int dOffset = (entryCount + 1) * 2;
            dataStart = dOffset;
            for(int index = 0; index < entryCount; index++)
            {
                entryOffsets[index] = dOffset;
                entrySizes[index] = (short)((stream.read() << 8) + stream.read());
                dOffset += entrySizes[index];
            }

            readPosition = dataStart;
            entryIndex = 0;
            bufferedPosition = 0;
            opened = true;
        }
        catch(Exception _ex) { }
    }

    public void close()
    {
        if(!opened)
            return;
        try
        {
            stream.close();
            stream = null;
            buffer = null;
            entryOffsets = null;
            entrySizes = null;
            opened = false;
        }
        catch(IOException _ex) { }
    }

    public byte[] readEntry()
    {
        if(!opened)
            open();
        try
        {
            int entrySize = entrySizes[entryIndex];
            int off = 0;
            buffer = null;
            buffer = new byte[entrySize];
            // read may return fewer bytes than asked, so it loops until the whole entry is in the
            // new buffer.
            for(; off < entrySize; off += stream.read(buffer, off, entrySize - off));
            readPosition += entrySize;
            entryIndex++;
            return buffer;
        }
        catch(IOException _ex)
        {
            return null;
        }
    }

    public final byte[] readEntryAt(int entry)
    {
        if(!opened)
            open();
        seek(entry);
        return readEntry();
    }
    
    /**
     * Fills the caller's array with the current entry and returns its length; buf must be at least
     * that long.
     */
    public int readInto(byte[] buf)
    {
        if(!opened)
            open();
        try
        {
            int entrySize = entrySizes[entryIndex];
            int off = 0;
            for(; off < entrySize; off += stream.read(buf, off, entrySize - off));
            readPosition += entrySize;
            entryIndex++;
            return off;
        }
        catch(IOException _ex)
        {
            return 0;
        }
    }

    public void seek(int entry)
    {
        if(!opened)
            open();
        try
        {
            // Forward seeks skip from the current position; a backward seek reopens the stream,
            // which cannot rewind, and skips the absolute offset from byte 0. Seeking to the
            // current entry does nothing.
            if(entry > entryIndex)
            {
                skipBytes(entryOffsets[entry] - readPosition);
                entryIndex = entry;
            } else
            if(entry < entryIndex)
            {
                stream.close();
                stream = getClass().getResourceAsStream(resourcePath);
                int offset = entryOffsets[entry];
                readPosition = 0;
                skipBytes(offset);
                entryIndex = entry;
            }
        }
        catch(IOException _ex) { }
    }

    public boolean skipEntry()
    {
        if(!opened)
        {
            open();
        }
        try
        {
            if(entryIndex >= entryCount)
            {
                return false;
            }
            skipBytes(entrySizes[entryIndex]);
            entryIndex++;
            return true;
        }
        catch(IOException _ex)
        {
            return false;
        }
    }

    public final int getEntryCount()
    {
        if(!opened)
            open();
        return entryCount;
    }

    public final int readUnsignedByte(int off)
    {
        byte val = buffer[off];
        // Turns a signed byte into 0 to 255, so -1 becomes 255.
        return val >= 0 ? val : 256 + val;
    }

    public final int readUnsignedShort(int offset)
    {
        return ((buffer[offset] & 0xff) << 8) + (buffer[offset + 1] & 0xff);
    }

    public final int readInt(int offset)
    {
        // Big-endian; the top byte is unmasked so its sign carries into the result.
        return (buffer[offset] << 24) + ((buffer[offset + 1] & 0xff) << 16) + ((buffer[offset + 2] & 0xff) << 8) + (buffer[offset + 3] & 0xff);
    }

    private final void skipBytes(int n)
        throws IOException
    {
        long skipped;
        // skip may skip fewer bytes than asked, so it repeats until n bytes are passed.
        for(skipped = stream.skip(n); skipped < n; skipped += stream.skip(n - skipped));
        readPosition += n;
    }
}
