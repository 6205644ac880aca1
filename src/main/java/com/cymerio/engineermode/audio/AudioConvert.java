/*
 * Converts a raw PCM file into a WAV file. pcm2wav measures the input and writes a 44-byte
 * RIFF/WAVE header whose multi-byte fields are byte-swapped into little-endian order. It then
 * copies the PCM bytes after the header in 10 KB chunks. It returns true once the input is used
 * up, or false on any exception after closing whichever streams were opened.
 */
package com.cymerio.engineermode.audio;

import android.media.AudioFormat;

import com.cymerio.engineermode.utils.LogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

public class AudioConvert {
    private static final String TAG = "AudioConvert";

    public static boolean pcm2wav(String inPath, String outPath, int channelconfig, int samplerate,
            Short audiotype) {
        RandomAccessFile outfile = null;
        FileInputStream infile = null;
        try {
            infile = new FileInputStream(inPath);
            // The count from available() is taken as the whole PCM payload size and is written
            // into both size fields of the header.
            int len = infile.available();
            LogUtil.d(TAG, "in.available():" + len);
            int totalAudioLen = len;
            // The RIFF size counts everything after its own 8-byte header, which is the 36
            // remaining header bytes plus the data; for example, 32000 PCM bytes give 32036.
            int totalDataLen = len + 36;
            int channel = 1;
            // Any channel config other than CHANNEL_IN_STEREO, mono included, is written as one
            // channel.
            if (channelconfig == AudioFormat.CHANNEL_IN_STEREO) {
                channel = 2;
            }
            LogUtil.d(TAG, "channel:" + channel);
            File newFile = new File(outPath);
            if (newFile.exists()) {
                newFile.delete();
            }
            outfile = new RandomAccessFile(outPath, "rw");
            // Truncating to zero keeps bytes from an earlier, longer file from trailing after the
            // new data.
            outfile.setLength(0);

            outfile.writeBytes("RIFF");
            // RandomAccessFile writes big-endian, while WAV fields are little-endian, so each int
            // and short is reversed before it is written.
            outfile.writeInt(Integer.reverseBytes(totalDataLen));
            outfile.writeBytes("WAVE");

            outfile.writeBytes("fmt ");
            outfile.writeInt(Integer.reverseBytes(16));

            // Format tag 1 marks uncompressed PCM in the WAV standard.
            outfile.writeShort(Short.reverseBytes((short) 1));
            outfile.writeShort(Short.reverseBytes((short) channel));

            outfile.writeInt(Integer.reverseBytes((int) samplerate));
            // audiotype is bits per sample. The byte rate is channels × rate × bytes per sample,
            // so stereo at 44100 Hz and 16 bits gives 2×44100×2 = 176400; the block align that
            // follows gives 2×2 = 4.
            outfile.writeInt(Integer.reverseBytes((int) (channel * samplerate * (audiotype / 8))));
            outfile.writeShort(Short.reverseBytes((short) (channel * (audiotype / 8))));
            outfile.writeShort(Short.reverseBytes((short) audiotype.shortValue()));

            outfile.writeBytes("data");
            outfile.writeInt(Integer.reverseBytes(totalAudioLen));

            byte[] data = new byte[10240];
            while (true) {
                int bytes = infile.read(data, 0, data.length);
                // A read result of -1 (end of file) or 0 ends the copy and counts as success.
                if (bytes > 0) {
                    outfile.write(data, 0, bytes);
                } else {
                    LogUtil.d(TAG, "pcm2wav success");
                    outfile.close();
                    outfile = null;
                    infile.close();
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (infile != null) {
                try {
                    infile.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            if (outfile != null) {
                try {
                    outfile.close();
                } catch (IOException e12) {
                    e12.printStackTrace();
                }
            }
            return false;
        }
    }
}
