import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas
implements Runnable, PlayerListener
{
    public static int frameCounter2;
    public static String currentText;
    public static boolean finished;
    public static int counters[] = new int[5];

    public static int animFrameIds[] = {
        1322, 1323, 1324, 1319, 1320,
        1321, 1318, 1325, 1326, 1327,
        1334, 1335, 1336, 1337, 1412,
        1328, 1329, -1, 1331, -1,
        1333, 1338, 1339, 1340, 1155,
        1342, -1, -1, -1, 1346,
        1347, 1143, 1358 };

    public static DataInputStream dataStream;
    public static Image backgroundImage;
    public static boolean loadedFlags[] = new boolean[10];
    public static byte compressedData[];
    // range decoder state: current range and code value
    public static long packedLongA;
    public static long code;

    public static byte outputBuffer[];
    private static short probabilities[];

    private static int decodeMatchedLiteral(int symbolOffset, byte matchByte)
    {
        int symbol = 1;
        do
        {
            int matchBit = (matchByte >> 7) & 1;
            matchByte = (byte)(matchByte << 1);
            // Bits use the match-byte tables at +0x100 or +0x200 until the first mismatch, then
            // fall back to the plain literal tables.
            int bit = decodeBit(symbolOffset + ((1 + matchBit) << 8) + symbol);
            symbol = (symbol << 1) | bit;
            if (matchBit != bit)
            {
                while (symbol < 256)
                    symbol = (symbol << 1) | decodeBit(symbolOffset + symbol);
                break;
            }
        }
        while (symbol < 256);
        return symbol;
    }

    private static int decodeLiteral(int symbolOffset)
    {
        int symbol;
        for(symbol = 1; (symbol = (symbol << 1) | decodeBit(symbolOffset + symbol)) < 256;);
        return symbol;
    }

    private static int decodeBitTree(int symbolOffset, int numBits)
    {
        int symbol = 1;
        for(int n = numBits; n > 0; n--)
            symbol = (symbol << 1) + decodeBit(symbolOffset + symbol);

        // Removes the leading marker bit; with 6 bits the tree index 64..127 becomes 0..63.
        return symbol - (1 << numBits);
    }

    private static int decodeLength(int symbolOffset, int posState)
    {
        if(decodeBit(symbolOffset + 0) == 0)
            return decodeBitTree((symbolOffset + 2) + (posState << 3), 3);
        if(decodeBit(symbolOffset + 1) == 0)
            return 8 + decodeBitTree((symbolOffset + 2 + 128) + (posState << 3), 3);
        else
            return 16 + decodeBitTree(symbolOffset + 2 + 256, 8);
    }

    private static int decodeReverseBits(int symbolOffset, int numBits)
    {
        int symbol = 1;
        int result = 0;
        for(int bitIndex = 0; bitIndex < numBits; bitIndex++)
        {
            int bit = decodeBit(symbolOffset + symbol);
            symbol = (symbol << 1) + bit;
            result |= bit << bitIndex;
        }

        return result;
    }

    private static int decodeDirectBits(int numBits)
    {
        long range = packedLongA;
        long currentCode = code;
        int result = 0;
        for (int i = numBits; i > 0; i--)
        {
            range >>= 1;
            result <<= 1;
            if(currentCode >= range)
            {
                currentCode -= range;
                result |= 1;
            }
            // Once the range falls below 2^24 another input byte is shifted in to keep precision.
            if(range < 0x1000000L)
            {
                range <<= 8;
                currentCode = (currentCode << 8) | readInputByte();
            }
        }

        packedLongA = range;
        code = currentCode;
        return result;
    }

    // LZMA-style decoding of the input into outputBuffer
    private static void decodeStream(int aProbs, int literalContextBits, int literalPosBits,
                                     int numPosBits, byte input[], int decodedStreamLength)
    {
        int inputLength = input.length;
        // Probability count is 1846 fixed slots plus 768 per literal context; with lc = 3 and lp =
        // 0 that is 1846 + 6144 = 7990.
        int p1 = 1846 + (768 << literalContextBits + literalPosBits);
        short probs[] = probabilities;
        int state = 0;
        int isRepWithMatchLen = 0;
        int previousByte = 0;
        int distance0 = 1;
        int distance1 = 1;
        int distance2 = 1;
        int distance3 = 1;
        int j = 0;
        int posMask = (1 << numPosBits) - 1;
        int literalPosMask = (1 << literalPosBits) - 1;
        int len = 0;
        // aProbs is a byte count, so the table must hold at least two bytes per probability or
        // nothing is decoded.
        if(aProbs < p1 * 2)
            return;
        for(int k = 0; k < p1; k++)
            probs[k] = 1024;

        initRangeDecoder(input, inputLength);
        while(j < decodedStreamLength)
        {
            int posState = j & posMask;
            if(decodeBit(0 + (state << 4) + posState) == 0)
            {
                // The literal table is picked by the low lp bits of the position and the top lc
                // bits of the previous byte; with lc = 3, byte 0xE5 gives context 7.
                int literalStateOffset = 1846 + 768 * (((j & literalPosMask) << literalContextBits)
                        + ((previousByte & 0xff) >> 8 - literalContextBits));
                if(state < 4)
                    state = 0;
                else if(state < 10)
                    state -= 3;
                else
                    state -= 6;
                // A literal right after a match is coded against the byte at the last match
                // distance.
                if(isRepWithMatchLen != 0)
                {
                    previousByte = decodeMatchedLiteral(literalStateOffset, outputBuffer[j - distance0]) & 0xff;
                    isRepWithMatchLen = 0;
                } else
                    previousByte = decodeLiteral(literalStateOffset) & 0xff;
                outputBuffer[j++] = (byte)previousByte;
                continue;
            }
            isRepWithMatchLen = 1;
            if(decodeBit(192 + state) == 1)
            {
                if(decodeBit(204 + state) == 0)
                {
                    if(decodeBit(240 + (state << 4) + posState) == 0)
                    {
                        // single byte repeated from the last distance
                        state = state < 7 ? 9 : 11;
                        previousByte = outputBuffer[j - distance0] & 0xff;
                        outputBuffer[j++] = (byte)previousByte;
                        continue;
                    }
                } else
                {
                    int distance;
                    if(decodeBit(216 + state) == 0)
                    {
                        distance = distance1;
                    } else
                    {
                        if(decodeBit(228 + state) == 0)
                            distance = distance2;
                        else
                        {
                            distance = distance3;
                            // Reusing an older distance moves it to the front and shifts the newer
                            // ones back one slot.
                            distance3 = distance2;
                        }
                        distance2 = distance1;
                    }
                    distance1 = distance0;
                    distance0 = distance;
                }
                len = decodeLength(1332, posState);
                state = state < 7 ? 8 : 11;
            } else
            {
                // A fresh match pushes the previous distances down; the oldest is dropped.
                distance3 = distance2;
                distance2 = distance1;
                distance1 = distance0;
                state = state < 7 ? 7 : 10;
                len = decodeLength(818, posState);
                // Match length picks one of four 64-entry slot tables, lengths of 3 and more
                // sharing the last.
                int posSlot = decodeBitTree(432 + ((len < 4 ? len : 3) << 6), 6);
                if(posSlot >= 4)
                {
                    int numDirectBits = (posSlot >> 1) - 1;
                    // For posSlot 9: 3 extra bits, base (2|1) << 3 = 24, so distances 24..31
                    // before the +1 below.
                    int base = (2 | posSlot & 1) << numDirectBits;
                    if(posSlot < 14)
                        distance0 = base + decodeReverseBits(688 + base - posSlot - 1, numDirectBits);
                    else
                        distance0 = (base + (decodeDirectBits(numDirectBits - 4) << 4)) + decodeReverseBits(802, 4);
                } else
                {
                    distance0 = posSlot;
                }
                // Distances are stored one-based, so j - distance0 addresses the byte distance0
                // back.
                distance0++;
            }
            // Encoded lengths start at 0, so copies run 2..273 bytes.
            len += 2;
            do
            {
                previousByte = outputBuffer[j - distance0] & 0xff;
                outputBuffer[j++] = (byte)previousByte;
            } while(--len > 0 && j < decodedStreamLength);
        }
    }

    private static void decodeProperties(byte abyte0[])
    throws Exception
    {
        byte props[] = new byte[13];
        byte input[] = new byte[abyte0.length - 13];
        System.arraycopy(abyte0, 0, props, 0, 13);
        System.arraycopy(abyte0, 13, input, 0, input.length);
        int propertiesArray[] = new int[5];
        for(int i = 0; i < 5; i++)
            propertiesArray[i] = props[i] & 0xff;

        int decodedStreamLength = 0;
        // Output length is the little-endian 32-bit value in header bytes 5..8.
        for(int j = 0; j < 4; j++)
            decodedStreamLength += (props[j + 5] & 0xff) << (j << 3);

        int k = propertiesArray[0];
        int numPosBits = 0;
        // The properties byte packs (pb * 5 + lp) * 9 + lc; for example 0x5D = 93 gives pb = 2,
        // then 3 leaves lp = 0 and lc = 3.
        for(; k >= 45; k -= 45)
            numPosBits++;

        int numLiteralPosBits = 0;
        for(; k >= 9; k -= 9)
            numLiteralPosBits++;

        int numLiteralContextBits = k;
        int numLiterals = 1846 + (768 << numLiteralContextBits + numLiteralPosBits);
        outputBuffer = new byte[decodedStreamLength];
        probabilities = new short[numLiterals];
        decodeStream(
                numLiterals * 2, numLiteralContextBits,
                numLiteralPosBits, numPosBits, input, decodedStreamLength);
        probabilities = null;
        compressedData = null;
        System.gc();
    }

    public static InputStream openCompressedResource(String resourceName)
    {
        try
        {
            DataInputStream bis = new DataInputStream(resourceName.getClass().getResourceAsStream(resourceName));
            // Resource layout is a four-byte length followed by that many bytes of compressed
            // data.
            byte data[] = new byte[bis.readInt()];
            bis.readFully(data);
            bis.close();
            decodeProperties(data);
            ByteArrayInputStream bais = new ByteArrayInputStream(outputBuffer);
            // The stream keeps its own reference, so clearing the field frees nothing it still
            // reads.
            outputBuffer = null;
            return bais;
        }
        catch(Exception e)
        {
            // Any read or decode failure yields null, which callers must handle.
            return null;
        }
    }
}
