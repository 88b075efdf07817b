/*
 * Loads a PNG resource as raw bytes, overwrites one colour in its PLTE chunk and rewrites that
 * chunk's CRC, so the platform decodes the recoloured bytes as an image. The constructor reads the
 * stream twice, first to measure the file through IEND, then to copy it, before patching; getImage
 * decodes the copy, and crc32 fills a static table on first use that all instances share.
 */
package com.fenravan.baonet;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class PngLoader
{
    private byte[] pngData = null;                
    private int dataLength = 0;
    private int paletteOffset = 0;
    private int paletteLength = 0;
    private static boolean crcReady = false;
    private static int[] crcTable = new int[256];

    /**
     * paletteEntries is laid out in four-byte groups, a palette index then red, green and blue,
     * but the loop reads only the first group; topIndex is not read.
     */
    PngLoader(String path, byte[] paletteEntries, int topIndex)
    {
        try
        {    
            InputStream rawStream = path.getClass().getResourceAsStream(path);
            DataInputStream dataStream = new DataInputStream(rawStream);
            dataLength = 8;
            rawStream.skip(dataLength);
            // walk the chunks up to IEND, remembering where the PLTE data starts
            boolean searching = true;
            while(searching)
            {
                int chunkLength = dataStream.readInt();
                int chunkType = dataStream.readInt();
                if(PLTE == chunkType)
                {
                    // Each chunk is a 4-byte length, 4-byte type, data and 4-byte CRC, so data
                    // begins 8 bytes into the chunk and the chunk spans length plus 12; the stream
                    // sits after the type, so skipping length plus 4 reaches the next chunk.
                    paletteOffset = dataLength + 8;
                    paletteLength = chunkLength;
                }
                dataLength += chunkLength + 12;
                rawStream.skip(chunkLength + 4);
                if(IEND == chunkType)
                {
                    searching = false;
                }
            }
            dataStream.close();
            // The second stream copies exactly the measured bytes, so anything after IEND is
            // dropped.
            pngData = new byte[dataLength];
            rawStream = path.getClass().getResourceAsStream(path);
            dataStream = new DataInputStream(rawStream);
            dataStream.readFully(pngData, 0, dataLength);
            dataStream.close();
        }
        catch(java.io.IOException e)
        {
            System.out.print((new StringBuffer()).append("ERROR while reading PNG ").append(path).append(":").append(e).append("\n").toString());
        }
        catch(Exception e)
        {
            System.out.print((new StringBuffer()).append("Error reading file: ").append(path).append("\n").append(e).append("\n").append(e.getMessage()).append("\n").toString());
    }
        if(0 != paletteOffset)
        {
            if(null != paletteEntries)
            {
                int i;
                for(i = 0; i <= 0; i++)
                {
                    int offset = i * 4;
                    int index;
                    // The patch is written only when its three bytes fit inside the palette data:
                    // index 2 needs bytes 6 to 8, so a palette of at least 9 bytes.
                    if((index = (paletteEntries[offset] & 255) * 3) + 3 > paletteLength)
    {
                        break;
                    }
    
                    index += paletteOffset;
                    pngData[index] = paletteEntries[offset + 1];
                    pngData[index + 1] = paletteEntries[offset + 2];
                    pngData[index + 2] = paletteEntries[offset + 3];
                }
            }
            // recompute the PLTE chunk CRC (type + data) after patching the palette
            int crc = crc32(pngData, paletteOffset - 4, paletteLength + 4);
            // Stored big-endian in the 4 bytes right after the palette data, the chunk's CRC
            // field.
            pngData[paletteOffset + paletteLength] = (byte)(crc >>> 24);
            pngData[paletteOffset + paletteLength + 1] = (byte)(crc >> 16);
            pngData[paletteOffset + paletteLength + 2] = (byte)(crc >> 8);
            pngData[paletteOffset + paletteLength + 3] = (byte)crc;
        }
    }
    public final Image getImage()
    {
        // Null when reading the resource failed.
        if(null == pngData)
        {
            return null;
        }
        return Image.createImage(pngData, 0, dataLength);
    }
    /**
     * CRC-32 as PNG defines it: the register starts at all ones, each byte passes through the
     * table, and the result is inverted.
     */
    private static int crc32(byte data[], int start, int len)
    {
        int n;
        if(!crcReady)
        {
            for(n = 0; n < 256; n++)
            {
                int c = n;
                for(int i = 0; i < 8; i++)
                {
                    if(1 == (c & 1))
                    {
                        c = -306674912 ^ (c >>> 1);
                    }
                    else
                    {
                        c >>>= 1;
                    }
                }
                crcTable[n] = c;
            }
            crcReady = true;
        }
        int crc = -1;
        for(n = start, len += start; n < len; n++)
        {
            crc = crcTable[(crc ^ data[n]) & 255] ^ (crc >>> 8);
        }
        return ~crc;
    }
    private static final int PLTE = 1347179589;
    private static final int IEND = 1229278788;
}
